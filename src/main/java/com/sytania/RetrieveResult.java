/*
 * What a retrieval of one's own games from an online site gave: the games saved, how many were
 * skipped and the error that stopped it, if one did.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;

import java.util.List;

/** Esito del reperimento delle proprie partite da un sito. */
public final class RetrieveResult {

    private final List<Scoresheet> games;
    private final int skippedCount;
    private final Exception error;

    public RetrieveResult(List<Scoresheet> games, int skippedCount, Exception error) {
        this.games = games;
        this.skippedCount = skippedCount;
        this.error = error;
    }

    public List<Scoresheet> getGames() {
        return games;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    /** L'errore che ha interrotto il reperimento, o {@code null}. */
    public Exception getError() {
        return error;
    }
}
