/*
 * Command that deletes user exercises through ExerciseLibrary.deleteExercises. execute runs it and
 * lets ArchiveSaveException through.
 */
package com.sytania;

import java.util.List;

/** Cancella esercizi dell'utente. */
public final class DeleteExercisesTask extends ErrorAwareEvent<Void, ArchiveSaveException> {
    
    @Inject
    private ExerciseLibrary exercises;
    private final List<String> exerciseIds;

    public DeleteExercisesTask(List<String> exerciseIds) {
        this.exerciseIds = List.copyOf(exerciseIds);
    }

    public Void run() throws ArchiveSaveException {
        exercises.deleteExercises(exerciseIds);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // Ids joined by commas, unlike the training tasks, which report only a count.
        return new String[]{ String.join(",", exerciseIds) };
    }

    @Override
    public Void execute() throws ArchiveSaveException {
        return run();
    }

}
