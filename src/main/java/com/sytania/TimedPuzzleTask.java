/*
 * Returns the daily puzzle for the moment get is called, reading the current local date and time
 * on every call and passing it to the injected PuzzleSource.
 */
package com.sytania;

import java.time.LocalDateTime;

/**
 * Problema del giorno secondo la data e l'ora correnti.
 */
public final class TimedPuzzleTask extends DescribedObject<DailyPuzzle> {

    @Inject
    private PuzzleSource puzzleRepository;

    public DailyPuzzle getPuzzleNow() {
        return puzzleRepository.getDailyPuzzle(LocalDateTime.now());
    }

    @Override
    public DailyPuzzle get() {
        return getPuzzleNow();
    }
}
