/*
 * What IntTask and LongTask hand their value to: the practice, which shows the move of the revealed
 * card with that index.
 */
package com.sytania;

/**
 * Destinatario del valore di IntTask e LongTask.
 */
public interface TaskTarget {

    void apply(long value);
}
