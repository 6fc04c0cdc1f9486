/*
 * The start state of the repertoire test (Verifica) as RepertoireTestController computes it: the
 * engines offered and the chosen one, the book, the reason that blocks the start, and the last
 * finished test (its result and saved game) when it can be resumed from here.
 */
package com.sytania;

import it.chesslab.chessboard.GameResult;

import java.io.File;
import java.util.List;

/**
 * Stato di partenza della verifica del repertorio.
 */
public final class RepertoireState2 {

    private final List<String> options;
    private final int engineIndex;
    private final String bookName;
    private final String errorKey;
    private final GameResult result;
    private final File file;

    public RepertoireState2(List<String> options, int engineIndex, String bookName, String errorKey,
            GameResult result, File file) {
        this.options = List.copyOf(options);
        this.engineIndex = engineIndex;
        this.bookName = bookName;
        this.errorKey = errorKey;
        this.result = result;
        this.file = file;
    }

    /** Si può partire: nessun motivo lo impedisce. */
    public boolean isReady() {
        return errorKey == null;
    }

    public int getEngineIndex() {
        return engineIndex;
    }

    /** Il libro da cui il motore prende le aperture. */
    public String getSelectedLabel() {
        return bookName;
    }

    /** La partita dell'ultima verifica salvata, {@code null} se non c'è. */
    public File getFile() {
        return file;
    }
}
