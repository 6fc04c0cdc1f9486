/*
 * The choice of the games to import. This first version holds only the request and result types
 * that ChessController.requestMove exchanges; the dialog comes with the library.
 */
package com.sytania;

/**
 * Scelta delle partite da importare.
 */
public final class MoveDialog {

    private MoveDialog() {
    }

    /** Le partite proposte. */
    public static final class MoveRequest {
    }

    /** La scelta fatta. */
    public static final class MoveResult {
    }
}
