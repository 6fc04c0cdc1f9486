// Stand-in for the outside library it.chesslab.chessboard (not served by any registry): only the members this project calls.
package it.chesslab.chessboard;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules: legal moves, their SAN and coordinate notation, reading both back, and playing a move. A promotion
 * comes as one undefined move per from and to square, completed with completePromotionMove.
 */
public final class Resolver {

    private static final int[][] KNIGHT = new int[64][];
    private static final int[][] KING = new int[64][];
    /** Squares along each direction from each square: directions 0-3 straight, 4-7 diagonal. */
    private static final int[][][] RAYS = new int[64][8][];
    private static final String PROMOTION_LETTERS = "qrbn";

    static {
        int[][] jumps = { { 1, 2 }, { 2, 1 }, { 2, -1 }, { 1, -2 }, { -1, -2 }, { -2, -1 }, { -2, 1 }, { -1, 2 } };
        int[][] steps = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }, { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 } };
        for (int square = 0; square < 64; square++) {
            KNIGHT[square] = targets(square, jumps, 1);
            KING[square] = targets(square, steps, 1);
            for (int direction = 0; direction < 8; direction++)
                RAYS[square][direction] = targets(square, new int[][] { steps[direction] }, 7);
        }
    }

    private Resolver() {
    }

    private static int[] targets(int square, int[][] offsets, int reach) {
        List<Integer> found = new ArrayList<>();
        for (int[] offset : offsets) {
            int file = square % 8;
            int rank = square / 8;
            for (int i = 0; i < reach; i++) {
                file += offset[0];
                rank += offset[1];
                if (file < 0 || file > 7 || rank < 0 || rank > 7)
                    break;
                found.add(rank * 8 + file);
            }
        }
        return found.stream().mapToInt(Integer::intValue).toArray();
    }

    /** All legal moves, with their notation. */
    public static Move[] getMoves(CompletePosition position) {
        List<Move> moves = generate(position, -1);
        for (Move move : moves)
            notate(position, move, moves);
        return moves.toArray(new Move[0]);
    }

    /** All legal moves; their notation is left empty. */
    public static Move[] getMovesWithoutNotation(CompletePosition position) {
        return generate(position, -1).toArray(new Move[0]);
    }

    /**
     * The legal move from one square to another, with its notation, or null. A promotion comes back undefined.
     * The flag is not read.
     */
    public static Move getMove(CompletePosition position, int from, int to, boolean flag) {
        Move move = getMoveWithoutNotation(position, from, to, flag);
        if (move != null)
            notate(position, move, null);
        return move;
    }

    /** As getMove, with the notation left empty. */
    public static Move getMoveWithoutNotation(CompletePosition position, int from, int to, boolean flag) {
        if (!Chess.isSquare(from) || !Chess.isSquare(to))
            return null;
        for (Move move : generate(position, from)) {
            if (move.to == to)
                return move;
        }
        return null;
    }

    /** Sets the piece (1..4) of an undefined promotion and gives the move its notation. */
    public static void completePromotionMove(CompletePosition position, Move move, int type) {
        if (type < 1 || type > 4)
            throw new IllegalArgumentException("Promotion piece type 1..4: " + type);
        move.promotionType = type;
        notate(position, move, null);
    }

    /** Plays a move of the position on it, in place; an extended position records it in its history. */
    public static void executeMove(CompletePosition position, Move move) {
        if (move.isPromotionUndefined())
            throw new IllegalArgumentException("Promotion piece not chosen: " + move.getShortNotation());
        play(position, move);
        if (position instanceof ExtendedCompletePosition extended)
            extended.record();
    }

    /**
     * Reads SAN ("Nf3", "exd5", "e8=Q+", "O-O"; also "0-0", "e8Q", a "P" letter, "-" and ":" marks, redundant
     * hints and !? suffixes) as a legal move of the position, with its notation.
     */
    public static Move getMoveFromNotation(CompletePosition position, String san) throws IllegalNotationException {
        String text = san == null ? "" : san.trim().replaceAll("[+#!?]+$", "");
        List<Move> moves = generate(position, -1);
        Move found = null;
        if (text.matches("[O0]-[O0](-[O0])?")) {
            int castle = text.length() == 3 ? 0 : 1;
            for (Move move : moves) {
                if (move.castleType == castle)
                    found = move;
            }
        }
        else {
            int promotion = -1;
            if (text.matches(".*[1-8]=?[QRBNqrbn]")) {
                promotion = PROMOTION_LETTERS.indexOf(Character.toLowerCase(text.charAt(text.length() - 1))) + 1;
                text = text.substring(0, text.length() - 1);
                if (text.endsWith("="))
                    text = text.substring(0, text.length() - 1);
            }
            int pieceType = 5;
            if (!text.isEmpty() && "KQRBNP".indexOf(text.charAt(0)) >= 0) {
                pieceType = "KQRBNP".indexOf(text.charAt(0));
                text = text.substring(1);
            }
            text = text.replace("x", "").replace(":", "").replace("-", "");
            int to = text.length() < 2 ? -1 : Chess.getSquare(text.substring(text.length() - 2));
            String hints = to < 0 ? "" : text.substring(0, text.length() - 2);
            if (to < 0 || !hints.matches("[a-h]?[1-8]?"))
                throw new IllegalNotationException("Not a move: " + san);
            for (Move move : moves) {
                String from = Chess.getSquareString(move.from);
                if (move.to != to || move.pieceType != pieceType || move.castleType >= 0
                        || hints.matches("[a-h].?") && hints.charAt(0) != from.charAt(0)
                        || hints.matches(".?[1-8]") && hints.charAt(hints.length() - 1) != from.charAt(1))
                    continue;
                if (found != null)
                    throw new IllegalNotationException("Ambiguous move: " + san);
                found = move;
            }
            if (found != null && found.promotion != promotion > 0)
                throw new IllegalNotationException("Promotion piece missing or out of place: " + san);
            if (found != null && promotion > 0)
                found.promotionType = promotion;
        }
        if (found == null)
            throw new IllegalNotationException("No legal move: " + san);
        notate(position, found, moves);
        return found;
    }

    /**
     * Reads the coordinate form ("e2e4", "e1g1", "e7e8q", promotion letter in either case) as a legal move of the
     * position, with its notation.
     *
     * @throws PromotionUndefinedException for a promotion without its letter
     */
    public static Move getMoveFromShortNotation(CompletePosition position, String shortNotation)
            throws IllegalNotationException, PromotionUndefinedException {
        String text = shortNotation == null ? "" : shortNotation.trim();
        int from = text.length() < 4 ? -1 : Chess.getSquare(text.substring(0, 2));
        int to = text.length() < 4 ? -1 : Chess.getSquare(text.substring(2, 4));
        int promotion = text.length() == 5 ? PROMOTION_LETTERS.indexOf(Character.toLowerCase(text.charAt(4))) + 1 : -1;
        if (from < 0 || to < 0 || text.length() > 5 || promotion == 0)
            throw new IllegalNotationException("Not a move: " + shortNotation);
        Move move = getMoveWithoutNotation(position, from, to, false);
        if (move == null || !move.promotion && promotion > 0)
            throw new IllegalNotationException("No legal move: " + shortNotation);
        if (move.promotion) {
            if (promotion < 0)
                throw new PromotionUndefinedException("Promotion piece missing: " + shortNotation);
            move.promotionType = promotion;
        }
        notate(position, move, null);
        return move;
    }

    // --- rules -----------------------------------------------------------------------------------------------

    /** Whether a piece of the colour attacks the square. */
    static boolean attacked(Piece[] board, int square, int byColor) {
        for (int source : KNIGHT[square]) {
            if (board[source] == Piece.of(4, byColor))
                return true;
        }
        for (int source : KING[square]) {
            if (board[source] == Piece.of(0, byColor))
                return true;
        }
        int file = square % 8;
        int pawnRank = square / 8 + (byColor == 0 ? -1 : 1);
        if (pawnRank >= 0 && pawnRank <= 7) {
            Piece pawn = Piece.of(5, byColor);
            if (file > 0 && board[pawnRank * 8 + file - 1] == pawn || file < 7 && board[pawnRank * 8 + file + 1] == pawn)
                return true;
        }
        for (int direction = 0; direction < 8; direction++) {
            for (int source : RAYS[square][direction]) {
                Piece piece = board[source];
                if (piece == null)
                    continue;
                if (piece.getColor() == byColor
                        && (piece.getType() == 1 || piece.getType() == (direction < 4 ? 2 : 3)))
                    return true;
                break;
            }
        }
        return false;
    }

    private static int kingSquare(Piece[] board, int color) {
        for (int square = 0; square < 64; square++) {
            if (board[square] == Piece.of(0, color))
                return square;
        }
        return -1;
    }

    /** Whether the side to move is in check. */
    static boolean inCheck(CompletePosition position) {
        int king = kingSquare(position.board, position.activeColor);
        return king >= 0 && attacked(position.board, king, 1 - position.activeColor);
    }

    static boolean hasLegalMove(CompletePosition position) {
        return !generate(position, -1).isEmpty();
    }

    /** The legal moves of the side to move, from one square or (-1) from all. */
    private static List<Move> generate(CompletePosition position, int only) {
        Piece[] board = position.board.clone();
        int side = position.activeColor;
        int king = kingSquare(board, side);
        List<Move> moves = new ArrayList<>();
        for (int from = only < 0 ? 0 : only; from < (only < 0 ? 64 : only + 1); from++) {
            Piece piece = board[from];
            if (piece == null || piece.getColor() != side)
                continue;
            int type = piece.getType();
            if (type == 5) {
                int forward = side == 0 ? 8 : -8;
                int to = from + forward;
                if (to < 0 || to > 63)
                    continue;
                boolean promotion = to < 8 || to >= 56;
                if (board[to] == null) {
                    add(moves, board, king, new Move(from, to, 5, false, false, -1, promotion));
                    if (from / 8 == (side == 0 ? 1 : 6) && board[to + forward] == null)
                        add(moves, board, king, new Move(from, to + forward, 5, false, false, -1, false));
                }
                for (int side2 = -1; side2 <= 1; side2 += 2) {
                    int file = from % 8 + side2;
                    if (file < 0 || file > 7)
                        continue;
                    int target = to + side2;
                    if (board[target] != null && board[target].getColor() != side)
                        add(moves, board, king, new Move(from, target, 5, true, false, -1, promotion));
                    else if (target == position.enPassant && board[target] == null)
                        add(moves, board, king, new Move(from, target, 5, true, true, -1, false));
                }
            }
            else if (type == 4 || type == 0) {
                for (int to : type == 4 ? KNIGHT[from] : KING[from]) {
                    if (board[to] == null || board[to].getColor() != side)
                        add(moves, board, king, new Move(from, to, type, board[to] != null, false, -1, false));
                }
                if (type == 0)
                    addCastles(position, board, from, moves);
            }
            else {
                for (int direction = type == 3 ? 4 : 0; direction < (type == 2 ? 4 : 8); direction++) {
                    for (int to : RAYS[from][direction]) {
                        if (board[to] == null || board[to].getColor() != side)
                            add(moves, board, king, new Move(from, to, type, board[to] != null, false, -1, false));
                        if (board[to] != null)
                            break;
                    }
                }
            }
        }
        return moves;
    }

    private static void addCastles(CompletePosition position, Piece[] board, int from, List<Move> moves) {
        int side = position.activeColor;
        int home = side * 56;
        if (from != home + 4 || attacked(board, from, 1 - side))
            return;
        Piece rook = Piece.of(2, side);
        if (position.castling[side][0] && board[home + 7] == rook && board[home + 5] == null
                && board[home + 6] == null && !attacked(board, home + 5, 1 - side)
                && !attacked(board, home + 6, 1 - side))
            moves.add(new Move(from, home + 6, 0, false, false, 0, false));
        if (position.castling[side][1] && board[home] == rook && board[home + 1] == null && board[home + 2] == null
                && board[home + 3] == null && !attacked(board, home + 3, 1 - side)
                && !attacked(board, home + 2, 1 - side))
            moves.add(new Move(from, home + 2, 0, false, false, 1, false));
    }

    /** Adds the move when it leaves the mover's king out of check; the board is tried and restored. */
    private static void add(List<Move> moves, Piece[] board, int king, Move move) {
        Piece moving = board[move.from];
        Piece taken = board[move.to];
        int passed = move.enPassant ? move.to + (moving.getColor() == 0 ? -8 : 8) : -1;
        Piece passedPawn = passed >= 0 ? board[passed] : null;
        if (passed >= 0)
            board[passed] = null;
        board[move.to] = moving;
        board[move.from] = null;
        int kingNow = move.pieceType == 0 ? move.to : king;
        if (kingNow < 0 || !attacked(board, kingNow, 1 - moving.getColor()))
            moves.add(move);
        board[move.from] = moving;
        board[move.to] = taken;
        if (passed >= 0)
            board[passed] = passedPawn;
    }

    private static void play(CompletePosition position, Move move) {
        Piece[] board = position.board;
        int side = position.activeColor;
        int home = side * 56;
        board[move.to] = move.promotion ? Piece.of(move.promotionType, side) : board[move.from];
        board[move.from] = null;
        if (move.enPassant)
            board[move.to + (side == 0 ? -8 : 8)] = null;
        if (move.castleType == 0) {
            board[home + 5] = board[home + 7];
            board[home + 7] = null;
        }
        else if (move.castleType == 1) {
            board[home + 3] = board[home];
            board[home] = null;
        }
        if (move.pieceType == 0)
            position.castling[side][0] = position.castling[side][1] = false;
        for (int square : new int[] { move.from, move.to }) {
            if (square == 0 || square == 7 || square == 56 || square == 63)
                position.castling[square / 56][square % 8 == 7 ? 0 : 1] = false;
        }
        // An en-passant square only when a pawn of the other side stands beside the one that moved two squares.
        position.enPassant = -1;
        if (move.pieceType == 5 && Math.abs(move.to - move.from) == 16) {
            Piece enemyPawn = Piece.of(5, 1 - side);
            int file = move.to % 8;
            if (file > 0 && board[move.to - 1] == enemyPawn || file < 7 && board[move.to + 1] == enemyPawn)
                position.enPassant = (move.from + move.to) / 2;
        }
        position.halfmoveClock = move.pieceType == 5 || move.capture ? 0 : position.halfmoveClock + 1;
        if (side == 1)
            position.moveNumber++;
        position.activeColor = 1 - side;
    }

    /** Gives the move its SAN and its mate and stalemate flags; moves, if given, are the position's legal moves. */
    private static void notate(CompletePosition position, Move move, List<Move> moves) {
        StringBuilder san = new StringBuilder();
        String to = Chess.getSquareString(move.to);
        if (move.castleType >= 0)
            san.append(move.castleType == 0 ? "O-O" : "O-O-O");
        else if (move.pieceType == 5) {
            if (move.capture)
                san.append(Chess.getSquareString(move.from).charAt(0)).append('x');
            san.append(to);
            if (move.promotionType > 0)
                san.append('=').append(Chess.getPieceChar(move.promotionType));
        }
        else {
            san.append(Chess.getPieceChar(move.pieceType));
            boolean other = false;
            boolean sameFile = false;
            boolean sameRank = false;
            for (Move rival : moves != null ? moves : generate(position, -1)) {
                if (rival.to != move.to || rival.pieceType != move.pieceType || rival.from == move.from)
                    continue;
                other = true;
                sameFile |= rival.from % 8 == move.from % 8;
                sameRank |= rival.from / 8 == move.from / 8;
            }
            String from = Chess.getSquareString(move.from);
            if (other)
                san.append(!sameFile ? from.substring(0, 1) : !sameRank ? from.substring(1) : from);
            if (move.capture)
                san.append('x');
            san.append(to);
        }
        if (!move.isPromotionUndefined()) {
            CompletePosition after = new CompletePosition(position);
            play(after, move);
            boolean check = inCheck(after);
            boolean anyMove = hasLegalMove(after);
            move.checkmate = check && !anyMove;
            move.stalemate = !check && !anyMove;
            if (check)
                san.append(anyMove ? '+' : '#');
        }
        move.notation = san.toString();
    }
}
