/*
 * A game closed on an expected error, sent with GAME_CLOSED_ON_ERROR: the dialog key of the
 * reason and the error.
 */
package com.sytania;

/**
 * Partita chiusa per un errore previsto.
 */
public final class ClosedGameInfo {

    private final String reason;
    private final Throwable cause;

    public ClosedGameInfo(String reason, Throwable cause) {
        this.reason = reason;
        this.cause = cause;
    }

    /** La chiave del dialogo che spiega la chiusura. */
    public String getReason() {
        return reason;
    }

    public Throwable getCause() {
        return cause;
    }
}
