// Stand-in for the outside library it.chesslab.chessboard (not served by any registry): only the members this project calls.
package it.chesslab.chessboard;

/** Square, colour and piece helpers. Squares 0..63 (a1 = 0, h8 = 63); rows and columns count from 1. */
public final class Chess {

    private static final String PIECE_CHARS = "KQRBNP";

    private Chess() {
    }

    /** The rank, 1..8. */
    public static int getRow(int square) {
        return square / 8 + 1;
    }

    /** The file, a = 1 .. h = 8. */
    public static int getColumn(int square) {
        return square % 8 + 1;
    }

    /** The square in lower case, e.g. "e4". */
    public static String getSquareString(int square) {
        return "" + (char) ('a' + square % 8) + (char) ('1' + square / 8);
    }

    /** The index of a square such as "e4", or -1 for any other text. */
    public static int getSquare(String square) {
        if (square == null || square.length() != 2)
            return -1;
        char file = square.charAt(0);
        char rank = square.charAt(1);
        if (file < 'a' || file > 'h' || rank < '1' || rank > '8')
            return -1;
        return (rank - '1') * 8 + (file - 'a');
    }

    /** The upper-case letter of a piece type: K Q R B N P. */
    public static char getPieceChar(int type) {
        return PIECE_CHARS.charAt(type);
    }

    public static int getEnemyColor(int color) {
        return 1 - color;
    }

    public static boolean isColor(int color) {
        return color == 0 || color == 1;
    }

    public static boolean isSquare(int square) {
        return square >= 0 && square < 64;
    }

    /** The king distance between two squares. */
    public static int getDistance(int from, int to) {
        return Math.max(Math.abs(from % 8 - to % 8), Math.abs(from / 8 - to / 8));
    }

    /** The same piece on every square, whatever the side to move and the rights. */
    public static boolean equalsPositions(Position a, Position b) {
        for (int square = 0; square < 64; square++) {
            if (a.getPiece(square) != b.getPiece(square))
                return false;
        }
        return true;
    }

    /** The FEN of a position; a board without side and rights gets "w - - 0 1". */
    public static String getPositionFen(Position position) {
        if (position instanceof CompletePosition complete)
            return complete.getFen();
        return CompletePosition.placement(position) + " w - - 0 1";
    }
}
