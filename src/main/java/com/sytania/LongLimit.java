/*
 * Base of the beans whose engine work is bounded by one long value. Each subclass gives the value
 * under the name it reads it by (limit, move time or timeout); by default the three are the same.
 * EngineManager calls reset after the engines change.
 */
package com.sytania;

/** Limite (long) di un lavoro del motore. */
public abstract class LongLimit {

    protected long limit() {
        return Long.MAX_VALUE;
    }

    protected long getMoveTimeMillis() {
        return limit();
    }

    protected long getTimeoutMillis() {
        return getMoveTimeMillis();
    }

    /**
     * Drops what was computed with the previous engines; nothing is kept here.
     */
    public void reset() {
    }
}
