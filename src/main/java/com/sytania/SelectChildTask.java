/*
 * Moves the cursor to the child with the given index through the injected settings.
 */
package com.sytania;

public final class SelectChildTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final int n;

    public SelectChildTask(int number) {
        n = number;
    }

    public Void run() {
        settings.selectChild(n);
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
