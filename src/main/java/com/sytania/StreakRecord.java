/*
 * The repertoire's day streak as RepertoirePreferences keeps it: the current run of days, the
 * longest one and the last day counted.
 */
package com.sytania;

import java.time.LocalDate;

/**
 * Serie di giorni di ripasso del repertorio.
 */
record StreakRecord(int current, int longest, LocalDate lastDate) {

    static final StreakRecord EMPTY = new StreakRecord(0, 0, null);
}
