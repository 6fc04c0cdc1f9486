/*
 * Packs a move into a short holding the from square, the to square and a promotion index. Decoding
 * rebuilds the Move by asking Resolver for the legal move between those squares in the given
 * position, so that position must be the one the move was encoded from.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;

/**
 * Codifica compatta della singola mossa, in 16 bit.
 */
public final class CompactMove
{
    // Pezzi di promozione (donna, torre, alfiere, cavallo): l'ordine è la
    // convenzione interna della codifica.
    private static final int[] PROMOTION_TYPES = { 1, 2, 3, 4 };

    private CompactMove()
    {
    }

    /**
     * Le case occupano i bit 0-5 e 6-11, e il pezzo promosso i bit 12-13.
     */
    public static short encode(Move move)
    {
        int code = (move.getFromSquare() | (move.getToSquare() << 6));

        // Non-promotions and undefined promotions leave bits 12 and 13 at zero, the same as a
        // queen; decode reads these bits only when the move is a promotion.
        if (move.isPromotionMove() && ! move.isPromotionUndefined()) {
            for (int ind = 0; ind < PROMOTION_TYPES.length; ind++) {
                if (PROMOTION_TYPES[ind] == move.getPromotionPieceType()) {
                    code |= (ind << 12);
                }
            }
        }

        // Bits 14 and 15 stay zero. For example, from 52 to 60 promoting to a knight gives 52 |
        // 3840 | 12288 = 16180.
        return (short)code;
    }

    /**
     * Ricostruisce la mossa nella posizione data, oppure {@code null} se non vi è
     * legale.
     */
    public static Move decode(CompletePosition position, short encoded)
    {
        // The masks keep only the 6-bit square fields.
        int from = (encoded & 0x3F);
        int to = ((encoded >> 6) & 0x3F);

        Move move = Resolver.getMoveWithoutNotation(position, from, to, false);

        if (move == null)
            return null;

        if (move.isPromotionUndefined()) {
            int type = PROMOTION_TYPES[(encoded >> 12) & 0x03];
            Resolver.completePromotionMove(position, move, type);
        }

        return move;
    }
}
