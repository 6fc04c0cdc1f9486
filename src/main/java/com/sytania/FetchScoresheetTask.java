/*
 * Fetches a SaveResult for the given scoresheet from the injected settings and returns it from
 * execute; a GameFileException from the lookup passes straight out.
 */
package com.sytania;

import com.sytania.AppSettings.SaveResult;
import it.chesslab.scoresheet.Scoresheet;

public final class FetchScoresheetTask extends ErrorAwareEvent<SaveResult, GameFileException> {

    @Inject
    private AppSettings settings;
    private final Scoresheet sc;

    public FetchScoresheetTask(Scoresheet scoresheet) {
        sc = scoresheet;
    }

    public SaveResult run() throws GameFileException {
        return settings.fetchScoresheetInfo(sc);
    }

    @Override
    public SaveResult execute() throws GameFileException {
        return run();
    }
}
