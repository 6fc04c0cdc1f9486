/*
 * Fetches a ReviewResult from the injected settings and reports progress to the given listener; a
 * ReviewException propagates through execute.
 */
package com.sytania;

public final class FetchResultTask extends ErrorAwareEvent {

    @Inject
    private AppSettings settings;
    private final ProgressListener listener;

    public FetchResultTask(ProgressListener callback) {
        listener = callback;
    }

    public ReviewResult run() throws ReviewException {
        return settings.fetchResult(listener);
    }

    @Override
    public Object execute() throws Exception {
        return run();
    }
}
