/*
 * Moves the cursor to the start of the game through the injected settings.
 */
package com.sytania;

public final class GoToStartTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.goToStart();
        return null;
    }

    @Override
    public Void execute() {
        return run();
    }
}
