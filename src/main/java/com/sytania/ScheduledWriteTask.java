/*
 * Writes every FEN key set from the injected settings with the injected writer.
 */
package com.sytania;

import java.time.LocalDateTime;

public final class ScheduledWriteTask extends ErrorAwareEvent {

    @Inject
    private AppSettings settings;
    @Inject
    private RepertoireWriter writer;

    public Void run() throws RepertoireSaveException {
        // One timestamp is taken before the loop so all keys share it; a failing write stops the
        // loop early.
        LocalDateTime d = LocalDateTime.now();
        for (FenKeys k : settings.getFenKeys()) {
            writer.write(k, d);
        }
        return null;
    }

    @Override
    public Object execute() throws Exception {
        return run();
    }
}
