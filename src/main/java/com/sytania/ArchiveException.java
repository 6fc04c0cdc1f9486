/*
 * Checked exception for archive failures that carries an ArchiveError kind alongside the message
 * and the cause, so callers can branch on getKind instead of reading the message.
 */
package com.sytania;

/**
 * Errore dell'archivio delle partite, con il motivo del fallimento.
 */
public final class ArchiveException extends Exception {

    private static final long serialVersionUID= -2165705218463092512L;

    public enum ArchiveError {
        ARCHIVE_UNAVAILABLE,
        SAVE_FAILED,
        SAVE_REFUSED
    }

    /**
     * Stored exactly as given; the constructor does not check it.
     */
    private final ArchiveError kind;

    public ArchiveException(ArchiveError kind, String message, Throwable cause) {
        super(message, cause);
        this.kind= kind;
    }

    public ArchiveError getKind() {
        return kind;
    }
}
