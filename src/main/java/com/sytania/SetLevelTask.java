/*
 * Passes the index of the game to show to the injected settings when executed and returns null;
 * getParameters renders that number as a decimal string, so 3 gives "3".
 */
package com.sytania;

public final class SetLevelTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final int l;

    public SetLevelTask(int level) {
        l = level;
    }

    public Void run() {
        settings.selectGame(l);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{String.valueOf(l)};
    }

    @Override
    public Void execute() {
        return run();
    }
}
