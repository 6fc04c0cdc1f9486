/*
 * Hashes a position by XOR-ing one key for each occupied square and piece, one key when the active
 * colour is 1, and one key for each available castling right. Because XOR ignores order, positions
 * with the same placement, turn and rights always produce the same value.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Piece;

import java.util.SplittableRandom;

/**
 * Hash a 64 bit della posizione scacchistica.
 * <p>Calcolato su pezzi sulle case, diritto a muovere e diritti di arrocco. Le
 * chiavi sono ricavate da un generatore con seme fisso, quindi sono le stesse a
 * ogni esecuzione.
 */
public final class ZobristHash
{
    // Un seme fisso fa sì che le chiavi siano uguali a ogni esecuzione.
    private static final long SEED = 4857225048356709746L;

    /**
     * Rows are indexed as colour * 6 + type, which covers piece types 0 to 5 for both colours.
     */
    private static final long[][] PIECE_KEYS = new long[12][64];
    private static final long SIDE_KEY;
    private static final long[] CASTLE_KEYS = new long[4];

    static {
        // The same seed yields the same sequence, so the keys depend only on the order of draws:
        // 768 piece keys, then the side key, then 4 castling keys. Reordering or resizing these
        // changes every key, and no hash computed before would match.
        SplittableRandom random = new SplittableRandom(SEED);

        // L'ordine di estrazione determina le chiavi: pezzi, tratto, arrocchi.
        for (long[] byColor : PIECE_KEYS) {
            for (int square = 0; square < byColor.length; square++)
                byColor[square] = random.nextLong();
        }

        SIDE_KEY = random.nextLong();

        for (int i = 0; i < CASTLE_KEYS.length; i++)
            CASTLE_KEYS[i] = random.nextLong();
    }

    private ZobristHash()
    {
    }

    public static long hash(CompletePosition position)
    {
        long hashIndex = 0;

        for (int square = 0; square < 64; square++) {
            Piece piece = position.getPiece(square);

            if (piece != null)
                hashIndex ^= PIECE_KEYS[piece.getColor() * 6 + piece.getType()][square];
        }

        if (position.getActiveColor() == 1)
            hashIndex ^= SIDE_KEY;

        boolean[][] castles = position.isAvailableCastle();

        for (int color = 0; color < 2; color++) {
            for (int rook = 0; rook < 2; rook++) {
                // The castling key index is colour * 2 + rook, with rook 0 or 1.
                if (castles[color][rook])
                    hashIndex ^= CASTLE_KEYS[color * 2 + rook];
            }
        }

        return hashIndex;
    }
}
