/*
 * Checked exception raised by database creation that pairs a message and an optional cause with an
 * ErrorKind, so callers can tell a failed start, lack of memory, read or write errors, no games
 * and other failures apart. DatabaseCreator picks the kind from the step that failed or from the
 * child's exit code.
 */
package com.sytania;

import java.io.Serial;

/** Errore della creazione di un database. */
public final class DatabaseBuildException extends Exception {

    /** Serial version ID. */
    @Serial
    private static final long serialVersionUID = 6105226148338472561L;

    /** Esito della creazione. */
    public enum ErrorKind {
        /** Avvio della creazione non riuscito. */
        CANNOT_START,
        /** Memoria insufficiente. */
        OUT_OF_MEMORY,
        /** Lettura o scrittura dei file non riuscita. */
        READ_FAILED,
        /** Nessuna partita da salvare. */
        NO_GAMES,
        /** Creazione terminata con errore. */
        FAILED;
    }

    /** Tipo di errore. */
    private final ErrorKind kind;

    /** Crea un errore di creazione.
     *
     * @param kind Tipo di errore
     * @param message Descrizione dell'errore
     * @param cause Causa dell'errore, oppure {@code null} */
    public DatabaseBuildException(ErrorKind kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }

    /** @return il tipo di errore */
    public ErrorKind getKind() {
        return kind;
    }
}
