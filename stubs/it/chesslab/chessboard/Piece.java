// Stand-in for the outside library it.chesslab.chessboard (not served by any registry): only the members this project calls.
package it.chesslab.chessboard;

/**
 * An immutable piece: type 0 K, 1 Q, 2 R, 3 B, 4 N, 5 P; colour 0 white, 1 black. There is one instance per
 * type and colour, so the identity equality of Object is value equality.
 */
public final class Piece {

    private static final Piece[][] PIECES = new Piece[2][6];

    static {
        for (int color = 0; color < 2; color++) {
            for (int type = 0; type < 6; type++)
                PIECES[color][type] = new Piece(type, color);
        }
    }

    private final int type;
    private final int color;

    private Piece(int type, int color) {
        this.type = type;
        this.color = color;
    }

    static Piece of(int type, int color) {
        return PIECES[color][type];
    }

    public int getType() {
        return type;
    }

    public int getColor() {
        return color;
    }

    public boolean isKing() {
        return type == 0;
    }

    /** The FEN letter: upper case for white. */
    char fenChar() {
        char c = Chess.getPieceChar(type);
        return color == 0 ? c : Character.toLowerCase(c);
    }
}
