/*
 * Moves the variation the cursor is in one place up (-1) or down (1) among its siblings.
 */
package com.sytania;

public final class MoveVariantTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final int n;

    public MoveVariantTask(int number) {
        n = number;
    }

    public Void run() {
        settings.moveVariant(n);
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
