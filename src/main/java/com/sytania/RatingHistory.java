/*
 * The tactics rating as it was on a day: overall, or over the puzzles whose first move to find is
 * one of the given repertoire moves.
 */
package com.sytania;

import java.time.LocalDate;
import java.util.List;

/**
 * Storico del rating di tattica.
 */
public interface RatingHistory {

    /** Il rating e i tentativi che lo hanno dato. */
    record Rating(int value, int reviews) {
    }

    Rating ratingOn(List<FenKeys> moves, LocalDate day);

    Rating overallOn(LocalDate day);
}
