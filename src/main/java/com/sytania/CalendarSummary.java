/*
 * The tactics attempts up to a moment: how many were solved out of how many, and for each theme the
 * percentage solved over its attempts.
 */
package com.sytania;

import java.util.List;

/**
 * Riepilogo dei tentativi di tattica, con il punteggio per tema.
 */
public record CalendarSummary(int done, int total, List<ScoreEntry> entries) {

    /** Il punteggio di un tema: percentuale risolta e tentativi. */
    public record ScoreEntry(String name, int score, int count) {
    }
}
