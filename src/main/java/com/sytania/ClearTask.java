/*
 * Clears through the injected settings and reports no parameters, returning an empty array rather
 * than inheriting a default.
 */
package com.sytania;

public final class ClearTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.clear();
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[0];
    }

    @Override
    public Void execute() {
        return run();
    }
}
