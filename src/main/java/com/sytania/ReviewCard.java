/*
 * The review state of one repertoire move as ReviewScheduler computes it: the memory's stability
 * and difficulty, the last review and the next one due, the interval between them, the reviews
 * and the lapses. A card never reviewed has no reviews.
 */
package com.sytania;

import java.time.LocalDate;

/**
 * Stato di ripasso di una mossa del repertorio.
 */
public record ReviewCard(String id, double stability, double difficulty, LocalDate lastReview, LocalDate due,
        int interval, int reps, int lapses) {

    /** La carta di una mossa mai ripassata. */
    static ReviewCard newCard(String id) {
        return new ReviewCard(id, 0.0, 0.0, null, null, 0, 0, 0);
    }

    /** Vero se la mossa non è mai stata ripassata. */
    public boolean isNew() {
        return reps == 0;
    }

    /** Vero se la mossa, già ripassata, è da ripassare nel giorno. */
    public boolean isDue(LocalDate day) {
        return !isNew() && !due.isAfter(day);
    }
}
