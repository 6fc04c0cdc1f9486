// Stand-in for the outside library it.chesslab.chessboard (not served by any registry): only the members this project calls.
package it.chesslab.chessboard;

/** A board of pieces; squares 0..63, a1 = 0, h8 = 63. */
public interface Position {

    /** The piece on the square, or null when it is empty. */
    Piece getPiece(int square);
}
