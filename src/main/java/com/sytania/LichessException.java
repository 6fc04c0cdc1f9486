/*
 * Checked exception carrying an ErrorKind, so callers can branch on the cause (missing token,
 * rejected token, missing scope, rate limit, network, server) instead of the message.
 * LichessClient chooses the kind from HTTP status codes and parse failures.
 */
package com.sytania;

/**
 * Errori del client lichess, classificati per tipo.
 */
public final class LichessException extends Exception {
	
	public enum ErrorKind {
		/** Nessun token configurato. */
		NO_TOKEN,
		/** Token sconosciuto o revocato. */
		TOKEN_INVALID,
		/** Permesso mancante per il token. */
		MISSING_SCOPE,
		/** Richiesta non consentita. */
		NOT_ALLOWED,
		/** Limite di richieste superato. */
		RATE_LIMITED,
		/** Errore di rete. */
		NETWORK,
		/** Risposta del server non prevista o non interpretabile. */
		SERVER
	}

	private final ErrorKind kind;
	
	public LichessException(final ErrorKind kind, final String message, final Throwable cause) {
		super(message, cause);
		this.kind = kind;
	}
	
	public ErrorKind getKind() {
		return kind;
	}
}
