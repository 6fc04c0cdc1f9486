/*
 * Pure arithmetic helpers that turn an input number into a display value clamped between fixed
 * bounds.
 */
package com.sytania;

/**
 * Calcoli numerici puri, senza riferimenti all'interfaccia.
 */
public final class Geometry {

    private static final double BASE_RATIO = 0.05;
    private static final int MIN_COUNT = 12;
    private static final double FLOOR_RATIO = 0.55;
    private static final double MIN_SECONDS = 9d;
    private static final double MAX_SECONDS = 12d;

    private Geometry() { }

    /**
     * Circa il 5% del primo valore, limitato tra 12 e il secondo; se il secondo non supera 12
     * lo restituisce così com'è.
     */
    public static int computeDisplayedCount(int totalPossibleMoves, int minTotal) {
        // Math.clamp throws when its lower bound exceeds the upper one, so totals up to 12 are
        // returned before clamping. For example, 400 moves with a total of 30 give 20, and 100
        // moves give 5, which is raised to 12.
        if (minTotal <= MIN_COUNT) return minTotal;
        return Math.clamp(
            Math.round(totalPossibleMoves * BASE_RATIO),
            MIN_COUNT, minTotal
        );
    }

    /**
     * Il 55% del valore dato, arrotondato per difetto e limitato tra MIN_SECONDS e MAX_SECONDS.
     */
    public static double computeDelaySeconds(int buttonsSeconds) {
        // With 20, floor(11.0) gives 11; with 10, the result 5 is raised to 9; with 30, the result
        // 16 is cut to 12.
        return Math.clamp(
            Math.floor(buttonsSeconds * FLOOR_RATIO),
            MIN_SECONDS, MAX_SECONDS
        );
    }

}
