/*
 * Holds the displayed game clock as observable model state. `start` records both remaining times,
 * a baseline timestamp and the side to run, then calls `tick`. Each later `tick(now)` rebuilds a
 * fresh ChessClock from those values and fires change notifications. `clear` stops the clock
 * and clears it. Every member is synchronized so that ticks and readers see one consistent
 * snapshot.
 */
package com.sytania;

import it.chesslab.chessboard.ChessClock;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ClockState2 extends ModelObject {

    private long whiteRemainingMillis;

    private long blackRemainingMillis;

    /**
     * Set only by `start`; `tick` never advances it. Each tick therefore subtracts the whole time
     * since start. After start(60000, …, 1000, 0), tick(4000) shows 57000 and tick(5000) shows
     * 56000.
     */
    private long lastTickMillis;

    /**
     * 0 runs white's time, 1 runs black's, and null means stopped with no time subtracted.
     */
    private Integer activeSide;

    private ChessClock clock;

    private Integer activeColor;

    /**
     * Sets the remaining times and the side whose clock runs, then refreshes the clock.
     */
    synchronized void start(long whiteMillis, long blackMillis, long nowMillis, Integer activeSide) {
        this.whiteRemainingMillis = whiteMillis;
        this.blackRemainingMillis = blackMillis;
        this.lastTickMillis = nowMillis;
        this.activeSide = activeSide;
        tick(nowMillis);
    }

    /**
     * Stops the clock and clears the shown time.
     */
    synchronized void clear() {
        // Clears the side, clock and colour together, so `getRemainingTime` returns 0 afterwards.
        activeSide = null;
        clock = null;
        activeColor = null;
        markAllChanged();
        firePendingChanges();
    }

    public synchronized void tick(long nowMillis) {
        long elapsed = activeSide == null ? 0 : Math.max(0, nowMillis - lastTickMillis);
        // Only the active side loses time, and the result is clamped so it never goes below zero.
        long white = Math.max(0, whiteRemainingMillis - (Integer.valueOf(0).equals(activeSide) ? elapsed : 0));
        long black = Math.max(0, blackRemainingMillis - (Integer.valueOf(1).equals(activeSide) ? elapsed : 0));
        ChessClock c = new ChessClock();
        // Both sides are zeroed first and then raised by the remaining millis, capped at
        // Integer.MAX_VALUE so the int cast cannot wrap.
        c.setClock(0, new int[] { 0, 0, 0 });
        c.setClock(1, new int[] { 0, 0, 0 });
        c.incTime(0, (int) Math.min(Integer.MAX_VALUE, white));
        c.incTime(1, (int) Math.min(Integer.MAX_VALUE, black));
        clock = c;
        activeColor = activeSide;
        markAllChanged();
        firePendingChanges();
    }

    /**
     * @return whether a clock is running.
     */
    public synchronized boolean isRunning() {
        return activeSide != null;
    }

    public synchronized ChessClock getClock() {
        return clock;
    }

    public synchronized Integer getActiveColor() {
        return activeColor;
    }

    public synchronized long getRemainingTime(int color) {
        // Returns 0 when no clock has been built yet or after `clear`.
        return clock == null ? 0 : clock.getTime(color);
    }

    @Override
    protected String describeChange() {
        Map<String,Object> payload = new LinkedHashMap<String,Object>();
        payload.put("clock", clock == null ? "" : clock.toString());
        payload.put("activeColor", activeColor == null ? "" : JsonWriter.colorName(activeColor));
        return JsonWriter.formatTable(payload);
    }
}
