/*
 * Sets a string through the injected settings, which take it as the name of the opening tree the
 * explorer shows; getParameters returns it unchanged, so a null string becomes a null entry.
 */
package com.sytania;

public final class SetStringTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final String s;

    public SetStringTask(String note) {
        s = note;
    }

    public Void run() {
        settings.selectOpeningTree(s);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{s};
    }

    @Override
    public Void execute() {
        return run();
    }
}
