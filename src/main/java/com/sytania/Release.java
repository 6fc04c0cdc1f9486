/*
 * A release offered by the update site. This first version is only the type that the
 * ChessController update notices take; its data comes with the updates.
 */
package com.sytania;

/**
 * Una versione disponibile sul sito degli aggiornamenti.
 */
public final class Release {
}
