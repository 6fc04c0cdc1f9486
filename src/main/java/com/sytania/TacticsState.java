/*
 * What the tactics board shows of the puzzle being played, built by ExerciseGame.createSnapshot.
 * Created for the game machinery (issue 12), which needs ExerciseGame to compile; the tactics issue
 * gives it its readers.
 */
package com.sytania;

/**
 * Stato del problema di tattica in corso, per la scacchiera e il pannello.
 */
public final class TacticsState {

    /** Tono della segnalazione. */
    public enum VerdictKind {
        INFO, ERROR
    }

    /** Esito di un problema concluso con la soluzione rivelata. */
    public enum Outcome {
        WITH_MISTAKES, WITH_HINT
    }

    /** Contatori della sessione. */
    public record Counters(int attempts, int passed, int remaining, int initial, PuzzleOrigin origin, int failed) {
    }

    private final Puzzle puzzle;
    private final int color;
    private final Theme theme;
    private final LocalizedText message;
    private final VerdictKind messageLevel;
    private final LocalizedText detail;
    private final boolean judging;
    private final boolean hinting;
    private final Boolean solved;
    private final TacticsArchive.ExitAction nextAction;
    private final Counters counters;
    private final PuzzleSource.Summary summary;
    private final PuzzleSource.Record record;
    private final boolean pendingRetry;
    private final Outcome outcome;

    public TacticsState(Puzzle puzzle, int color, Theme theme, LocalizedText message, VerdictKind messageLevel,
            LocalizedText detail, boolean judging, boolean hinting, Boolean solved, TacticsArchive.ExitAction nextAction,
            Counters counters, PuzzleSource.Summary summary, PuzzleSource.Record record, boolean pendingRetry, Outcome outcome) {
        this.puzzle = puzzle;
        this.color = color;
        this.theme = theme;
        this.message = message;
        this.messageLevel = messageLevel;
        this.detail = detail;
        this.judging = judging;
        this.hinting = hinting;
        this.solved = solved;
        this.nextAction = nextAction;
        this.counters = counters;
        this.summary = summary;
        this.record = record;
        this.pendingRetry = pendingRetry;
        this.outcome = outcome;
    }
}
