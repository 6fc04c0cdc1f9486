/*
 * The start state of the repertoire test as the repertoire screen reads it. Only what
 * RepertoireMode reads; the test (issue 19) writes it.
 */
package com.sytania;

import java.io.File;

/**
 * Stato di partenza della verifica del repertorio.
 */
public interface RepertoireState2 {

    /** La partita dell'ultima verifica salvata, {@code null} se non c'è. */
    File getFile();
}
