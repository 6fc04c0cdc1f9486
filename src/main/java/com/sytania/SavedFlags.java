/*
 * What the review of several games of the open file gave: the games reviewed and saved, the files
 * written, the missed tactics found, and the error that stopped it, if one did.
 */
package com.sytania;

import java.io.File;
import java.util.List;

/** Esito della revisione di più partite. */
public final class SavedFlags {

    private final int gameCount;
    private final int savedCount;
    private final List<File> savedFiles;
    private final TacticsResult result;
    private final Exception error;

    public SavedFlags(int gameCount, int savedCount, List<File> savedFiles, TacticsResult result, Exception error) {
        this.gameCount = gameCount;
        this.savedCount = savedCount;
        this.savedFiles = savedFiles;
        this.result = result;
        this.error = error;
    }

    public int getGameCount() {
        return gameCount;
    }

    public int getSavedCount() {
        return savedCount;
    }

    /** I file scritti prima dell'interruzione. */
    public List<File> savedFiles() {
        return savedFiles;
    }

    public TacticsResult getResult() {
        return result;
    }

    /** L'errore che ha interrotto la revisione, o {@code null}. */
    public Exception getError() {
        return error;
    }
}
