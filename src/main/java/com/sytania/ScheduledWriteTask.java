/*
 * Writes every FEN key set from the injected settings with the injected writer.
 */
package com.sytania;

import java.time.LocalDateTime;

public final class ScheduledWriteTask extends ErrorAwareEvent<Void, RepertoireSaveException> {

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
    public Void execute() throws RepertoireSaveException {
        return run();
    }
}
