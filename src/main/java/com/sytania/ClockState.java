/*
 * The clock of the game screen as the clock view shows it, published by the Connector at each
 * change of GameClock: the times, the running colour (null when stopped) and the low-time
 * threshold.
 */
package com.sytania;

import it.chesslab.chessboard.ChessClock;

/**
 * Orologio della partita in corso, per la vista degli orologi.
 */
public final class ClockState extends ModelObject {

    private ChessClock clock;
    private Integer activeColor;
    private long lowTimeThreshold;

    synchronized void update(ChessClock clock, Integer activeColor, long lowTimeThreshold) {
        this.clock = clock;
        this.activeColor = activeColor;
        this.lowTimeThreshold = lowTimeThreshold;
        // Published at once: the clock changes on its own thread, outside the commands.
        markAllChanged();
        firePendingChanges();
    }

    /** Null senza orologio. */
    public synchronized ChessClock getClock() {
        return clock;
    }

    /** Il colore che sta pensando, null a orologio fermo. */
    public synchronized Integer getActiveColor() {
        return activeColor;
    }

    public synchronized long getLowTimeThreshold() {
        return lowTimeThreshold;
    }
}
