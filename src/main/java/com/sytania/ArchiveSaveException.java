/*
 * A checked exception for failed saves that keeps a SaveFailureReason next to its message and
 * cause.
 */
package com.sytania;

import java.io.Serial;

/**
 * Errore di salvataggio, con il suo motivo ({@link SaveFailureReason}).
 */
public final class ArchiveSaveException extends Exception {

    @Serial
    private static final long serialVersionUID = -3381512402174386650L;

    /** Frammento della chiave dell'archivio cifrato (cfr. {@link EncryptedArchive}). */
    static final byte[] maskBytes = new byte[32];

    public enum SaveFailureReason {
        SAVE_FAILED,
        SAVE_REFUSED
    }

    private final SaveFailureReason reason;

    /**
     * reason is stored as given, so getReason returns null if null was passed.
     */
    public ArchiveSaveException(SaveFailureReason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public SaveFailureReason getReason() {
        return reason;
    }
}
