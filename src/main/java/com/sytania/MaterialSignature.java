/*
 * Packs the non-king material of a position into one long: a 4-bit count for each colour and piece
 * type, plus a flag per colour for bishops on light and on dark squares. materialKey builds the
 * key by scanning all 64 squares, and packCounts lays out the count fields. countOf,
 * hasBishopOnColor and swapSides read or rearrange that same bit layout, so all of them must
 * change together.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.Piece;
import it.chesslab.chessboard.Position;

/**
 * Firma del materiale di una posizione: il numero di pezzi di ciascun colore per
 * ogni tipo di pezzo (i re non figurano), più, per gli alfieri, il colore delle
 * case su cui stanno.
 * <p>Ogni conteggio occupa 4 bit ed è limitato a 15.
 */
public final class MaterialSignature
{
    // Tipi contati nella firma: donna, torre, alfiere, cavallo, pedone.
    public static final int[] PIECE_TYPES = { 1, 2, 3, 4, 5 };

    // I conteggi del colore 0 stanno nei 20 bit bassi, quelli del colore 1 da
    // BLACK_SHIFT; da BISHOP_SHIFT due bit per colore indicano gli alfieri su case
    // chiare e scure.
    private static final int BLACK_SHIFT = 20;
    /**
     * The bishop flags take bits 40 to 43, so a key never uses more than 44 bits.
     */
    private static final int BISHOP_SHIFT = 40;

    private static final int MAX_COUNT = 15;

    private MaterialSignature()
    {
    }

    public static long materialKey(Position position)
    {
        int[][] counts = new int[2][PIECE_TYPES.length];

        long extra = 0;

        for (int square = 0; square < 64; square++) {
            Piece piece = position.getPiece(square);

            if (piece == null || piece.isKing())
                continue;

            int typeIndex = findPieceIndex(piece.getType());

            // The colour indexes the counts array directly, so it must be 0 or 1.
            counts[piece.getColor()][typeIndex]++;

            // Alfiere.
            if (piece.getType() == 3) {
                // The parity of row plus column splits the board into the two square colours.
                boolean onLightSquare = (Chess.getRow(square) + Chess.getColumn(square)) % 2 == 1;

                // Because + binds tighter than <<, the shift is the whole sum: a colour-1 bishop
                // on a dark square sets bit 43.
                extra |= 1L << BISHOP_SHIFT + piece.getColor() * 2 + (onLightSquare ? 0 : 1);
            }
        }

        return packCounts(counts[0], counts[1]) | extra;
    }

    /**
     * Impacchetta i conteggi dei due colori, 4 bit ciascuno, limitati a 15.
     */
    public static long packCounts(int[] white, int[] black)
    {
        long packedRow = 0;

        for (int i = 0; i < PIECE_TYPES.length; i++) {
            // The cap of 15 stops a count from spilling into the next field. For example, two
            // colour-1 rooks at index 1 become 2 << 24.
            packedRow |= (long)Math.min(MAX_COUNT, white[i]) << (i * 4);
            packedRow |= (long)Math.min(MAX_COUNT, black[i]) << (BLACK_SHIFT + i * 4);
        }

        return packedRow;
    }

    public static int countOf(long key, int color, int pieceType)
    {
        // For example, countOf(key, 1, 2) shifts right by 24 and keeps the low 4 bits, which gives
        // the colour-1 rook count.
        return (int)(key >> (color * BLACK_SHIFT + findPieceIndex(pieceType) * 4)) & 0xF;
    }

    /**
     * Vero se il colore indicato possiede un alfiere su case chiare o scure.
     */
    public static boolean hasBishopOnColor(long key, int color, boolean lightSquares)
    {
        return ((key >> (BISHOP_SHIFT + color * 2 + (lightSquares ? 0 : 1))) & 1L) != 0;
    }

    /**
     * La stessa firma con i colori scambiati.
     */
    public static long swapSides(long key)
    {
        long mask = (1L << BLACK_SHIFT) - 1;

        // This swaps the two 20-bit count halves and the two bishop-flag pairs. For example, a
        // lone colour-0 queen at bit 0 moves to bit 20.
        return (key >> BLACK_SHIFT & mask) | ((key & mask) << BLACK_SHIFT)
                | ((key >> (BISHOP_SHIFT + 2) & 3) << BISHOP_SHIFT)
                | ((key >> BISHOP_SHIFT & 3) << (BISHOP_SHIFT + 2));
    }

    /**
     * Indice del tipo di pezzo nella firma.
     */
    public static int pieceIndex(int pieceType)
    {
        return findPieceIndex(pieceType);
    }

    private static int findPieceIndex(int pieceType)
    {
        for (int i = 0; i < PIECE_TYPES.length; i++) {
            if (PIECE_TYPES[i] == pieceType)
                return i;
        }

        // Kings and any type outside PIECE_TYPES end here.
        throw new IllegalArgumentException("Pezzo non contato nella firma del materiale: " + pieceType);
    }
}
