/*
 * Sets whether the player is White through the injected settings; getParameters gives "true" or
 * "false" from String.valueOf.
 */
package com.sytania;

public final class SetEnabledTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final boolean f;

    public SetEnabledTask(boolean enabled) {
        f = enabled;
    }

    public Void run() {
        settings.setPlayerWhite(f);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{String.valueOf(f)};
    }

    @Override
    public Void execute() {
        return run();
    }
}
