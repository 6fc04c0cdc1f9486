/*
 * Runs settings.start on each execute, with no arguments; the result is always null.
 */
package com.sytania;

public final class StartTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.start();
        return null;
    }

    @Override
    public Void execute() {
        return run();
    }
}
