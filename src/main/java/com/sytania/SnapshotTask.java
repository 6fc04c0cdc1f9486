/*
 * Returns the current snapshot of all exercises as the task's described arguments.
 */
package com.sytania;

/** Restituisce la vista di tutti gli esercizi. */
public final class SnapshotTask extends DescribedObject {

    @Inject
    private ExerciseLibrary exercises;

    public ExerciseSnapshot buildSnapshot() {
        return exercises.buildSnapshot();
    }

    @Override
    public Object describeArgs() {
        return buildSnapshot();
    }

}
