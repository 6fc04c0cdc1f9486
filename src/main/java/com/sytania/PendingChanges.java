/*
 * Changes waiting for the user's confirmation. This first version is only the type that
 * ChessController.confirmChanges takes; nothing calls that method yet.
 */
package com.sytania;

/**
 * Modifiche in attesa di conferma.
 */
public final class PendingChanges {

    private PendingChanges() {
    }

    /** Una modifica. */
    public static final class Change {
    }
}
