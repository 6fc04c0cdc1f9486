/*
 * The exercises of a training session in playing order, with how many of them are overdue
 * reviews and how many are new.
 */
package com.sytania;

import java.util.List;

/**
 * Esercizi di una sessione: prima i ripassi scaduti, poi i nuovi.
 */
public final class SessionSelection {

    private final List<Exercise> exercises;
    private final int overdueCount;
    private final int newCount;

    public SessionSelection(List<Exercise> exercises, int overdueCount, int newCount) {
        this.exercises = List.copyOf(exercises);
        this.overdueCount = overdueCount;
        this.newCount = newCount;
    }

    public List<Exercise> getExercises() {
        return exercises;
    }

    public int getOverdueCount() {
        return overdueCount;
    }

    public int getNewCount() {
        return newCount;
    }
}
