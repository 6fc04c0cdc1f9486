package com.sytania;

/**
 * Interfaccia marcatore.
 */
interface ExerciseMarker {
}
