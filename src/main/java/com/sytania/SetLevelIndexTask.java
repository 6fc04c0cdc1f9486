/*
 * Passes one NAG to toggle on the current move to the injected settings when executed; the
 * parameter is its decimal string, so NAG 5 gives "5".
 */
package com.sytania;

public final class SetLevelIndexTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final int i;

    public SetLevelIndexTask(int index) {
        i = index;
    }

    public Void run() {
        settings.toggleNag(i);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{String.valueOf(i)};
    }

    @Override
    public Void execute() {
        return run();
    }
}
