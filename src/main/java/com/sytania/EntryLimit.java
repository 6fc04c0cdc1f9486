/*
 * Fixes the LongLimit bound at one million by overriding limit().
 */
package com.sytania;

/**
 * Un {@link LongLimit} fissato a {@value #LIMIT}.
 */
public final class EntryLimit extends LongLimit {

    private static final long LIMIT = 1_000_000L;

    @Override
    protected long limit() {
        return LIMIT;
    }
}
