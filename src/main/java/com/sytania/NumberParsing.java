/*
 * Parses settings text into numbers with a fallback.
 */
package com.sytania;

/** Lettura di numeri dalle impostazioni. */
public final class NumberParsing {

    private NumberParsing() {
    }

    /**
     * @return the integer of the text kept within min and max, fallback if the text is no integer
     */
    public static int parseClampedInt(String text, int fallback, int min, int max) {
        try {
            return Math.clamp(Integer.parseInt(text), min, max);
        } catch (NumberFormatException exc) {
            return fallback;
        }
    }
}
