/*
 * Checked exception thrown by DatabaseManager, carrying a Kind so callers can react to the type of
 * failure without parsing the message.
 */
package com.sytania;

/** Error while renaming or deleting a database or setting the default one. */
public final class DatabaseException extends Exception {

    private static final long serialVersionUID = -7416035527408819963L;

    /** The kind of error. */
    public enum Kind {

        NAME_IN_USE,
        NOT_FOUND,
        SAVE_FAILED,
        DELETE_FAILED
    }

    /**
     * Set once by the constructor and read through getKind.
     */
    private final Kind kind;

    public DatabaseException(Kind kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }

    public Kind getKind() {
        return this.kind;
    }
}
