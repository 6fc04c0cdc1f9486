/*
 * A capture of the screen after the start. MainApp queues capture once the main window shows, but
 * nothing reads a capture (not the log export, not a dialog), so it has nothing to take.
 */
package com.sytania;

/**
 * Cattura dello schermo dopo l'avvio.
 */
public final class ScreenCapture {

    private ScreenCapture() {
    }

    /** Nessuno legge la cattura. */
    public static void capture() {
    }
}
