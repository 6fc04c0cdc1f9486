/*
 * Deletes the moves that follow the current position through the injected settings on each execute
 * and returns null.
 */
package com.sytania;

public final class UndoTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.deleteFollowingMoves();
        return null;
    }

    @Override
    public Void execute() {
        return run();
    }
}
