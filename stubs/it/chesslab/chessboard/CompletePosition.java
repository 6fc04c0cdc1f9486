// Stand-in for the outside library it.chesslab.chessboard (not served by any registry): only the members this project calls.
package it.chesslab.chessboard;

import java.util.Arrays;
import java.util.Objects;

/**
 * A full FEN position: pieces, side to move (0 white, 1 black), castling rights [colour][wing] (wing 0 king side),
 * en-passant square or -1, halfmove clock and move number. Equal positions have the same pieces, side, rights
 * and en-passant square; the counters don't count.
 */
public class CompletePosition implements Position {

    static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    private static final String PIECE_LETTERS = "KQRBNPkqrbnp";
    private static final String CASTLE_LETTERS = "KQkq";

    final Piece[] board = new Piece[64];
    int activeColor;
    final boolean[][] castling = new boolean[2][2];
    int enPassant = -1;
    int halfmoveClock;
    int moveNumber = 1;

    /** The standard start position. */
    public CompletePosition() {
        this(START_FEN);
    }

    /**
     * Reads a FEN of 6 fields (4 fields get the counters 0 1).
     *
     * @throws IllegalFenException for any text that is not a well-formed FEN
     */
    public CompletePosition(String fen) {
        String[] fields = fen == null ? new String[0] : fen.trim().split("\\s+");
        if (fields.length != 6 && fields.length != 4)
            throw new IllegalFenException("A FEN has 6 fields: " + fen);
        String[] ranks = fields[0].split("/", -1);
        if (ranks.length != 8)
            throw new IllegalFenException("A FEN board has 8 ranks: " + fen);
        for (int i = 0; i < 8; i++) {
            int file = 0;
            for (char c : ranks[i].toCharArray()) {
                int letter = PIECE_LETTERS.indexOf(c);
                if (c >= '1' && c <= '8')
                    file += c - '0';
                else if (letter >= 0 && file < 8)
                    board[(7 - i) * 8 + file++] = Piece.of(letter % 6, letter / 6);
                else
                    throw new IllegalFenException("Bad FEN board: " + fen);
            }
            if (file != 8)
                throw new IllegalFenException("A FEN rank has 8 squares: " + fen);
        }
        if (!fields[1].equals("w") && !fields[1].equals("b"))
            throw new IllegalFenException("Bad FEN side to move: " + fen);
        activeColor = fields[1].equals("w") ? 0 : 1;
        if (!fields[2].equals("-")) {
            for (char c : fields[2].toCharArray()) {
                int right = CASTLE_LETTERS.indexOf(c);
                if (right < 0 || castling[right / 2][right % 2])
                    throw new IllegalFenException("Bad FEN castling rights: " + fen);
                castling[right / 2][right % 2] = true;
            }
        }
        if (!fields[3].equals("-")) {
            enPassant = Chess.getSquare(fields[3]);
            if (enPassant < 0 || fields[3].charAt(1) != '3' && fields[3].charAt(1) != '6')
                throw new IllegalFenException("Bad FEN en-passant square: " + fen);
        }
        if (fields.length == 6) {
            if (!fields[4].matches("\\d{1,6}") || !fields[5].matches("\\d{1,6}"))
                throw new IllegalFenException("Bad FEN move counters: " + fen);
            halfmoveClock = Integer.parseInt(fields[4]);
            moveNumber = Math.max(1, Integer.parseInt(fields[5]));
        }
    }

    /** A copy. */
    public CompletePosition(CompletePosition other) {
        System.arraycopy(other.board, 0, board, 0, 64);
        activeColor = other.activeColor;
        for (int color = 0; color < 2; color++)
            castling[color] = other.castling[color].clone();
        enPassant = other.enPassant;
        halfmoveClock = other.halfmoveClock;
        moveNumber = other.moveNumber;
    }

    public CompletePosition(SimplePosition position, int activeColor, boolean[][] castling, int enPassant,
            int halfmoveClock, int moveNumber) {
        for (int square = 0; square < 64; square++)
            board[square] = position.getPiece(square);
        this.activeColor = activeColor;
        for (int color = 0; color < 2; color++)
            this.castling[color] = castling[color].clone();
        this.enPassant = enPassant;
        this.halfmoveClock = halfmoveClock;
        this.moveNumber = moveNumber;
    }

    @Override
    public Piece getPiece(int square) {
        return board[square];
    }

    public int getActiveColor() {
        return activeColor;
    }

    /** A copy of the castling rights, [colour][wing], wing 0 the king side. */
    public boolean[][] isAvailableCastle() {
        return new boolean[][] { castling[0].clone(), castling[1].clone() };
    }

    /** The en-passant target square, or -1. */
    public int getEnpassantSquare() {
        return enPassant;
    }

    /** The halfmove clock of the fifty-move rule. */
    public int getPlyCount() {
        return halfmoveClock;
    }

    /** The FEN move number, raised after each black move. */
    public int getMoveNumber() {
        return moveNumber;
    }

    /** The FEN, always 6 fields. */
    public String getFen() {
        return key() + " " + halfmoveClock + " " + moveNumber;
    }

    /**
     * Whether the position could stand in a game: one king a side, no pawn on the first or last rank, the side
     * that doesn't move not in check, castling rights and en-passant square that agree with the board.
     */
    public boolean isValid() {
        int[] kings = { -1, -1 };
        for (int square = 0; square < 64; square++) {
            Piece piece = board[square];
            if (piece == null)
                continue;
            if (piece.getType() == 5 && (square < 8 || square >= 56))
                return false;
            if (piece.getType() == 0) {
                if (kings[piece.getColor()] >= 0)
                    return false;
                kings[piece.getColor()] = square;
            }
        }
        if (kings[0] < 0 || kings[1] < 0 || Resolver.attacked(board, kings[1 - activeColor], activeColor))
            return false;
        for (int color = 0; color < 2; color++) {
            int home = color * 56;
            for (int wing = 0; wing < 2; wing++) {
                if (castling[color][wing] && (board[home + 4] != Piece.of(0, color)
                        || board[home + (wing == 0 ? 7 : 0)] != Piece.of(2, color)))
                    return false;
            }
        }
        if (enPassant >= 0) {
            // The pawn that has just moved two squares stands beyond the empty target square.
            int pawn = activeColor == 0 ? enPassant - 8 : enPassant + 8;
            int start = activeColor == 0 ? enPassant + 8 : enPassant - 8;
            if (Chess.getRow(enPassant) != (activeColor == 0 ? 6 : 3) || board[enPassant] != null
                    || board[start] != null || board[pawn] != Piece.of(5, 1 - activeColor))
                return false;
        }
        return true;
    }

    /** The first four FEN fields: what makes positions equal and repetitions count. */
    String key() {
        StringBuilder castle = new StringBuilder();
        for (int right = 0; right < 4; right++) {
            if (castling[right / 2][right % 2])
                castle.append(CASTLE_LETTERS.charAt(right));
        }
        return placement(this) + (activeColor == 0 ? " w " : " b ") + (castle.isEmpty() ? "-" : castle) + " "
                + (enPassant < 0 ? "-" : Chess.getSquareString(enPassant));
    }

    /** The FEN board field of any position. */
    static String placement(Position position) {
        StringBuilder text = new StringBuilder();
        for (int rank = 7; rank >= 0; rank--) {
            int empty = 0;
            for (int file = 0; file < 8; file++) {
                Piece piece = position.getPiece(rank * 8 + file);
                if (piece == null) {
                    empty++;
                    continue;
                }
                if (empty > 0)
                    text.append(empty);
                empty = 0;
                text.append(piece.fenChar());
            }
            if (empty > 0)
                text.append(empty);
            if (rank > 0)
                text.append('/');
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompletePosition position && Arrays.equals(board, position.board)
                && activeColor == position.activeColor && Arrays.deepEquals(castling, position.castling)
                && enPassant == position.enPassant;
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(board), activeColor, Arrays.deepHashCode(castling), enPassant);
    }

    @Override
    public String toString() {
        return getFen();
    }
}
