/*
 * Texts of the tactics analysis.
 */
package com.sytania;

import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Position;

/**
 * Testi dell'analisi di tattica.
 */
public final class TacticsAnalysis {

    private TacticsAnalysis() {
    }

    /**
     * La mossa in notazione algebrica, in figurine.
     */
    public static String moveLabel(Position position, Move move) {
        return FenUtils.toFigurine(move.getNotation());
    }
}
