/*
 * Keeps the set of viewed tour identifiers only in ExternalSettings and rereads and reparses the
 * setting on every call instead of caching it, so each query reflects the stored value.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Remembers which guided tours have already been viewed. The tour identifiers are
 * kept comma-separated in the setting {@value #GUIDED_TOURS_SEEN_KEY}.
 */
public final class GuidedTourTracker {

    /** Key of the setting holding the identifiers of already viewed tours. */
    public static final String GUIDED_TOURS_SEEN_KEY = "GUIDED_TOURS_SEEN";

    /** Separator joining the tour identifiers in the setting value. */
    private static final String SEPARATOR = ",";

    @Inject
    private ExternalSettings settings;

    /**
     * Checks whether the tour has already been viewed.
     *
     * @param tourId identifier of the tour
     * @return {@code true} when the tour has already been marked as viewed
     */
    public boolean hasSeenTour(String tourId) {
        // Stored ids are trimmed, so an id with surrounding spaces is never found.
        return loadSeenTours().contains(tourId);
    }

    /**
     * Marks the tour as viewed and stores the setting. Marking an already seen tour
     * is a no-op; a failure to store is only logged.
     *
     * @param tourId identifier of the tour
     */
    public void markTourSeen(String tourId) {
        Set<String> seen = loadSeenTours();
        // The new id goes last because the set keeps insertion order, so "a,b" plus "c" is saved
        // as "a,b,c".
        if (!seen.add(tourId)) {
            return;
        }
        try {
            this.settings.setSetting(GUIDED_TOURS_SEEN_KEY, String.join(SEPARATOR, seen));
        } catch (IOException e) {
            // When storing fails nothing is kept in memory, so the next hasSeenTour call returns
            // false again.
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Non è stato possibile ricordare la visita guidata " + tourId + " come vista", e);
            }
        }
    }

    /**
     * Reads the identifiers of the already viewed tours, in insertion order.
     *
     * @return the set of already viewed tour identifiers (possibly empty)
     */
    private Set<String> loadSeenTours() {
        Set<String> seen = new LinkedHashSet<>();
        String value = this.settings.getSetting(GUIDED_TOURS_SEEN_KEY);
        if (StringLib.isBlank(value)) {
            return seen;
        }
        // Blank pieces are skipped and the rest trimmed: " a, ,b " yields {a, b}, and duplicates
        // collapse into one.
        for (String tourId : value.split(SEPARATOR)) {
            if (!StringLib.isBlank(tourId)) {
                seen.add(tourId.trim());
            }
        }
        return seen;
    }

}
