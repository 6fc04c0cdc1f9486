/*
 * Checked exception for synchronization failures that carries a SyncErrorKind (missing token,
 * unauthorized, rate limited, unavailable), so callers can branch on the kind; the two
 * constructors differ only in whether a cause is attached.
 */
package com.sytania;

/**
 * Errore della sincronizzazione, classificato per tipo.
 */
public final class SyncException extends Exception {

	/**
	 * Fixed serialization identifier for the exception's serialized form.
	 */
	private static final long serialVersionUID = 4283746592817364501L;

	/**
	 * Tipi di errore della sincronizzazione.
	 */
	public enum SyncErrorKind {
		/**
		 * Token mancante.
		 */
		TOKEN_MISSING,
		/**
		 * Accesso non autorizzato.
		 */
		UNAUTHORIZED,
		/**
		 * Limite di richieste superato.
		 */
		RATE_LIMITED,
		/**
		 * Servizio non disponibile.
		 */
		UNAVAILABLE
	}

	private final SyncErrorKind kind;

	public SyncException(final SyncErrorKind kind, final String message) {
		super(message);
		this.kind = kind;
	}

	public SyncException(final SyncErrorKind kind, final String message, final Throwable cause) {
		super(message, cause);
		this.kind = kind;
	}

	public SyncErrorKind getKind() {
		return kind;
	}
}
