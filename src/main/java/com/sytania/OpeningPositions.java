/*
 * The repertoire's failures as the user is told them.
 */
package com.sytania;

/** Segnalazioni del repertorio. */
public final class OpeningPositions {

    private OpeningPositions() {
    }

    /** L'errore di salvataggio del repertorio, con il file coinvolto. */
    public static TacticsFailure fromException(RepertoireSaveException e) {
        return new TacticsFailure("REPERTOIRE_SAVE_FAILED", SaveRejectedException.fileDetails(e), true);
    }
}
