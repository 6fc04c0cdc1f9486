/*
 * How a puzzle was picked. Created for the game machinery (issue 12), which needs ExerciseGame to
 * compile; the tactics issue completes it.
 */
package com.sytania;

/**
 * Scelta dei problemi di tattica.
 */
public final class PuzzleSelection {

    private PuzzleSelection() {
    }

    /** Da dove viene il problema scelto. */
    public enum Source {
        ARCHIVE
    }
}
