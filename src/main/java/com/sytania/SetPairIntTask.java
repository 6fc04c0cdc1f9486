/*
 * Passes two integers to toggleSquareMark on the injected settings, keeping their order; both
 * appear as decimal strings in the parameters, with a first.
 */
package com.sytania;

public final class SetPairIntTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final int a;
    private final int b;

    public SetPairIntTask(int i, int j) {
        a = i;
        b = j;
    }

    public Void run() {
        settings.toggleSquareMark(a, b);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{String.valueOf(a), String.valueOf(b)};
    }

    @Override
    public Void execute() {
        return run();
    }
}
