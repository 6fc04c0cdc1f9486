/*
 * A line of moves as a panel shows it, one clickable label a move.
 */
package com.sytania;

/**
 * Linea di mosse di un pannello.
 */
public final class MoveLine {

    private MoveLine() {
    }

    /** Una mossa: testo, indice, se e' quella selezionata, se e' attenuata nel repertorio. */
    public record Move2(String label, int index, boolean isSelected, boolean isRepertoireMuted) {
    }
}
