/*
 * Moves the cursor back by one move through the injected settings.
 */
package com.sytania;

public final class PreviousMoveTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.previousMove();
        return null;
    }

    @Override
    public Void execute() {
        return run();
    }
}
