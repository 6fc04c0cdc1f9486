/*
 * Resets the board through the injected settings when executed; it takes no arguments and returns
 * null.
 */
package com.sytania;

public final class ResetBoardTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.resetBoard();
        return null;
    }

    @Override
    public Void execute() {
        return run();
    }
}
