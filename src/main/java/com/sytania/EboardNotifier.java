/*
 * Told by the mode rail's e-board indicator when the board's state changes (connected, lost, in
 * step with the screen or not). Nothing in the code listens to that change beyond the indicator
 * itself, which shows it, so there is nobody to tell.
 */
package com.sytania;

/**
 * Avviso dei cambi di stato della scacchiera elettronica.
 */
final class EboardNotifier {

    private EboardNotifier() {
    }

    /** Lo stato della scacchiera è cambiato: nessuno oltre all'indicatore lo ascolta. */
    static void onStateChanged() {
    }
}
