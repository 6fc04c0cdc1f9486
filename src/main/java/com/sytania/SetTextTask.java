/*
 * Shows the game with the given title through the injected settings; the text itself is the only
 * parameter, passed as is, so null stays null.
 */
package com.sytania;

public final class SetTextTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final String s;

    public SetTextTask(String text) {
        s = text;
    }

    public Void run() {
        settings.selectGameByTitle(s);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{s};
    }

    @Override
    public Void execute() {
        return run();
    }
}
