/*
 * The run of consecutive training days: the last day with some training, the length of the run up
 * to it and the longest run. The state store keeps it as "day current best".
 */
package com.sytania;

import java.time.LocalDate;

/**
 * Serie dei giorni di allenamento.
 */
public record TrainingStreak(LocalDate lastDay, int current, int best) {

    /** La serie salvata; nessuna se manca o non si legge. */
    public static TrainingStreak fromState(String state) {
        try {
            String[] fields = state.split(" ");
            return new TrainingStreak(LocalDate.parse(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
        } catch (RuntimeException e) {
            return new TrainingStreak(null, 0, 0);
        }
    }

    public String toState() {
        return lastDay + " " + current + " " + best;
    }

    /** La serie con un allenamento nel giorno. */
    public TrainingStreak withActivityOn(LocalDate day) {
        if (lastDay != null && !day.isAfter(lastDay)) {
            return this;
        }
        int length = lastDay != null && day.minusDays(1).equals(lastDay) ? current + 1 : 1;
        return new TrainingStreak(day, length, Math.max(best, length));
    }

    /** I giorni della serie in corso: zero se ieri e oggi non c'e' stato allenamento. */
    public int currentLength(LocalDate today) {
        return lastDay != null && !lastDay.isBefore(today.minusDays(1)) ? current : 0;
    }

    public int bestLength() {
        return best;
    }
}
