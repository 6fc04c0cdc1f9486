/*
 * Checked exception that carries a FailureReason, so callers can react to the kind of failure,
 * such as memory or file size, apart from the message text.
 */
package com.sytania;

/**
 * Errore della creazione del libro delle aperture.
 */
public final class BookBuildException extends Exception {

	private static final long serialVersionUID = -2604338107154421860L;

	/**
	 * Natura del problema di creazione del libro.
	 */
	public enum FailureReason {
		/** Avvio del processo di creazione non riuscito. */
		CANNOT_START,
		/** Memoria esaurita nel processo di creazione. */
		OUT_OF_MEMORY,
		/** Il PGN supera il limite di 2GB. */
		TOO_BIG,
		/** Lettura o scrittura dei file non riuscita. */
		READ_FAILED,
		/** Altri errori. */
		FAILED
	}

	/**
	 * Chosen by OpeningBookBuilder from the worker's exit code, or from a failed start or a failed
	 * final move of the file.
	 */
	private final FailureReason reason;

	public BookBuildException(final FailureReason reason, final String message, final Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}

	public FailureReason getReason() {
		return reason;
	}
}
