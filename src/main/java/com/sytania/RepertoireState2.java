/*
 * The start state of the repertoire test (Verifica) as RepertoireTestController computes it: the
 * engines offered and the chosen one, the book, the reason that blocks the start, and the last
 * finished test (its result and saved game) when it can be resumed from here.
 */
package com.sytania;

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
    private final StoredSession result;
    private final File file;

    public RepertoireState2(List<String> options, int engineIndex, String bookName, String errorKey,
            StoredSession result, File file) {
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

    /** Come isReady: il pannello abilita Inizia e Ripeti. */
    public boolean canStart() {
        return isReady();
    }

    /** La chiave del motivo che impedisce di partire, {@code null} se nessuno. */
    public String getErrorKey() {
        return errorKey;
    }

    /** I motori offerti. */
    public List<String> getOptions() {
        return options;
    }

    public int getEngineIndex() {
        return engineIndex;
    }

    public int getSelectedIndex() {
        return engineIndex;
    }

    /** L'ultima verifica conclusa, {@code null} se non c'è. */
    public StoredSession getResult() {
        return result;
    }

    /** La partita dell'ultima verifica da analizzare, {@code null} se non salvata. */
    public File getAnalysis() {
        return file;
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
