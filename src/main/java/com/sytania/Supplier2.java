/*
 * Single-method interface that returns a value of type R from no arguments.
 */
package com.sytania;

/**
 * Fornisce un risultato.
 */
public interface Supplier2<R> {
	R get();
}
