/*
 * Finds the king of the side to move and tells whether an enemy piece attacks it, using square
 * indexes 0-63 where square = rank * 8 + file. findCheckedKingSquare scans for the first king of
 * the active color and hands its square to isSquareAttacked. That method looks outward from the
 * king for enemy pawns, knights and the enemy king, then for the first piece on each of eight
 * rays. Every lookup goes through hasPieceOfTypeAt or findFirstPieceAlongRay, which reject
 * off-board coordinates before reading the position.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Piece;
import it.chesslab.chessboard.Position;

/**
 * Individua il re del lato al tratto quando è sotto scacco.
 *
 * <p>Tipi dei pezzi usati qui: 0 re, 1 donna, 2 torre, 3 alfiere, 4 cavallo, 5 pedone;
 * colori 0 e 1.</p>
 */
public final class HintSquares {

    /**
     * File and rank steps of the eight knight jumps, applied from the king's square.
     */
    private static final int[][] KNIGHT_OFFSETS =
        {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    /**
     * The eight neighbour steps; isSquareAttacked uses them both for the adjacent enemy king and
     * as the directions of the sliding rays.
     */
    private static final int[][] KING_OFFSETS =
        {{0, 1}, {1, 1}, {1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}};

    private HintSquares() { }

    /**
     * La casella (0-63) del re del lato al tratto se è sotto scacco nella posizione data;
     * altrimenti {@code -1}. Torna {@code -1} anche se la posizione non è una {@link CompletePosition}.
     */
    public static int findCheckedKingSquare(Position position) {
        // The active color can be read only from a CompletePosition, so any other Position yields
        // -1 before the scan starts.
        if (!(position instanceof CompletePosition complete)) return -1;
        int side = complete.getActiveColor();
        for (int square = 0; square < 64; square++) {
            if (!hasPieceOfTypeAt(position, square % 8, square / 8, side, 0)) continue;
            // Only the first king of the side found in ascending square order is tested, and its
            // attack status decides the result at once.
            return isSquareAttacked(position, square, side) ? square : -1;
        }
        return -1;
    }

    private static boolean isSquareAttacked(Position position, int square, int side) {
        int file = square % 8;
        int rank = square / 8;
        int enemy = side == 0 ? 1 : 0;
        // Enemy pawns that attack the king stand one rank higher for side 0 and one rank lower for
        // side 1; a king on 12 (file 4, rank 1) with side 0 makes the code check squares 19 and
        // 21.
        int pawnRank = rank + (side == 0 ? 1 : -1);
        if (hasPieceOfTypeAt(position, file - 1, pawnRank, enemy, 5)
            || hasPieceOfTypeAt(position, file + 1, pawnRank, enemy, 5)) return true;
        for (int[] offset : KNIGHT_OFFSETS) {
            if (hasPieceOfTypeAt(position, file + offset[0], rank + offset[1], enemy, 4)) return true;
        }
        for (int[] offset : KING_OFFSETS) {
            if (hasPieceOfTypeAt(position, file + offset[0], rank + offset[1], enemy, 0)) return true;
            // Diagonali: alfiere; orizzontali e verticali: torre; la donna vale per entrambe
            int requiredType = offset[0] != 0 && offset[1] != 0
                ? 3
                : 2;
            // The ray stops at the first occupied square, so any piece in between blocks the line.
            Piece piece = findFirstPieceAlongRay(position, file, rank, offset);
            // An empty ray, or a first piece of the king's own color, means no attack from that
            // direction.
            if (piece == null || piece.getColor() != enemy) continue;
            if (piece.getType() == requiredType || piece.getType() == 1) return true;
        }
        return false;
    }

    /**
     * Starts one step away from the given square and returns null when it reaches the edge without
     * meeting a piece.
     */
    private static Piece findFirstPieceAlongRay(Position position, int file, int rank, int[] offset) {
        int currentFile = file + offset[0];
        int currentRank = rank + offset[1];
        while (isOnBoard(currentFile, currentRank)) {
            Piece piece = position.getPiece(currentRank * 8 + currentFile);
            if (piece != null) return piece;
            currentFile += offset[0];
            currentRank += offset[1];
        }
        return null;
    }

    /**
     * The board check comes first, so offsets that fall off the edge count as no piece instead of
     * reaching getPiece with a bad index.
     */
    private static boolean hasPieceOfTypeAt(Position position, int file, int rank, int color, int type) {
        if (!isOnBoard(file, rank)) return false;
        Piece piece = position.getPiece(rank * 8 + file);
        return piece != null && piece.getColor() == color && piece.getType() == type;
    }

    private static boolean isOnBoard(int file, int rank) {
        return file >= 0 && file < 8 && rank >= 0 && rank < 8;
    }

}
