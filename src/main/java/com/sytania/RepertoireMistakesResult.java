/*
 * The answer of the often-wrong lines dialog: go to a line or practise it, with the line's index;
 * NONE when the dialog was closed.
 */
package com.sytania;

/**
 * La scelta fatta nell'elenco degli errori frequenti.
 */
public final class RepertoireMistakesResult {

    /** Cosa fare della linea scelta. */
    public enum MistakeAction {
        GO,
        PRACTICE
    }

    /** Nessuna scelta. */
    public static final RepertoireMistakesResult NONE = new RepertoireMistakesResult(null, -1);

    private final MistakeAction action;
    private final int index;

    public RepertoireMistakesResult(MistakeAction action, int index) {
        this.action = action;
        this.index = index;
    }

    public MistakeAction getAction() {
        return action;
    }

    public int getIndex() {
        return index;
    }
}
