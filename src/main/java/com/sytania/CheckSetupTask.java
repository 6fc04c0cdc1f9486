/*
 * Asks the injected settings to check a setup for a side, a FEN and a note; compute returns the
 * Boolean answer from checkSetup unchanged.
 */
package com.sytania;

public final class CheckSetupTask extends DescribedObject<Boolean> {

    @Inject
    private AppSettings settings;
    private final int l;
    private final String s;
    private final String f;

    public CheckSetupTask(int side, String fen, String note) {
        l = side;
        s = fen;
        f = note;
    }

    public Boolean run() {
        return settings.checkSetup(l, s, f);
    }

    @Override
    public Boolean get() {
        return run();
    }
}
