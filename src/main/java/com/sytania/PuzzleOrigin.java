/*
 * Where the puzzles of a training run come from. Created for the game machinery (issue 12), which
 * needs TrainingSession and ExerciseGame to compile; the tactics issue gives it its origins.
 */
package com.sytania;

/**
 * Provenienza dei problemi di una sessione.
 */
public interface PuzzleOrigin {

    /**
     * @return il nome della provenienza
     */
    String getName();
}
