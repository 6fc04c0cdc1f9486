/*
 * Moves the cursor forward to the next branching position of the main line.
 */
package com.sytania;

public final class PageForwardTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.pageForward();
        return null;
    }

    @Override
    public Void execute() {
        return run();
    }
}
