/*
 * Starts a theme training session of count puzzles. get builds a new TrainingSession, asks the
 * injected PuzzleSource for a puzzle of the theme outside the session's used ids, and starts the
 * session on it with the puzzle's stored record.
 */
package com.sytania;

import java.util.Set;

/**
 * Allenamento su un tema: cerca un problema del tema non ancora usato e avvia la sessione, o restituisce
 * {@code null} se non ce n'e'.
 */
public final class ThemePuzzleTask extends DescribedObject<GameInfo> {

    @Inject
    private PuzzleSource puzzleRepository;

    private final int count;
    private final Theme theme;

    public ThemePuzzleTask(int count, Theme theme) {
        // A count of zero or less is rejected only later, when findThemePuzzle builds the session.
        this.count= count;
        this.theme= theme;
    }

    public GameInfo findThemePuzzle() {
        TrainingSession session= new TrainingSession(count, theme, puzzleRepository.getOrigin());
        // The session was just created, so this set is empty.
        Set<String> excluded= session.getSolvedIds();
        Puzzle puzzle= puzzleRepository.pickPuzzle(theme, excluded);
        return puzzle == null ? null
                : ExerciseGame.startSession(puzzle, puzzleRepository.sourceOf(puzzle.getId()), session);
    }

    @Override
    protected String[] describeArgs() {
        return new String[] { String.valueOf(count), String.valueOf(theme) };
    }

    @Override
    public GameInfo get() {
        return findThemePuzzle();
    }
}
