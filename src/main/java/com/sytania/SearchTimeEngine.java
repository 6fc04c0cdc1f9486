/*
 * Supplies LongLimit with a fixed move time of 1,500,000 milliseconds.
 */
package com.sytania;

/**
 * Variante con limite fisso di 1.500.000.
 */
public final class SearchTimeEngine extends LongLimit {

    private static final long MOVE_TIME_MILLIS = 1500000L;

    @Override
    protected long getMoveTimeMillis() {
        return MOVE_TIME_MILLIS;
    }

}
