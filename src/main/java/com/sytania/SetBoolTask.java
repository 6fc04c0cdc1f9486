/*
 * Passes one boolean to setPlayerBlack on the injected settings; the field is named status, and the
 * parameter is "true" or "false".
 */
package com.sytania;

public final class SetBoolTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final boolean status;

    public SetBoolTask(boolean value) {
        status = value;
    }

    public Void run() {
        settings.setPlayerBlack(status);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{String.valueOf(status)};
    }

    @Override
    public Void execute() {
        return run();
    }
}
