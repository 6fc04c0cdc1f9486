/*
 * How a puzzle was picked. A source is also the origin of a training run's puzzles.
 */
package com.sytania;

/**
 * Scelta dei problemi di tattica.
 */
public final class PuzzleSelection {

    private PuzzleSelection() {
    }

    /** Da dove viene il problema scelto. */
    public enum Source implements PuzzleOrigin {
        ARCHIVE;

        @Override
        public String getName() {
            return name();
        }
    }
}
