/*
 * The save errors of one game end, sent with END_GAME_SAVE_FAILED: the PGN save, the exercise
 * save and the tactics save, each null when it did not fail.
 */
package com.sytania;

/**
 * Errori di salvataggio di una fine partita.
 */
public final class SaveFailure {

    private final Throwable pgnError;
    private final Throwable exerciseError;
    private final ArchiveException tacticsError;

    public SaveFailure(Throwable pgnError, Throwable exerciseError, ArchiveException tacticsError) {
        this.pgnError = pgnError;
        this.exerciseError = exerciseError;
        this.tacticsError = tacticsError;
    }

    public Throwable getPgnError() {
        return pgnError;
    }

    public Throwable getExerciseError() {
        return exerciseError;
    }

    public ArchiveException getTacticsError() {
        return tacticsError;
    }
}
