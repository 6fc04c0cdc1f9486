/*
 * The puzzles a tactics run picks from, by id or by theme, with the ids queued for a retry.
 * Created for the game machinery (issue 12), which needs ExerciseGame to compile; the tactics
 * issue fills it from the archive and records the attempts.
 */
package com.sytania;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Problemi di tattica disponibili per l'allenamento.
 */
public final class PuzzleSource {

    /** Quanti problemi ci sono e quanti sono da rifare. */
    public record Summary(int count, int retryCount) {
    }

    /** Un problema e se è da rifare. */
    public record Record(String id, boolean queuedForRetry) {
    }

    private final Map<String, Puzzle> puzzles = new LinkedHashMap<>();
    private final Set<String> retryIds = new HashSet<>();

    public Puzzle findPuzzle(String id) {
        return puzzles.get(id);
    }

    /** Il primo problema del tema fuori da {@code excluded}, null se non ce ne sono. */
    public Puzzle pickPuzzle(Theme theme, Set<String> excluded) {
        for (Puzzle puzzle : puzzles.values()) {
            if (puzzle.getThemeTypes().contains(theme) && !excluded.contains(puzzle.getId())) {
                return puzzle;
            }
        }
        return null;
    }

    public PuzzleSelection.Source sourceOf(String id) {
        return PuzzleSelection.Source.ARCHIVE;
    }

    public boolean isQueuedForRetry(String id) {
        return retryIds.contains(id);
    }

    public Summary getSummary() {
        return new Summary(puzzles.size(), retryIds.size());
    }

    public Record getRecord(String id) {
        return new Record(id, retryIds.contains(id));
    }
}
