/*
 * Passes two integers to setPair on the injected settings; getParameters renders both in order, so
 * (3, 7) gives "3" then "7".
 */
package com.sytania;

public final class SetPairTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final int a;
    private final int b;

    public SetPairTask(int i, int j) {
        a = i;
        b = j;
    }

    public Void run() {
        settings.setPair(a, b);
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
