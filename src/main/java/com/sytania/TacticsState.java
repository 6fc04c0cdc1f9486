/*
 * What the tactics board shows of the puzzle being played, built by ExerciseGame.createSnapshot:
 * the puzzle, the message with its tone and detail (the verdict TacticsPanel shows), whether a move
 * is being judged or the solution hinted, the outcome once finished, the session's counters and the
 * store's summary and record of the puzzle.
 */
package com.sytania;

/**
 * Stato del problema di tattica in corso, per la scacchiera e il pannello.
 */
public final class TacticsState {

    /** Tono della segnalazione. */
    public enum VerdictKind {
        SUCCESS, INFO, ERROR
    }

    /** La segnalazione come la mostra il pannello: titolo, spiegazione (vuota se manca) e tono. */
    public record Verdict(String getTitle, String getText, VerdictKind kind) {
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

    public Puzzle getPuzzle() {
        return puzzle;
    }

    /** Il tema della sessione, null per tutti i temi o una lista di problemi. */
    public Theme getTheme() {
        return theme;
    }

    /** La segnalazione corrente, null se non ce n'è. */
    public Verdict getVerdict() {
        return message == null ? null
                : new Verdict(message.toString(), detail == null ? "" : detail.toString(), messageLevel);
    }

    public boolean isJudging() {
        return judging;
    }

    public boolean isHinting() {
        return hinting;
    }

    /** Vero se risolto senza aiuto, falso se no, null finché il problema è aperto. */
    public Boolean getSolved() {
        return solved;
    }

    /** Dopo la fine: il problema seguente della sessione o l'uscita. */
    public TacticsArchive.ExitAction getNextAction() {
        return nextAction;
    }

    /** Come si è concluso un problema completato dopo la soluzione rivelata, null negli altri casi. */
    public Outcome getOutcome() {
        return outcome;
    }

    public Counters getCounters() {
        return counters;
    }

    public PuzzleSource.Summary getSummary() {
        return summary;
    }

    public PuzzleSource.Record getRecord() {
        return record;
    }
}
