/*
 * One entry of the scoresheet as it is shown: a move, or the comment of a position when the move
 * is null. The depth is 0 on the main line and grows by one in each nested variation.
 */
package com.sytania;

import it.chesslab.scoresheet.ScoresheetMove;
import it.chesslab.scoresheet.ScoresheetPosition;

/** Voce del formulario: una mossa, o il commento di una posizione. */
public final class ScoresheetToken {

    private final int depth;
    private final ScoresheetPosition position;
    private final ScoresheetMove move;

    ScoresheetToken(int depth, ScoresheetPosition position, ScoresheetMove move) {
        this.depth = depth;
        this.position = position;
        this.move = move;
    }

    public int getDepth() {
        return depth;
    }

    /** La posizione dopo la mossa, o quella a cui appartiene il commento. */
    public ScoresheetPosition getPosition() {
        return position;
    }

    /** La mossa, {@code null} per un commento. */
    public ScoresheetMove getMove() {
        return move;
    }
}
