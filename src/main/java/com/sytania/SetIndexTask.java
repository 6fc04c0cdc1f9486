/*
 * Passes one index to the injected settings when executed and returns null; getParameters renders
 * it in decimal, so index 0 gives "0".
 */
package com.sytania;

public final class SetIndexTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final int i;

    public SetIndexTask(int index) {
        i = index;
    }

    public Void run() {
        settings.goToSiblingVariant(i);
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
