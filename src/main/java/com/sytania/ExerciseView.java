/*
 * One row of the exercises page: the exercise, its training state (null when it never entered
 * training), whether the catalog added it recently and whether it is among today's new exercises.
 */
package com.sytania;

/**
 * Un esercizio con il suo stato di allenamento, per la pagina degli esercizi.
 */
public record ExerciseView(Exercise exercise, KeyPartA state, boolean recent, boolean todayNew) {

    public boolean isActive() {
        return state != null && state.isActive();
    }

    /** Stato del ripasso; un esercizio senza stato è nuovo. */
    public ReviewStatus getStatus() {
        return state != null ? state.getStatus() : ReviewStatus.NEW;
    }
}
