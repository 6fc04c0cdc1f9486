/*
 * Passes the index of the game to show to the injected settings when executed and returns null;
 * getParameters renders that number as a decimal string, so 3 gives "3".
 */
package com.sytania;

public final class SetLevelTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final int index;

    public SetLevelTask(int index) {
        this.index = index;
    }

    public Void run() {
        settings.selectGame(index);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{String.valueOf(index)};
    }

    @Override
    public Void execute() {
        return run();
    }
}
