/*
 * Returns the StatusInfo from the injected settings; a GameFileException from fetching it escapes
 * through execute.
 */
package com.sytania;

import com.sytania.AppSettings.StatusInfo;

public final class FetchStatusTask extends ErrorAwareEvent {

    @Inject
    private AppSettings settings;

    public StatusInfo run() throws GameFileException {
        return settings.fetchStatus();
    }

    @Override
    public Object execute() throws Exception {
        return run();
    }
}
