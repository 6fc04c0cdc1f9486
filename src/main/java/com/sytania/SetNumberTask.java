/*
 * Passes one number to goToPosition on the injected settings and returns null; its decimal string
 * is the parameter, so -1 gives "-1".
 */
package com.sytania;

public final class SetNumberTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final int n;

    public SetNumberTask(int number) {
        n = number;
    }

    public Void run() {
        settings.goToPosition(n);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{String.valueOf(n)};
    }

    @Override
    public Void execute() {
        return run();
    }
}
