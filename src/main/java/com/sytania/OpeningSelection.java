/*
 * What the opening-positions dialog hands back: the chosen files and the chosen entry.
 */
package com.sytania;

import java.io.File;

/**
 * La scelta fatta nel dialogo delle posizioni di apertura.
 */
public record OpeningSelection(File[] files, OpeningEntry entry) {
}
