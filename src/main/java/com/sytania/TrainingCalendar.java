/*
 * The tactics training by day, as the Today page shows it: the summary of the attempts up to a
 * moment with the score of each theme, and the attempts of one day against the puzzles planned.
 */
package com.sytania;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Calendario dell'allenamento di tattica.
 */
public interface TrainingCalendar {

    /** I problemi tentati in un giorno e quelli previsti. */
    record Day(int done, int planned) {
    }

    CalendarSummary summaryAt(LocalDateTime time);

    Day day(LocalDate day);
}
