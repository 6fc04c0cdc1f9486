/*
 * A filter on the exercises of the catalog by category (the Event tag), family (CTFamily) and
 * level; a null field or level 0 takes every value. Stored filters put newly added catalog
 * exercises into training.
 */
package com.sytania;

import java.util.Objects;

/**
 * Filtro sugli esercizi: categoria, famiglia e livello (null o 0 = tutti).
 */
public record ExerciseFilter(String category, String family, int level) {

    public boolean matches(Exercise exercise) {
        return (category == null || category.equals(exercise.getSite()))
                && (family == null || family.equals(exercise.getAnnotator()))
                && (level == 0 || level == exercise.getIndex());
    }

    @Override
    public String toString() {
        return Objects.toString(category, "*") + "/" + Objects.toString(family, "*") + "/" + level;
    }
}
