// Stand-in for the outside library it.chesslab.chessboard (not served by any registry): only the members this project calls.
package it.chesslab.chessboard;

import java.util.Arrays;

/** A mutable board of pieces only, with no side to move or rights. */
public class SimplePosition implements Position {

    private final Piece[] board = new Piece[64];

    /** An empty board. */
    public SimplePosition() {
    }

    /** A copy of the pieces of any position. */
    public SimplePosition(Position position) {
        for (int square = 0; square < 64; square++)
            board[square] = position.getPiece(square);
    }

    @Override
    public Piece getPiece(int square) {
        return board[square];
    }

    /** Puts the piece on the square, replacing any occupant. */
    public void createPiece(int square, int type, int color) {
        board[square] = Piece.of(type, color);
    }

    public void removePiece(int square) {
        board[square] = null;
    }

    /** Moves whatever stands on from to to, with no rules; the target is overwritten. */
    public void movePiece(int from, int to) {
        Piece piece = board[from];
        board[from] = null;
        board[to] = piece;
    }

    /** Fills in the standard start position and returns this board. */
    public SimplePosition setStartPosition() {
        System.arraycopy(new CompletePosition().board, 0, board, 0, 64);
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SimplePosition position && Arrays.equals(board, position.board);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(board);
    }

    @Override
    public String toString() {
        return CompletePosition.placement(this);
    }
}
