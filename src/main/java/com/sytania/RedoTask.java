/*
 * Deletes the current move and the moves that follow it through the injected settings each time it
 * executes, taking no arguments and returning null.
 */
package com.sytania;

public final class RedoTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.deleteMoveAndFollowing();
        return null;
    }

    @Override
    public Void execute() {
        return run();
    }
}
