/*
 * The side a repertoire is built for. Created for the game machinery (issue 12), which needs
 * OpeningVariant to compile; the repertoire issues give it the rest.
 */
package com.sytania;

/**
 * Lato del repertorio.
 */
public enum Side {
    WHITE, BLACK;

    /** Tutti i lati, nell'ordine. */
    public static final Side[] ALL = values();
}
