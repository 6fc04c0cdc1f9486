/*
 * Sets a name through the injected settings; getParameters uses String.valueOf, so a null name
 * shows as "null" rather than failing.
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
        settings.setName(n);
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
