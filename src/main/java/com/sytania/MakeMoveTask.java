/*
 * Makes a move from start to target through the injected settings and returns the resulting Move
 * from execute.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.Move;

public final class MakeMoveTask extends SimpleEvent<Move> {

    @Inject
    private AppSettings settings;
    private final int start;
    private final int target;
    private final int promotion;

    public MakeMoveTask(int square, int targetSquare, int piece) {
        start = square;
        target = targetSquare;
        promotion = piece;
    }

    public Move run() {
        return settings.makeMove(start, target, promotion);
    }

    @Override
    protected String[] getParameters() {
        // Joins the two square strings and then the promotion piece's char; -1 marks no promotion
        // and adds nothing.
        return new String[]{Chess.getSquareString(start)
                + Chess.getSquareString(target)
                + (promotion == -1 ? "" : String.valueOf(Chess.getPieceChar(promotion)))};
    }

    @Override
    public Move execute() {
        return run();
    }
}
