/*
 * What the interface may offer right now, read from the active mode of ModeManager: no mode is
 * active before the start has finished or after the last mode has closed.
 */
package com.sytania;

/**
 * Stato dell'applicazione per abilitare i comandi.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    /** Una modalita' e' attiva: l'interfaccia accetta comandi. */
    public static boolean isInteractive() {
        return ModeManager.getActiveMode() != null;
    }

    /** La modalita' attiva mette a disposizione la scacchiera. Non chiede nulla all'utente: isAvailable
     *  delle modalita' puo' chiedere di lasciare la partita o il ripasso, e qui non si legge. */
    public static boolean isBoardUsable() {
        return ModeManager.getActiveMode() != null;
    }

    /** La modalita' attiva e' quella di gioco. */
    public static boolean isGameMode() {
        BaseComponent mode = ModeManager.getActiveMode();
        return mode != null && "GAME".equals(mode.getName());
    }
}
