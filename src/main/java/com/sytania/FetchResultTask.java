/*
 * Fetches a TacticsResult from the injected settings and reports progress to the given listener; a
 * ReviewException propagates through execute.
 */
package com.sytania;

public final class FetchResultTask extends ErrorAwareEvent<TacticsResult, ReviewException> {

    @Inject
    private AppSettings settings;
    private final ProgressListener listener;

    public FetchResultTask(ProgressListener callback) {
        listener = callback;
    }

    public TacticsResult run() throws ReviewException {
        return settings.fetchResult(listener);
    }

    @Override
    public TacticsResult execute() throws ReviewException {
        return run();
    }
}
