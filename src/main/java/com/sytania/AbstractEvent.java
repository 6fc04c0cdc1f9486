/*
 * Base for dispatcher actions that gives each event a readable name for the dispatch logs. The
 * constructor derives the name from the runtime class, and toString appends whatever getParameters
 * returns.
 */
package com.sytania;

import it.ghero.commons.ArrayLib;
import it.ghero.commons.StringLib;

/**
 * Impiegata dal {@link EventDispatcher} per eseguire operazioni nello stato del modello tramite {@link EventAction#execute()}.
 * Il tipico comportamento della sotto classe prevede di recuperare i {@link ModelObject} in contesto tramite {@link Inject}.
 *
 * @param <R> tipo del risultato
 * @param <E> tipo dell'eccezione lanciabile
 */
public abstract class AbstractEvent<R, E extends Exception> implements EventAction<R, E> {

	/**
	 * Nome leggibile dell'evento: il nome semplice della sottoclasse con l'iniziale minuscola.
	 * Usato da {@link #toString()}, e quindi dai log di dispatch dell'evento.
	 */
	private final String displayName;

	protected AbstractEvent() {
		// Example: com.sytania.LoadEvent becomes "loadEvent"; a nested class such as
		// Outer$Inner becomes "outer$Inner", since getName separates nested names with "$" rather
		// than ".".
		String localizedEventName = StringLib.substringAfterLast(getClass().getName(), ".");
		localizedEventName = StringLib.uncapitalize(localizedEventName);
		this.displayName = localizedEventName;
	}

	/**
	 * Nome dell'evento per i log di dispatch, seguito dai parametri forniti.
	 * <p>Si affida a {@link #getParameters()}, cosi' l'override nelle sotto classi
	 * non richiede una riscrittura del metodo.</p>
	 *
	 * @return il nome dell'evento con i parametri forniti
	 */
	@Override
	public final String toString() {
		String[] params = getParameters();
		if (params == null) {
			return this.displayName;
		}
		// A null from getParameters gives the bare name, while any array, even an empty one, goes
		// through ArrayLib.toString with parentheses, commas and "null" for missing elements.
		return this.displayName + ArrayLib.toString(params, "(", ")", ",", null, "null");
	}

	/**
	 * Parametri forniti all'evento, per i log di dispatch.
	 * <p>Di default nessun parametro.</p>
	 *
	 * @return i parametri, oppure {@code null} se nessuno
	 */
	protected String[] getParameters() {
		// toString is final, so subclasses change their log text only by overriding this method.
		return null;
	}
}
