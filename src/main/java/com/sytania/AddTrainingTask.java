/*
 * Command that puts exercises into training through ExerciseLibrary.addTraining, with an optional
 * filter. A failed save surfaces from execute as ArchiveSaveException.
 */
package com.sytania;

import java.util.List;

/**
 * Mette esercizi in allenamento, con un filtro facoltativo.
 */
public final class AddTrainingTask extends ErrorAwareEvent<Void, ArchiveSaveException> {
    
    @Inject
    private ExerciseLibrary exercises;
    
    private final List<String> exerciseIds;
    
    private final ExerciseFilter filter;

    public AddTrainingTask(List<String> exerciseIds, ExerciseFilter filter) {
        // An immutable copy, so later changes to the caller's list do not alter the task.
        // List.copyOf rejects null elements.
        this.exerciseIds = List.copyOf(exerciseIds);
        this.filter = filter;
    }

    public Void run() throws ArchiveSaveException {
        exercises.addTraining(exerciseIds, filter);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // The filter appears as the text null when there is none.
        return new String[]{ String.valueOf(exerciseIds.size()), String.valueOf(filter) };
    }

    @Override
    public Void execute() throws ArchiveSaveException {
        return run();
    }

}
