/*
 * Fetches a training session on every call to fetchSession or get. A list of ids yields a
 * session on exactly those exercises. null yields the daily session, capped at maxCount new
 * exercises.
 */
package com.sytania;

import java.util.List;

/**
 * Sessione di allenamento: sugli esercizi indicati se ci sono, altrimenti quella del giorno con al più
 * <code>maxCount</code> esercizi nuovi.
 */
public final class SessionTask extends DescribedObject<SessionSelection> {

    @Inject
    private ExerciseLibrary exercises;
    
    private final List<String> exerciseIds;
    
    private final int maxCount;

    public SessionTask(List<String> exerciseIds, int maxNewCount) {
        // Stored without a copy. An empty list still selects the explicit session, which then
        // comes out empty.
        this.exerciseIds = exerciseIds;
        this.maxCount = maxNewCount;
    }

    public SessionSelection fetchSession() {
        // Only null selects the daily session.
        return exerciseIds != null
                ? exercises.getSessionFor(exerciseIds)
                : exercises.getSession(maxCount);
    }

    @Override
    public SessionSelection get() {
        return fetchSession();
    }

}
