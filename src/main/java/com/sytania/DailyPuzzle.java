/*
 * The puzzle of one day, the same for the whole day.
 */
package com.sytania;

import java.time.LocalDate;

/**
 * Problema del giorno.
 */
public record DailyPuzzle(LocalDate day, Puzzle puzzle) {
}
