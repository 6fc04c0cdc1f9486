/*
 * Figures computed from the attempts at the puzzles: the tactics calendar of the Today page (solved
 * out of tried, the score of each theme, the attempts of a day against the session size) and the
 * tables of the tactics page (the rating after each attempt, each theme with its puzzles and score).
 */
package com.sytania;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Statistiche dei problemi di tattica.
 */
public final class PuzzleStatistics implements TrainingCalendar {

    @Inject
    private PuzzleHistory history;
    @Inject
    private PuzzleCatalog catalog;

    @Override
    public CalendarSummary summaryAt(LocalDateTime time) {
        int done= 0;
        int total= 0;
        Map<Theme, int[]> scores= new EnumMap<>(Theme.class);
        for (PuzzleHistory.Attempt attempt : history.getAttempts()) {
            if (attempt.time().isAfter(time)) {
                continue;
            }
            total++;
            done+= attempt.solved() ? 1 : 0;
            for (Theme theme : attempt.themes()) {
                int[] score= scores.computeIfAbsent(theme, t-> new int[2]);
                score[0]+= attempt.solved() ? 1 : 0;
                score[1]++;
            }
        }
        List<CalendarSummary.ScoreEntry> entries= new ArrayList<>();
        scores.forEach((theme, score)-> entries.add(
                new CalendarSummary.ScoreEntry(theme.name(), 100 * score[0] / score[1], score[1])));
        return new CalendarSummary(done, total, entries);
    }

    @Override
    public Day day(LocalDate day) {
        int done= (int) history.getAttempts().stream().filter(attempt-> attempt.time().toLocalDate().equals(day)).count();
        return new Day(done, Settings.getTacticsSessionSize());
    }

    /** Il rating dopo ogni tentativo */
    public List<Stats.ChartEntry> getRatingChart() {
        return history.getAttempts().stream()
                .map(attempt-> new Stats.ChartEntry(attempt.time(), (int) Math.round(attempt.rating().getRating())))
                .toList();
    }

    /** I temi con i loro problemi nel pool e il punteggio dei tentativi */
    public List<Stats.ScoreEntry> getThemeScores() {
        Map<Theme, Integer> puzzles= new EnumMap<>(Theme.class);
        for (Puzzle puzzle : catalog.getPuzzles()) {
            puzzle.getThemeTypes().forEach(theme-> puzzles.merge(theme, 1, Integer::sum));
        }
        Map<String, CalendarSummary.ScoreEntry> scores= new HashMap<>();
        summaryAt(LocalDateTime.now()).entries().forEach(entry-> scores.put(entry.name(), entry));
        List<Stats.ScoreEntry> entries= new ArrayList<>();
        for (Theme theme : Theme.values()) {
            CalendarSummary.ScoreEntry score= scores.get(theme.name());
            entries.add(new Stats.ScoreEntry(theme, puzzles.getOrDefault(theme, 0), score == null ? 0 : score.count(),
                    score == null ? Double.NaN : score.score()));
        }
        return entries;
    }
}
