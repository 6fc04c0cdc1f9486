/*
 * Saves the selected flags through the injected settings with a progress listener and returns the
 * SavedFlags; a ReviewException passes out through execute.
 */
package com.sytania;

import java.util.Arrays;

public final class SaveFlagsTask extends ErrorAwareEvent<SavedFlags, ReviewException> {

    @Inject
    private AppSettings settings;
    private final boolean[] k;
    private final ProgressListener listener;

    public SaveFlagsTask(boolean[] selected, ProgressListener callback) {
        k = selected;
        listener = callback;
    }

    public SavedFlags run() throws ReviewException {
        return settings.saveFlags(k, listener);
    }

    @Override
    protected String[] getParameters() {
        // Arrays.toString gives one string, e.g. [true, false].
        return new String[]{Arrays.toString(k)};
    }

    @Override
    public SavedFlags execute() throws ReviewException {
        return run();
    }
}
