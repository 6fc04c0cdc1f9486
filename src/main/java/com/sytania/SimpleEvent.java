package com.sytania;

/**
 * Evento eseguito nel dispatcher senza eccezioni dichiarate; se sono previste
 * eccezioni dichiarabili estendere direttamente {@link AbstractEvent}.
 *
 * @param <R> tipo del risultato
 */
public abstract class SimpleEvent<R> extends AbstractEvent<R, RuntimeException> {
}
