/*
 * Tells whether the position of a game has been reached three times along the moves that lead to
 * it, comparing positions by the first four fields of their FEN.
 */
package com.sytania;

import it.chesslab.scoresheet.ScoresheetPosition;

/** Riconosce la triplice ripetizione di una posizione. */
public final class RepetitionDetector {

    private RepetitionDetector() {
    }

    /** Se la posizione e' comparsa almeno tre volte dall'inizio della partita fino a essa. */
    public static boolean isThreefoldRepetition(ScoresheetPosition position) {
        String key = FenKeys.key(position.getFen());
        int count = 0;
        for (ScoresheetPosition node = position; node != null; node = node.isRoot() ? null : node.getParentPosition()) {
            if (key.equals(FenKeys.key(node.getFen()))) {
                count++;
            }
        }
        return count >= 3;
    }
}
