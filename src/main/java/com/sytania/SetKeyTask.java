/*
 * Sets a key string through the injected settings; getParameters runs it through String.valueOf,
 * turning a null key into "null".
 */
package com.sytania;

public final class SetKeyTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final String f;

    public SetKeyTask(String key) {
        f = key;
    }

    public Void run() {
        settings.setReturnMode(f);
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
