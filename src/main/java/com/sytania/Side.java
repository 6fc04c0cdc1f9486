/*
 * The side a repertoire is built for.
 */
package com.sytania;

/**
 * Lato del repertorio.
 */
public enum Side {
    WHITE, BLACK;

    /** Tutti i lati, nell'ordine. */
    public static final Side[] ALL = values();

    /** Il lato del colore: 0 bianco, 1 nero. */
    public static Side fromIndex(int color) {
        return ALL[color];
    }

    public String getName() {
        return name();
    }

    /** Il nome in minuscolo ("white", "black"), usato per file e chiavi. */
    public String label() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Il colore del lato: 0 bianco, 1 nero. */
    public int getColor() {
        return ordinal();
    }
}
