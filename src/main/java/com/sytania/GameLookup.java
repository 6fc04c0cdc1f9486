/*
 * Finds the file of a game from the reference kept with it.
 */
package com.sytania;

import java.io.File;

/** Ricerca del file di una partita. */
public final class GameLookup {

    private GameLookup() {
    }

    /** Il file, se c'è ancora; altrimenti {@code null}. */
    public static File find(File game) {
        return game != null && game.isFile() ? game : null;
    }
}
