/*
 * Passes three integers to toggleArrow on the injected settings in constructor order; getParameters
 * renders all three, so (1, 2, 3) gives "1", "2", "3".
 */
package com.sytania;

public final class SetTripleTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final int a;
    private final int b;
    private final int c;

    public SetTripleTask(int i, int j, int k) {
        a = i;
        b = j;
        c = k;
    }

    public Void run() {
        settings.toggleArrow(a, b, c);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{String.valueOf(a), String.valueOf(b), String.valueOf(c)};
    }

    @Override
    public Void execute() {
        return run();
    }
}
