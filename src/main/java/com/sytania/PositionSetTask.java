/*
 * Sets the current position through the injected settings, either from a full position or from a
 * scoresheet and index, whichever constructor built the task.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.chesslab.scoresheet.ScoresheetToPgn;

public final class PositionSetTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final CompletePosition p;
    private final Scoresheet s;
    private final ScoresheetPosition i;

    public PositionSetTask(CompletePosition position) {
        p = position;
        s = null;
        i = null;
    }

    public PositionSetTask(Scoresheet scoresheet, ScoresheetPosition index) {
        p = null;
        s = scoresheet;
        i = index;
    }

    public Void run() {
        // p decides the mode; when p is null, the scoresheet path runs with s and i as given.
        if (p != null) {
            settings.setPosition(p);
        } else {
            settings.setGamePosition(s, i);
        }
        return null;
    }

    @Override
    protected String[] getParameters() {
        // One string: the PGN of s when p is null, else the FEN of p.
        return new String[]{p == null ? ScoresheetToPgn.getPgn(s) : p.getFen()};
    }

    @Override
    public Void execute() {
        return run();
    }
}
