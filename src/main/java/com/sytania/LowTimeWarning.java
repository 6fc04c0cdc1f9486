/*
 * When the low-time warning of a game clock sounds: a tenth of the start time, at least ten
 * seconds and at most one minute.
 */
package com.sytania;

/**
 * Soglia dell'avviso di tempo in esaurimento.
 */
public final class LowTimeWarning {

    private LowTimeWarning() {
    }

    /**
     * @param startMillis il tempo iniziale del lato
     * @return la soglia in millisecondi
     */
    public static long thresholdFor(long startMillis) {
        return Math.min(60_000L, Math.max(10_000L, startMillis / 10));
    }
}
