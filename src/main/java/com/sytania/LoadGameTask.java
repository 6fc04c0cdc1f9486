/*
 * Loads a game by code through the injected settings, passing the listener for progress, and
 * returns the LoadedGame. A ProviderException passes out through execute. Only the code appears in
 * getParameters.
 */
package com.sytania;

public final class LoadGameTask extends ErrorAwareEvent {

    @Inject
    private AppSettings settings;
    private final String c;
    private final ProgressListener listener;

    public LoadGameTask(String code, ProgressListener callback) {
        c = code;
        listener = callback;
    }

    public LoadedGame run() throws ProviderException {
        return settings.loadGame(c, listener);
    }

    @Override
    protected String[] getParameters() {
        return new String[]{c};
    }

    @Override
    public Object execute() throws Exception {
        return run();
    }
}
