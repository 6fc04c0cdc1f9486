/*
 * Plays the user's side in exercise mode. evaluateMove and scoreMove return results holding null,
 * so no icons or scores are attached. Calls for comments, analysis or a computer move throw
 * IllegalStateException, so callers must not make them for this variant.
 */
package com.sytania;

import it.chesslab.chessboard.ExtendedCompletePosition;
import it.chesslab.chessboard.Move;

/**
 * Giocatore della modalità esercizi: le mosse le fa l'utente, senza commenti né icone.
 */
public final class ExerciseVariant extends AbstractPlayer {

    static final String VARIANT_NAME = "exercise";
    
    /**
     * Fixed value returned by getStrength.
     */
    private static final int EXERCISE_STRENGTH = 280;

    public ExerciseVariant() {
        super(VARIANT_NAME);
    }

    @Override
    public SearchResult evaluateMove(ExtendedCompletePosition pos, Move lastMove, OpeningNodeView node) {
        return new SearchResult(null);
    }

    @Override
    public String formatComment(OpeningWalker walker) {
        // analyseMove and pickMove throw the same way.
        throw new IllegalStateException();
    }

    @Override
    public MoveScores analyseMove(ExtendedCompletePosition pos, Move lastMove, OpeningNodeView node) {
        throw new IllegalStateException();
    }

    @Override
    public MoveScores scoreMove(ExtendedCompletePosition pos, Move lastMove) {
        return new MoveScores(null);
    }

    @Override
    public MoveWithSquares pickMove(ExtendedCompletePosition pos) {
        throw new IllegalStateException();
    }

    @Override
    public TimeLimits getTimeLimits(ExtendedCompletePosition pos) {
        // No time limits: always null.
        return null;
    }

    @Override
    public boolean isHuman() {
        return true;
    }

    @Override
    public int getStrength() {
        return EXERCISE_STRENGTH;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

}
