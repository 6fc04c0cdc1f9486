package com.sytania;

/**
 * Evento eseguito nel dispatcher che puo' lanciare eccezioni del tipo dichiarato.
 *
 * @param <R> tipo del risultato
 * @param <E> tipo dell'eccezione lanciabile
 */
public abstract class ErrorAwareEvent<R, E extends Exception> extends AbstractEvent<R, E> {
}
