/*
 * Matches a SAN string against the legal moves Resolver generates. Castling is handled separately
 * as a king move; otherwise the code strips a trailing promotion piece, a leading piece letter and
 * any capture marks or dashes. It then reads the target square and optional file or rank hints,
 * filters the candidate moves, and accepts the result only if a single from square remains.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Piece;
import it.chesslab.chessboard.Resolver;

/**
 * Risoluzione di una mossa espressa in notazione algebrica abbreviata (SAN) sulla
 * posizione corrente.
 */
public final class SanResolver
{
    private SanResolver()
    {
    }

    /**
     * Trova la mossa che corrisponde alla notazione SAN tra quelle generate da
     * {@link Resolver#getMovesWithoutNotation} per la posizione data, oppure
     * {@code null} quando la SAN non corrisponde a nessuna mossa legale o resta
     * ambigua.
     * <p>Sono tollerati l'arrocco con gli zeri, il prefisso "P" del pedone, le
     * catture con "x" o ":", i trattini e le disambiguazioni ridondanti.
     */
    public static Move parseSan(CompletePosition position, String san)
    {
        // L'arrocco si riconosce da solo.
        if (san.equals("O-O") || san.equals("0-0"))
            return castle(position, 7);

        // Column 7 is the king-side target and column 3 the queen-side target, in the same
        // numbering as the file hints below.
        if (san.equals("O-O-O") || san.equals("0-0-0"))
            return castle(position, 3);

        String rest = san;
        // -1 means that no promotion piece was written.
        int promotionType = -1;

        // Pezzo di promozione in coda, con o senza "=" ("e8=Q", "e8Q").
        if (rest.length() > 2 && isPieceLetter(rest.charAt(rest.length() - 1))
                && Character.isDigit(rest.charAt(rest.length() - 2 - (rest.charAt(rest.length() - 2) == '=' ? 1 : 0)))) {
            // "e8=Q" and "e8Q" both give type 1 and leave "e8". A piece move such as "Qe4" ends in
            // a digit, so it never enters this branch.
            promotionType = pieceTypeOf(rest.charAt(rest.length() - 1));
            rest = rest.substring(0, rest.length() - 1);

            if (rest.endsWith("="))
                rest = rest.substring(0, rest.length() - 1);
        }

        // Pedone, salvo lettera di pezzo iniziale.
        int pieceType = 5;

        // 'P' counts as a piece letter but means a pawn, so it is only stripped, in the else
        // branch.
        if (!rest.isEmpty() && isPieceLetter(rest.charAt(0)) && rest.charAt(0) != 'P') {
            pieceType = pieceTypeOf(rest.charAt(0));
            rest = rest.substring(1);
        }
        else if (rest.startsWith("P"))
            rest = rest.substring(1);

        // Si tolgono i segni di cattura e i trattini.
        String core = rest.replace("x", "").replace("-", "").replace(":", "");

        // After stripping, "Nbxd7" leaves "bd7": a file hint followed by the target.
        if (core.length() < 2)
            return null;

        int toSquare = squareIndex(core.charAt(core.length() - 2), core.charAt(core.length() - 1));

        if (toSquare < 0)
            return null;

        int fromFile = -1, fromRank = -1;

        // For "exd5", the core "ed5" gives fromFile 5, compared with Chess.getColumn in its
        // 1-based numbering. Any other leftover character rejects the SAN.
        for (int i = 0; i < core.length() - 2; i++) {
            char hint = core.charAt(i);

            if (hint >= 'a' && hint <= 'h')
                fromFile = hint - 'a' + 1;
            else if (hint >= '1' && hint <= '8')
                fromRank = hint - '0';
            else
                return null;
        }

        // La mossa dev'essere unica: due case di partenza diverse la rendono ambigua.
        Move legalMove = null;

        for (Move move : Resolver.getMovesWithoutNotation(position)) {
            if (move.getToSquare() != toSquare || move.getPieceType() != pieceType)
                continue;

            int from = move.getFromSquare();

            if (fromFile >= 0 && Chess.getColumn(from) != fromFile)
                continue;

            if (fromRank >= 0 && Chess.getRow(from) != fromRank)
                continue;

            // Promotions already defined per piece are filtered by the requested type, while
            // undefined ones pass and are completed after the loop.
            if (move.isPromotionMove() && !move.isPromotionUndefined()
                    && move.getPromotionPieceType() != promotionType)
                continue;

            // A second candidate from a different square makes the SAN ambiguous. Several entries
            // from the same square keep the first one.
            if (legalMove != null && legalMove.getFromSquare() != from)
                return null;

            if (legalMove == null)
                legalMove = move;
        }

        if (legalMove == null)
            return null;

        if (legalMove.isPromotionUndefined()) {
            // Pezzo di promozione assente o non ammesso (re o pedone).
            if (promotionType == -1
                    || promotionType == 5 || promotionType == 0)
                return null;

            Resolver.completePromotionMove(position, legalMove, promotionType);
        }
        else if (legalMove.isPromotionMove() && promotionType == -1)
            return null;

        return legalMove;
    }

    private static Move castle(CompletePosition position, int column)
    {
        for (Move move : Resolver.getMovesWithoutNotation(position)) {
            // Piece type 0 is the king, and the from column must be two columns away from the
            // target; the check below also confirms that a king stands on the from square.
            if (move.getPieceType() == 0 && Chess.getColumn(move.getToSquare()) == column
                    && Math.abs(Chess.getColumn(move.getFromSquare()) - column) == 2) {
                Piece piece = position.getPiece(move.getFromSquare());

                if (piece != null && piece.isKing())
                    return move;
            }
        }

        return null;
    }

    static int squareIndex(char file, char rank)
    {
        // The index counts from a1 as 0: e4 gives 3*8+4 = 28. 0x31 is the character '1'.
        if (file >= 'a' && file <= 'h' && rank >= '1' && rank <= '8')
            return (rank - 0x31) * 8 + (file - 'a');

        return -1;
    }

    /**
     * Le lettere di pezzo ammesse in SAN (internazionale), incluso il pedone.
     */
    private static boolean isPieceLetter(char c)
    {
        return "KQRBNP".indexOf(c) >= 0;
    }

    /**
     * The default case covers 'P'; the method is only called after isPieceLetter has accepted the
     * letter.
     */
    private static int pieceTypeOf(char letter)
    {
        return switch (letter) {
            case 'K' -> 0;
            case 'Q' -> 1;
            case 'R' -> 2;
            case 'B' -> 3;
            case 'N' -> 4;
            default -> 5;
        };
    }
}
