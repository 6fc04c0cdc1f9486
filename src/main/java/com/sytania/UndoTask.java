/*
 * Undoes one step through the injected settings on each execute and returns null.
 */
package com.sytania;

public final class UndoTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.undo();
        return null;
    }

    @Override
    public Void execute() {
        return run();
    }
}
