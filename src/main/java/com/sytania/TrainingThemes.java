/*
 * The theme a tactics run of the Today page trains: the weakest of the calendar, or every theme
 * (null) when none has enough attempts yet.
 */
package com.sytania;

/**
 * Tema di tattica da allenare oggi.
 */
public final class TrainingThemes {

    private TrainingThemes() {
    }

    public static Theme themeFrom(StatisticsSnapshot snapshot) {
        String weakest = snapshot.calendar().weakestName();
        return weakest == null ? null : Theme.valueOf(weakest);
    }
}
