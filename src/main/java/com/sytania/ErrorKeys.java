/*
 * Holds the property name under which UncaughtHandler publishes unexpected errors through
 * EventDispatcher.notifyProperty.
 */
package com.sytania;

/**
 * Chiavi dei messaggi d'errore condivise tra le classi che le inviano e quelle che le ricevono.
 */
public final class ErrorKeys {

	/**
	 * Notifica di errore imprevisto non gestito. Il payload e' un {@code List<Throwable>}.
	 */
	public static final String UNEXPECTED_ERROR_KEY = "UNEXPECTED_ERROR";

	private ErrorKeys() {
	}

}
