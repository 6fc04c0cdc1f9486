/*
 * Lets a download failure carry the games received before it. It extends IOException, so it passes
 * through code that declares only I/O errors.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;

import java.io.IOException;
import java.util.List;

/**
 * Errore di scaricamento che porta con sé le partite ricevute prima dell'errore.
 */
final class PartialGamesException extends IOException {
    /**
     * The field is transient, so the games are dropped if the exception is serialized. List.copyOf
     * makes an immutable copy at construction, so later changes to the caller's list do not reach
     * it.
     */
    private final transient List<Scoresheet> partialGames;

    PartialGamesException(Exception cause, List<Scoresheet> partialGames) {
        super(cause);
        this.partialGames = List.copyOf(partialGames);
    }

    List<Scoresheet> getPartialGames() {
        return partialGames;
    }

    /**
     * Cerca un {@link PartialGamesException} nella catena delle cause. {@code null} se non ce n’è.
     */
    static PartialGamesException findPartial(Throwable failure) {
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof PartialGamesException partial) {
                return partial;
            }
        }
        return null;
    }
}
