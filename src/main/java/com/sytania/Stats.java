/*
 * The figures of the tactics page: the rating after each attempt, for the chart, and for each
 * theme the puzzles of the pool and the percentage solved over its attempts, for the table.
 */
package com.sytania;

import java.time.LocalDateTime;

/**
 * Statistiche della pagina di tattica.
 */
public final class Stats {

    private Stats() {
    }

    /** Il rating dopo un tentativo. */
    public record ChartEntry(LocalDateTime time, int value) {
    }

    /** Un tema: problemi nel pool, tentativi e percentuale risolta (NaN senza tentativi). */
    public record ScoreEntry(Theme theme, int puzzles, int attempts, double getPercent) {
    }
}
