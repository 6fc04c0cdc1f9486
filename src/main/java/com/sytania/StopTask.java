/*
 * Calls stop on the injected settings when executed; it carries no arguments and returns null.
 */
package com.sytania;

public final class StopTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.stop();
        return null;
    }

    @Override
    public Void execute() {
        return run();
    }
}
