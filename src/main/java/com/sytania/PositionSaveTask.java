/*
 * Saves a position through the injected settings in one of three modes, picked by which fields the
 * constructor set: a full position, a scoresheet with an index, or neither for the default
 * position. run checks p before s, so the constructor used fixes the mode.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.chesslab.scoresheet.ScoresheetToPgn;

public final class PositionSaveTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final CompletePosition p;
    private final Scoresheet s;
    private final ScoresheetPosition i;

    public PositionSaveTask() {
        this(null);
    }

    public PositionSaveTask(CompletePosition position) {
        p = position;
        s = null;
        i = null;
    }

    public PositionSaveTask(Scoresheet scoresheet, ScoresheetPosition index) {
        p = null;
        s = scoresheet;
        i = index;
    }

    public Void run() {
        if (p != null) {
            settings.savePosition(p);
        } else if (s != null) {
            settings.saveGamePosition(s, i);
        } else {
            settings.saveDefaultPosition();
        }
        return null;
    }

    @Override
    protected String[] getParameters() {
        // Yields one string: the FEN, the PGN, or an empty string in default mode. No constructor
        // sets both p and s, so only one part is ever non-empty.
        return new String[]{(p == null ? "" : p.getFen()) + (s == null ? "" : ScoresheetToPgn.getPgn(s))};
    }

    @Override
    public Void execute() {
        return run();
    }
}
