/*
 * A checked exception for failed saves that carries a SaveReason alongside the message and cause,
 * so callers can tell failures apart through getReason.
 */
package com.sytania;

/**
 * Errore di salvataggio, con il motivo in {@link #getReason()}.
 */
public final class RepertoireSaveException extends Exception {

    private static final long serialVersionUID = 4127730569216815307L;

    public enum SaveReason {

        SAVE_FAILED,
        SAVE_REFUSED,
        REPERTOIRE_SAVE_FAILED
    }

    private final SaveReason reason;

    public RepertoireSaveException(SaveReason reason, final String message, final Throwable cause) {
        super(message, cause);
        // The reason is stored exactly as given and returned unchanged by getReason.
        this.reason = reason;
    }

    public SaveReason getReason() {
        return reason;
    }

}
