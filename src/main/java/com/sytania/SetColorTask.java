/*
 * Sets a color number through the injected settings.
 */
package com.sytania;

public final class SetColorTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final int c;

    public SetColorTask(int color) {
        c = color;
    }

    public Void run() {
        settings.setColor(c);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // Color 0 gets the first label; any other value, not only 1, gets the second.
        return new String[]{0 == c ? "Bianco" : "Nero"};
    }

    @Override
    public Void execute() {
        return run();
    }
}
