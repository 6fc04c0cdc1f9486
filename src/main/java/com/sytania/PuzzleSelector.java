/*
 * Picks the puzzles of a training run and of the day. A theme run takes, among the puzzles of the
 * theme never tried, the one whose rating is nearest to the user's; the daily puzzle is drawn from
 * all the puzzles with the day as the seed, so it stays the same all day.
 */
package com.sytania;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Scelta dei problemi di tattica.
 */
public final class PuzzleSelector {

    /** Il problema del tema (di qualunque tema con null) mai tentato, fuori da {@code excluded}, col rating piu'
     *  vicino a {@code rating} */
    public Puzzle pick(Collection<Puzzle> puzzles, Theme theme, Set<String> excluded, Set<String> tried, double rating) {
        Puzzle best= null;
        for (Puzzle puzzle : puzzles) {
            if ((theme == null || puzzle.getThemeTypes().contains(theme)) && !excluded.contains(puzzle.getId())
                    && !tried.contains(puzzle.getId())
                    && (best == null || Math.abs(puzzle.getRating() - rating) < Math.abs(best.getRating() - rating))) {
                best= puzzle;
            }
        }
        return best;
    }

    /** Il problema del giorno, null senza problemi */
    public DailyPuzzle daily(List<Puzzle> puzzles, LocalDate day) {
        return puzzles.isEmpty() ? null
                : new DailyPuzzle(day, puzzles.get(new Random(day.toEpochDay()).nextInt(puzzles.size())));
    }
}
