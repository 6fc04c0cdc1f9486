/*
 * Where the puzzles of a training run come from.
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
