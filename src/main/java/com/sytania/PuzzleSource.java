/*
 * The puzzles a tactics run picks from, by id or by theme, with the ids queued for a retry, the
 * daily puzzle and the recording of each attempt. PuzzleCatalog is the store behind it.
 */
package com.sytania;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Set;

/**
 * Problemi di tattica disponibili per l'allenamento.
 */
public interface PuzzleSource {

    /** Il rating di tattica, i problemi tentati e quelli da rifare. */
    record Summary(int rating, int attempts, int retryCount) {
    }

    /** I tentativi di un problema e quanti sono riusciti. */
    record Record(String id, int attempts, int solved) {
    }

    /** Da dove vengono i problemi */
    PuzzleOrigin getOrigin();

    Puzzle findPuzzle(String id);

    /** Il file della partita da cui viene il problema (un'occasione mancata), null per gli altri. */
    File getGameFile(String id);

    /** Un problema del tema non ancora tentato e fuori da {@code excluded}, null se non ce ne sono. */
    Puzzle pickPuzzle(Theme theme, Set<String> excluded);

    PuzzleSelection.Source sourceOf(String id);

    boolean isQueuedForRetry(String id);

    Summary getSummary();

    Record getRecord(String id);

    /** Il problema del giorno, null senza problemi. */
    DailyPuzzle getDailyPuzzle(LocalDateTime now);

    /** Registra il tentativo: rating, problemi da rifare, calendario.
     *  @throws ArchiveException se non si salva */
    void recordAttempt(Puzzle puzzle, boolean solved, int seconds, LocalDateTime time) throws ArchiveException;
}
