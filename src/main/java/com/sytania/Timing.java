/*
 * Holds shared timing constants, a connection-state enum with message keys, and two clock helpers:
 * one pads a loop step out to SLEEP_STEP_MILLIS, and one maps the time to per-square highlight
 * weights.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;

public final class Timing {

    public enum ConnectionState {
        SEARCHING, CONNECTED, ERROR, DISCONNECTED;

        public boolean canClose() {
            return this != SEARCHING;
        }

        public boolean isError() {
            return this == ERROR;
        }

        public boolean isFinal() {
            return this == CONNECTED || this == DISCONNECTED;
        }

        /**
         * SEARCHING has no key and yields null.
         */
        public String getMessageKey() {
            switch (this) {
                case CONNECTED:
                    return "EBOARD_CONNECTION_SUCCESS";
                case ERROR:
                    return "EBOARD_CONNECTION_ERROR";
                case DISCONNECTED:
                    return "EBOARD_CONNECTION_DISCONNECTED";
                default:
                    return null;
            }
        }
    }

    public static final int WAIT_MILLIS = 500;
    public static final int DEFAULT_DELAY_MILLIS = 100;
    public static final long SLEEP_STEP_MILLIS = 1500L;
    public static final int BLINK_PERIOD_MILLIS = 3000;
    private static final double PHASE_END = 17.0;
    private static final double PHASE_OFFSET = -3.0;
    private static final double WEIGHT_WIDTH = 2.5;

    private Timing() {
    }

    // Sleeps for whatever is left of SLEEP_STEP_MILLIS since the given start time.
    public static void sleepRemainder(long t) {
        // Example: 400 ms after t, delta is 1100 and that much is slept; at 1500 ms or later
        // nothing is slept.
        long delta = SLEEP_STEP_MILLIS - (System.currentTimeMillis() - t);
        if (delta > 0L) {
            ConcurrencyUtil.sleepUnlessShutdown(delta);
        }
    }

    // A band of highlighted squares sweeps back and forth across the diagonals.
    public static double[] computeHighlightWeights(long now) {
        long phase = now % (long) BLINK_PERIOD_MILLIS;
        // 1500 is half the period, so fraction climbs from 0 to 1 and back once each period; now =
        // 750 and now = 2250 both give 0.5.
        double fraction = phase < 1500L
                ? (double) phase / 1500.0
                : (double) (BLINK_PERIOD_MILLIS - phase) / 1500.0;
        // center spans -3 to 17; fraction 0.5 gives -3 + 20 * 0.5 = 7.
        double center = PHASE_OFFSET + (PHASE_END - PHASE_OFFSET) * fraction;
        double[] weights = new double[64];
        for (int s = 0; s < weights.length; s++) {
            double distance = Math.abs(Chess.getColumn(s) + Chess.getRow(s) - center);
            // Weight drops linearly to zero at a distance of WEIGHT_WIDTH; with center 7, a
            // column-plus-row of 7 gives 1.0 and one of 5 gives 1 - 2/2.5 = 0.2.
            weights[s] = Math.max(0.0, 1.0 - distance / WEIGHT_WIDTH);
        }
        return weights;
    }
}
