/*
 * Writes the games to the open file through the injected settings, the shown game replacing its
 * entry or appended; a GameFileException from that call passes out through execute. No
 * getParameters override here.
 */
package com.sytania;

public final class SetFlagTask extends ErrorAwareEvent<Void, GameFileException> {

    @Inject
    private AppSettings settings;
    private final boolean f;

    public SetFlagTask(boolean flag) {
        f = flag;
    }

    public Void run() throws GameFileException {
        settings.writeGames(f);
        return null;
    }

    @Override
    public Void execute() throws GameFileException {
        return run();
    }
}
