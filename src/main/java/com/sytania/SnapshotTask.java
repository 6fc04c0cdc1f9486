/*
 * Returns the current snapshot of all exercises as the query's answer.
 */
package com.sytania;

/** Restituisce la vista di tutti gli esercizi. */
public final class SnapshotTask extends DescribedObject<ExerciseSnapshot> {

    @Inject
    private ExerciseLibrary exercises;

    public ExerciseSnapshot buildSnapshot() {
        return exercises.buildSnapshot();
    }

    @Override
    public ExerciseSnapshot get() {
        return buildSnapshot();
    }

}
