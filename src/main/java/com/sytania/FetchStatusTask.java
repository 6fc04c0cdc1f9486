/*
 * Returns the SaveStatus from the injected settings; a GameFileException from fetching it escapes
 * through execute.
 */
package com.sytania;

import com.sytania.AppSettings.SaveStatus;

public final class FetchStatusTask extends ErrorAwareEvent<SaveStatus, GameFileException> {

    @Inject
    private AppSettings settings;

    public SaveStatus run() throws GameFileException {
        return settings.fetchStatus();
    }

    @Override
    public SaveStatus execute() throws GameFileException {
        return run();
    }
}
