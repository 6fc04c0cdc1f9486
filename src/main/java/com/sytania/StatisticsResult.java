/*
 * The games the statistics page counts under its current filters, each with its outcome from the
 * user's side, and the day the period filter was measured from.
 */
package com.sytania;

import java.time.LocalDate;
import java.util.List;

/**
 * Le partite filtrate della pagina Statistiche.
 */
public final class StatisticsResult {

    /** Una partita e il suo esito ({@link StatisticsCalc#WON}...). */
    public record ResultEntry(GameRecord2 game, int outcome) {

        public GameRecord2 toRecord() {
            return game;
        }
    }

    private final List<ResultEntry> entries;
    private final LocalDate day;

    StatisticsResult(List<ResultEntry> entries, LocalDate day) {
        this.entries = List.copyOf(entries);
        this.day = day;
    }

    public List<ResultEntry> getEntries() {
        return entries;
    }

    /** Il giorno da cui si conta il periodo. */
    public LocalDate getDay() {
        return day;
    }
}
