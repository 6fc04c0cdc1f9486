/*
 * Shows the given scoresheet through the injected settings; the parameter is the scoresheet turned
 * into PGN text by ScoresheetToPgn.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetToPgn;

public final class ScoresheetShowTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final Scoresheet s;

    public ScoresheetShowTask(Scoresheet scoresheet) {
        s = scoresheet;
    }

    public Void run() {
        settings.showScoresheet(s);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // The PGN is built from s anew on every call, so it reflects the scoresheet at that
        // moment.
        return new String[]{ScoresheetToPgn.getPgn(s)};
    }

    @Override
    public Void execute() {
        return run();
    }
}
