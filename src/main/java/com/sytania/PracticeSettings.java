/*
 * The practice settings of the repertoire as RepertoirePreferences keeps them: how cards are
 * drilled, the daily goal and when a card pauses. Written with the repertoire's settings; the
 * practice gives its values their meaning.
 */
package com.sytania;

/**
 * Impostazioni del ripasso del repertorio.
 */
record PracticeSettings(PracticeStyle style, int dailyGoal, PauseMode pause) {

    /** Come si ripassa: linea per linea o posizione per posizione. */
    enum PracticeStyle {
        LINES,
        POSITIONS
    }

    /** Quando una carta si ferma dopo la risposta. */
    enum PauseMode {
        ON_MISTAKE,
        ALWAYS,
        NEVER
    }

    static final PracticeSettings DEFAULT = new PracticeSettings(PracticeStyle.LINES, 20, PauseMode.ON_MISTAKE);

    /** Obiettivo accettato: da 1 a 500 carte al giorno. */
    static boolean isValidGoal(int goal) {
        return goal >= 1 && goal <= 500;
    }
}
