/*
 * Loads a game by code through the injected settings, passing the listener for progress, and
 * returns the RetrieveResult. A ProviderException passes out through execute. Only the code appears in
 * getParameters.
 */
package com.sytania;

public final class LoadGameTask extends ErrorAwareEvent<RetrieveResult, ProviderException> {

    @Inject
    private AppSettings settings;
    private final String c;
    private final ProgressListener listener;

    public LoadGameTask(String code, ProgressListener callback) {
        c = code;
        listener = callback;
    }

    public RetrieveResult run() throws ProviderException {
        return settings.loadGame(c, listener);
    }

    @Override
    protected String[] getParameters() {
        return new String[]{c};
    }

    @Override
    public RetrieveResult execute() throws ProviderException {
        return run();
    }
}
