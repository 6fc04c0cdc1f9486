package com.sytania;

/**
 * Azione eseguita dal dispatcher centrale {@link EventDispatcher} sotto lock.
 * L'injection {@code @Inject} e' disponibile.
 *
 * @param <R> tipo del risultato
 * @param <E> tipo dell'eccezione lanciabile
 */
public interface EventAction<R, E extends Exception> {

	/**
	 * Esegue l'azione modificando lo stato dei modelli.
	 *
	 * @return il risultato dell'operazione
	 * @throws E l'eccezione lanciata in caso di errore
	 */
	R execute() throws E;

}
