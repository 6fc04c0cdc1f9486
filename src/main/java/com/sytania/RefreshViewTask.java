/*
 * Updates state and then refreshes the view through the injected settings, in that order within
 * one execute.
 */
package com.sytania;

public final class RefreshViewTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.updateState();
        settings.refreshView();
        return null;
    }

    @Override
    public Void execute() {
        return run();
    }
}
