/*
 * Checked exception from EngineManager whose Kind separates an engine currently running (IN_USE)
 * from a failed file or preference write (SAVE_FAILED).
 */
package com.sytania;

/** Error while adding, updating or removing an engine or setting the default one. */
public final class EngineException2 extends Exception {

    private static final long serialVersionUID = 6019427306413895147L;

    /** The kind of error. */
    public enum Kind {

        IN_USE,
        SAVE_FAILED
    }

    private final Kind kind;

    public EngineException2(Kind kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }

    public Kind getKind() {
        return this.kind;
    }
}
