/*
 * Sets the comment of the current position through the injected settings; getParameters uses
 * String.valueOf, so a null comment shows as "null" rather than failing.
 */
package com.sytania;

public final class SetNameTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final String n;

    public SetNameTask(String name) {
        n = name;
    }

    public Void run() {
        settings.setComment(n);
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
