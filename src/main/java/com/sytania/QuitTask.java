/*
 * Calls quit on the injected settings when executed; it takes no arguments and returns null.
 */
package com.sytania;

public final class QuitTask extends SimpleEvent {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.quit();
        return null;
    }

    @Override
    public Object execute() throws Exception {
        return run();
    }
}
