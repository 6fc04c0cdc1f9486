/*
 * Everything the exercises page shows: the catalog and the user's own exercises with their
 * training state, the stored training filters and the category of exercises that have none.
 */
package com.sytania;

import java.util.List;

/**
 * Vista di tutti gli esercizi.
 */
public record ExerciseSnapshot(List<ExerciseView> catalog, List<ExerciseView> mine,
                               List<ExerciseFilter> filters, String defaultCategory) {
}
