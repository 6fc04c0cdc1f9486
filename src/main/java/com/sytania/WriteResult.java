/*
 * What PgnImporter.writeResult wrote: the files of the games saved among the own games.
 */
package com.sytania;

import java.io.File;
import java.util.List;

/**
 * Le partite scritte da un'importazione.
 */
public final class WriteResult {

    private final List<File> games;

    WriteResult(List<File> games) {
        this.games = List.copyOf(games);
    }

    /** I file delle partite scritte. */
    public List<File> getGames() {
        return games;
    }
}
