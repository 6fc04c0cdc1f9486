/*
 * Command that takes exercises out of training through ExerciseLibrary.removeTraining. It also
 * drops stored filters covered by the given one.
 */
package com.sytania;

import java.util.List;

/** Toglie esercizi dall'allenamento, insieme ai filtri coperti dal filtro dato. */
public final class RemoveTrainingTask extends ErrorAwareEvent<Void, ArchiveSaveException> {
    
    @Inject
    private ExerciseLibrary exercises;
    
    private final List<String> exerciseIds;
    
    private final ExerciseFilter filter;

    public RemoveTrainingTask(List<String> exerciseIds, ExerciseFilter filter) {
        // Copied, so the caller's list cannot change the task afterwards.
        this.exerciseIds = List.copyOf(exerciseIds);
        this.filter = filter;
    }

    public Void run() throws ArchiveSaveException {
        exercises.removeTraining(exerciseIds, filter);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // Reports the number of ids and the filter, which shows as null when absent.
        return new String[]{ String.valueOf(exerciseIds.size()), String.valueOf(filter) };
    }

    @Override
    public Void execute() throws ArchiveSaveException {
        return run();
    }

}
