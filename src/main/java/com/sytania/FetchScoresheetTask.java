/*
 * Fetches a ScoresheetInfo for the given scoresheet from the injected settings and returns it from
 * execute; a GameFileException from the lookup passes straight out.
 */
package com.sytania;

import com.sytania.AppSettings.ScoresheetInfo;
import it.chesslab.scoresheet.Scoresheet;

public final class FetchScoresheetTask extends ErrorAwareEvent {

    @Inject
    private AppSettings settings;
    private final Scoresheet sc;

    public FetchScoresheetTask(Scoresheet scoresheet) {
        sc = scoresheet;
    }

    public ScoresheetInfo run() throws GameFileException {
        return settings.fetchScoresheetInfo(sc);
    }

    @Override
    public Object execute() throws Exception {
        return run();
    }
}
