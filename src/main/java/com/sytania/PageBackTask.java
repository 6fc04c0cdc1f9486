/*
 * Moves the cursor back to the position where the current variation branches off.
 */
package com.sytania;

public final class PageBackTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.pageBack();
        return null;
    }

    @Override
    public Void execute() {
        return run();
    }
}
