/*
 * Today's figures of the training pages, computed by StatisticsUpdater: the exercises (new, to
 * review, in training, due today), the repertoire (cards due today, or none built yet), the
 * tactics calendar (solved out of tried, the weakest theme, the session size, today's puzzles),
 * the tactics ratings (over the white and black repertoire moves, overall) and the streak of
 * training days.
 */
package com.sytania;

/**
 * I numeri di oggi dell'allenamento.
 */
public record StatisticsSnapshot(Exercises exercises, Repertoire repertoire, Calendar calendar, Tactics tactics, int streak,
        int best) {

    /** Gli esercizi: nuovi e da ripassare oggi, in allenamento, in scadenza oggi. */
    public record Exercises(int newCount, int reviewCount, int activeCount, int dueToday) {

        public int getDueCount() {
            return newCount + reviewCount;
        }
    }

    /** Il repertorio: le carte da ripassare oggi; senza repertorio si comincia a costruirlo. */
    public record Repertoire(int dueCount, boolean buildMode) {

        public int getDueCount() {
            return dueCount;
        }

        public boolean isBuildMode() {
            return buildMode;
        }
    }

    /** Il calendario della tattica. */
    public record Calendar(int done, int total, String weakestName, int weakestScore, int sessionSize, int todayDone,
            int todayPlanned) {
    }

    /** Il rating di tattica sulle mosse del repertorio di un lato. */
    public record SideRating(int value, int reviews) {

        /** Un lato senza repertorio. */
        public static final SideRating EMPTY = new SideRating(0, 0);
    }

    /** I rating di tattica. */
    public record Tactics(SideRating white, SideRating black, RatingHistory.Rating overall) {
    }

    public Exercises getExerciseStats() {
        return exercises;
    }

    public Repertoire getRepertoireStats() {
        return repertoire;
    }
}
