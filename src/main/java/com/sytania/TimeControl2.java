/*
 * A Lichess time control: minutes on each clock and seconds added per move, written as "15+10".
 * The presets are the rapid and classical controls that Lichess lets a board seek.
 */
package com.sytania;

import java.util.List;

/** Tempo di riflessione di una partita su Lichess: minuti e incremento in secondi. */
public final class TimeControl2 {

    /** I tempi proposti. */
    public static final List<TimeControl2> PRESETS = List.of(new TimeControl2(10, 0), new TimeControl2(10, 5),
            new TimeControl2(15, 10), new TimeControl2(30, 0), new TimeControl2(30, 20));

    private final int time;
    private final int increment;

    public TimeControl2(int time, int increment) {
        this.time = time;
        this.increment = increment;
    }

    /** Il tempo scritto come "minuti+secondi"; {@code null} se il testo non lo e'. */
    public static TimeControl2 parse(String text) {
        String[] parts = text == null ? new String[0] : text.trim().split("\\+");
        try {
            return parts.length == 2 ? new TimeControl2(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Minuti di ciascun orologio. */
    public int getTime() {
        return time;
    }

    /** Secondi aggiunti a ogni mossa. */
    public int getIncrement() {
        return increment;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimeControl2 tc && tc.time == time && tc.increment == increment;
    }

    @Override
    public int hashCode() {
        return time * 31 + increment;
    }

    @Override
    public String toString() {
        return time + "+" + increment;
    }
}
