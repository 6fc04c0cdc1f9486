/*
 * Sets one boolean flag through the injected settings; a GameFileException from that call passes
 * out through execute. No getParameters override here.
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
        settings.setFlag(f);
        return null;
    }

    @Override
    public Void execute() throws GameFileException {
        return run();
    }
}
