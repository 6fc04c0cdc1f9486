/*
 * Holds the state of one training run: how many puzzles remain to be played, which puzzle ids have
 * been used, and the first result recorded for each puzzle. A session is either theme-based, with
 * a count and a theme, or list-based, with a fixed id list whose size sets the count. Callers use
 * recordPuzzle or markSolved as puzzles are taken and recordResult after each attempt, then check
 * hasRemaining and isComplete. The remaining count can be raised or lowered during the session.
 */
package com.sytania;

import it.ghero.commons.Validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sessione di allenamento: un numero di problemi su un tema, oppure una lista fissa di problemi. Tiene i problemi
 * gia' usati e i risultati dei tentativi.
 */
public final class TrainingSession {

    private final Theme theme;
    private final PuzzleOrigin source;
    /** Problemi da giocare, modificabile durante la sessione */
    private int remaining;
    /**
     * Fixed at construction and not changed by reduceRemaining or increaseRemaining.
     */
    private final int initialCount;
    /** I problemi della lista; null per le sessioni per tema */
    private final List<String> puzzleIds;
    /** Id dei problemi gia' usati nella sessione */
    private final List<String> solvedIds= new ArrayList<>();
    /** Risultato del primo tentativo di ogni problema, per id */
    private final Map<String, Boolean> results= new LinkedHashMap<>();
    /** Id segnati con {@link #markSolved} */
    private final Set<String> seenIds= new HashSet<>();

    public TrainingSession(int remaining, Theme theme, PuzzleOrigin source) {
        // Only the count and the source are checked, so the theme may be null here.
        Validate.isTrue(remaining > 0);
        Validate.notNull(source);
        this.remaining= remaining;
        this.initialCount= remaining;
        this.theme= theme;
        this.source= source;
        this.puzzleIds= null;
    }

    /** Sessione su una lista di problemi: il contatore parte dalla dimensione della lista, che non puo' essere vuota */
    public TrainingSession(List<String> puzzleIds, PuzzleOrigin source) {
        Validate.notNull(puzzleIds);
        Validate.isTrue(!puzzleIds.isEmpty());
        Validate.notNull(source);
        // The ids are copied, so their order is fixed and later changes by the caller have no
        // effect.
        this.puzzleIds= List.copyOf(puzzleIds);
        this.remaining= puzzleIds.size();
        this.initialCount= this.remaining;
        this.theme= null;
        this.source= source;
    }

    /** La lista dei problemi; null per le sessioni per tema */
    public List<String> getPuzzleIds() {
        return puzzleIds;
    }

    /** Il primo problema della lista non ancora usato; null se sono finiti */
    String nextUnsolved() {
        // For list sessions only, since puzzleIds is null in theme sessions. Ids are returned in
        // list order, skipping any already in solvedIds.
        for (String id : puzzleIds) {
            if (!solvedIds.contains(id)) {
                return id;
            }
        }
        return null;
    }

    void markSolved(String id) {
        // Unlike recordPuzzle, this also adds the id to seenIds, which counts toward
        // getAttemptCount.
        solvedIds.add(id);
        seenIds.add(id);
    }

    /** Il tema della sessione; null per le sessioni su una lista */
    public Theme getTheme() {
        return theme;
    }

    public int getRemaining() {
        return remaining;
    }

    /** Il numero di problemi con cui la sessione e' partita */
    public int getInitialCount() {
        return initialCount;
    }

    /** Da dove vengono i problemi */
    public PuzzleOrigin getSource() {
        return source;
    }

    /** I problemi gia' usati, come insieme immutabile */
    public Set<String> getSolvedIds() {
        // Set.copyOf drops repeated ids.
        return Set.copyOf(solvedIds);
    }

    /** {@code true} se i problemi usati sono meno di quelli da giocare */
    public boolean hasRemaining() {
        // Example: with remaining 10 and 3 used puzzles, the result is true.
        return solvedIds.size() < remaining;
    }

    /** Risultati registrati piu' problemi segnati con {@link #markSolved} */
    public int getAttemptCount() {
        // Example: two recorded results and one marked id give 3.
        return results.size() + seenIds.size();
    }

    /** Numero di tentativi riusciti */
    public int countPassed() {
        return (int) results.values().stream().filter(Boolean::booleanValue).count();
    }

    /** Numero di tentativi falliti */
    public int countFailed() {
        return results.size() - countPassed();
    }

    /** {@code true} se i tentativi hanno raggiunto i problemi da giocare */
    public boolean isComplete() {
        // Example: with remaining 5 and an attempt count of 5, the session is complete.
        return getAttemptCount() >= remaining;
    }

    void recordPuzzle(Puzzle puzzle) {
        solvedIds.add(puzzle.getId());
    }

    /** Registra solo il primo risultato di ogni problema */
    void recordResult(Puzzle puzzle, boolean resolved) {
        // Example: a failure followed by a success on the same puzzle keeps false.
        results.putIfAbsent(puzzle.getId(), resolved);
    }

    /** Toglie {@code value} problemi da giocare; deve restarne almeno uno */
    public void reduceRemaining(int value) {
        // value < remaining always leaves at least one puzzle: with remaining 5, reducing by 4
        // leaves 1, and reducing by 5 is rejected.
        Validate.isTrue(value > 0 && value < remaining);
        remaining= remaining - value;
    }

    /** Aggiunge {@code value} problemi da giocare */
    public void increaseRemaining(int value) {
        Validate.isTrue(value > 0);
        remaining= remaining + value;
    }
}
