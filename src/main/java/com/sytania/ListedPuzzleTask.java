/*
 * Starts a training session over a fixed list of puzzle ids. get builds a list session from the
 * ids, asks ExerciseGame.pickNextPuzzle for a puzzle and starts the session on it with its stored
 * record, or returns null when no puzzle is picked.
 */
package com.sytania;

import java.util.List;

/**
 * Allenamento su una lista di problemi data: avvia la sessione col primo problema scelto, o restituisce
 * {@code null} se non ce n'e'.
 */
public final class ListedPuzzleTask extends DescribedObject<GameInfo> {

    @Inject
    private PuzzleSource puzzleRepository;

    private final List<String> ids;

    public ListedPuzzleTask(List<String> ids) {
        // Copied once, so every call to findListedPuzzle starts a fresh session from the same ids.
        // An empty list is rejected only when TrainingSession is constructed.
        this.ids= List.copyOf(ids);
    }

    public GameInfo findListedPuzzle() {
        TrainingSession session= new TrainingSession(ids, puzzleRepository.getOrigin());
        Puzzle puzzle= ExerciseGame.pickNextPuzzle(puzzleRepository, session);
        return puzzle == null ? null
                : ExerciseGame.startSession(puzzle, puzzleRepository.sourceOf(puzzle.getId()), session);
    }

    @Override
    protected String[] describeArgs() {
        // Only the size of the list is described, not the ids.
        return new String[] { String.valueOf(ids.size()) };
    }

    @Override
    public GameInfo get() {
        return findListedPuzzle();
    }
}
