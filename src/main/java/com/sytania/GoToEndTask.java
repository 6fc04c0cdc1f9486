/*
 * Moves the cursor to the end of the main line that follows it.
 */
package com.sytania;

public final class GoToEndTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.goToEnd();
        return null;
    }

    @Override
    public Void execute() {
        return run();
    }
}
