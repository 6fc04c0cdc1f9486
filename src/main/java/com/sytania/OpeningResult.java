/*
 * What the Lichess explorer answered for one position: its white wins, draws and black wins, and
 * each move with its games and the white and black wins after it.
 */
package com.sytania;

import java.util.List;

/**
 * Esito dell'explorer di Lichess per una posizione.
 */
public record OpeningResult(long whiteWins, long draws, long blackWins, List<ExplorerMove> moves) {

    /** Una mossa: notazione, partite, vittorie del bianco e del nero. */
    public record ExplorerMove(String move, long count, long white, long black) {
    }
}
