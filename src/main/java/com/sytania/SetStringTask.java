/*
 * Sets a note string through the injected settings; getParameters returns it unchanged, so a null
 * note becomes a null entry in the array.
 */
package com.sytania;

public final class SetStringTask extends SimpleEvent {

    @Inject
    private AppSettings settings;
    private final String s;

    public SetStringTask(String note) {
        s = note;
    }

    public Void run() {
        settings.setString(s);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{s};
    }

    @Override
    public Object execute() throws Exception {
        return run();
    }
}
