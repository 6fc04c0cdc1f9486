/*
 * One reviewed move of a game's main line, as ScoresheetReviewer.extractRecords reads it back from
 * the review tags: who moved, the game phase, the move number, the move, its risk (2 for a blunder,
 * 1 for a mistake, else 0), whether it was a book move, the mover's winning chances before and after
 * it, and the FEN of the position it was played from.
 */
package com.sytania;

/**
 * Una mossa della review.
 */
public record MoveReviewRecord(boolean white, int phase, int moveNumber, String notation, int risk, boolean book,
        double whitePointsBefore, double whitePointsAfter, String fen) {
}
