/*
 * Builds clock display tokens from a ChessClock and decides blinking and highlighting for a side.
 */
package com.sytania;

import it.chesslab.chessboard.ChessClock;
import it.ghero.commons.StringLib;

/**
 * Stringhe pure degli orologi partita: token del tempo residuo e alternanza del lampeggio.
 */
public final class ClockTexts {

    private static final long HALF_SECOND_MILLIS = 500L;
    private static final int LOW_TIME_SECONDS = 20;

    private ClockTexts() { }

    /**
     * Token del tempo residuo del lato. Se il primo campo dell'orologio è zero e il secondo è
     * sotto 20 usa il formato 2 con ":" come ultimo token; altrimenti il formato 1 con ".".
     */
    public static String[] getClockTokens(ChessClock clock, int side) {
        int[] hms = clock.getClock(side);
        if (hms[0] == 0 && hms[1] < LOW_TIME_SECONDS) {
            // The separator placed before the appended ":" or "." makes the split return that mark
            // as the final token, after the clock fields.
            return StringLib.getTokens(clock.getClockString(side, 2, "|") + "|:", "|");
        }
        return StringLib.getTokens(clock.getClockString(side, 1, "|") + "|.", "|");
    }

    /**
     * Alternanza on/off del lampeggio, a passi di mezzo secondo del tempo del lato;
     * sempre vero se il lato è null.
     */
    public static boolean isClockBlinkOn(ChessClock clock, Integer side) {
        // Dividing by 500 counts half seconds, so the state flips every half second: 1250 ms gives
        // 2 (off) and 1700 ms gives 3 (on).
        return side == null || clock.getTime(side) / HALF_SECOND_MILLIS % 2 != 0;
    }

    /**
     * Vero se il lato indicato coincide con quello dato e il tempo è inferiore alla scadenza.
     */
    public static boolean isSideHighlighted(Integer orientation, int side, long time, long timeout) {
        // The null check runs first because comparing orientation with an int unboxes it, which
        // would throw on null.
        return orientation != null && orientation == side && time < timeout;
    }

}
