/*
 * Maps three mode flags to a mode index with a fixed priority.
 */
package com.sytania;

/**
 * Calcola l'indice della modalità: la prima condizione vera vince, altrimenti 1.
 */
public final class ModeIndex {

    private ModeIndex() { }

    public static int selectMode(boolean eboardOn, boolean swappedOn, boolean attackerOn) {
        // The order sets priority: with all three flags true the result is 3, and with only
        // swappedOn and attackerOn true it is 0.
        if (eboardOn) return 3;
        if (swappedOn) return 0;
        if (attackerOn) return 2;
        return 1;
    }

}
