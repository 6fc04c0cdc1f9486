/*
 * Keeps the book, explorer filter and coverage of each side's repertoire in the DataStateStore
 * through RepertoirePreferences, read once and written on each change.
 */
package com.sytania;

import java.io.IOException;
import java.util.Map;

/**
 * Impostazioni dei repertori dei due lati.
 */
public final class BookSelector {

    @Inject
    private DataStateStore store;

    private Map<Side, RepertoireConfig> configs;

    /** Le impostazioni del repertorio del lato. */
    public synchronized RepertoireConfig selectionFor(Side side) {
        if (configs == null) {
            configs = RepertoirePreferences.loadRepertoires(store);
        }
        return configs.get(side);
    }

    /** Salva le impostazioni del repertorio del lato. */
    public synchronized void saveBook(Side side, RepertoireConfig config) throws RepertoireSaveException {
        try {
            RepertoirePreferences.saveRepertoire(store, side, config);
        } catch (IOException e) {
            throw new RepertoireSaveException(RepertoireSaveException.SaveReason.SAVE_FAILED,
                    "Impostazioni del repertorio non salvate", e);
        }
        selectionFor(side);
        configs.put(side, config);
    }
}
