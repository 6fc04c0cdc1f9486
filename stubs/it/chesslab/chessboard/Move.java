// Stand-in for the outside library it.chesslab.chessboard (not served by any registry): only the members this project calls.
package it.chesslab.chessboard;

/**
 * A legal move of the position Resolver made it for. A promotion may come without its piece (undefined) until
 * Resolver.completePromotionMove sets it.
 */
public final class Move {

    final int from;
    final int to;
    final int pieceType;
    final boolean capture;
    final boolean enPassant;
    /** 0 O-O, 1 O-O-O, -1 no castling. */
    final int castleType;
    final boolean promotion;
    /** 1..4 (Q, R, B, N), -1 while undefined or for no promotion. */
    int promotionType = -1;
    /** SAN, empty when the move was made without notation. */
    String notation = "";
    boolean checkmate;
    boolean stalemate;

    Move(int from, int to, int pieceType, boolean capture, boolean enPassant, int castleType, boolean promotion) {
        this.from = from;
        this.to = to;
        this.pieceType = pieceType;
        this.capture = capture;
        this.enPassant = enPassant;
        this.castleType = castleType;
        this.promotion = promotion;
    }

    public int getFromSquare() {
        return from;
    }

    public int getToSquare() {
        return to;
    }

    /** The type of the moving piece. */
    public int getPieceType() {
        return pieceType;
    }

    /** SAN with +/#, e.g. "Nbd7", "exd6", "e8=Q+", "O-O". */
    public String getNotation() {
        return notation;
    }

    /** The coordinate form with a lower-case promotion letter: "e2e4", "e1g1", "e7e8q". */
    public String getShortNotation() {
        String text = Chess.getSquareString(from) + Chess.getSquareString(to);
        return promotionType > 0 ? text + Character.toLowerCase(Chess.getPieceChar(promotionType)) : text;
    }

    /** Whether the move takes a piece, en passant included. */
    public boolean isCapture() {
        return capture;
    }

    public boolean isPromotionMove() {
        return promotion;
    }

    /** A promotion whose piece has not been chosen yet. */
    public boolean isPromotionUndefined() {
        return promotion && promotionType < 0;
    }

    public int getPromotionPieceType() {
        return promotionType;
    }

    /** 0 O-O, 1 O-O-O, -1 for any other move. */
    public int getCastleType() {
        return castleType;
    }

    /** Whether the move mates; known once the move has its notation. */
    public boolean isCheckmate() {
        return checkmate;
    }

    /** Whether the move stalemates; known once the move has its notation. */
    public boolean isStalemate() {
        return stalemate;
    }
}
