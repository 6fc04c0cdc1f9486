/*
 * The exercise or tactic being played on the game screen, as GameScreenController reads it through
 * EboardService.getExerciseSession (null in a free game).
 */
package com.sytania;

import it.chesslab.chessboard.GameResult;

import java.io.File;

/**
 * Esercizio o tattica in corso sulla schermata di gioco.
 */
public interface ExerciseSession {

    /** Il file della partita da cui viene l'esercizio. */
    File getFile();

    /** Vero mentre una mossa errata attende il giudizio del motore. */
    boolean hasPendingJudgement();

    /** Vero se l'esercizio conta per la valutazione. */
    boolean isRated();

    GameResult getResult();

    int getColor();

    /** Vero se l'utente può lasciar perdere la mossa errata. */
    boolean canDismissWrongMove();
}
