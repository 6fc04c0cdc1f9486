/*
 * Turns two tactics-training failures into outcomes for the user: a save error becomes a
 * TacticsFailure, and a missing game file becomes a message plus null.
 */
package com.sytania;

import java.io.File;

/**
 * Error handling of tactics training: the failure to save a missed tactic
 * ({@link #buildSaveError}) and a game whose file cannot be found ({@link #getGameFile}).
 */
public final class TacticsErrors {

    private TacticsErrors() {
    }

    /** The failure to report when saving a missed tactic fails, with a message for a refused save. */
    public static TacticsFailure buildSaveError(ArchiveException failure) {
        // Only SAVE_REFUSED gets the refused message; every other kind falls back to the generic
        // failure key.
        boolean refused = failure.getKind() == ArchiveException.ArchiveError.SAVE_REFUSED;
        String message = refused ? "TACTICS_MISSED_SAVE_REFUSED" : "TACTICS_MISSED_SAVE_FAILED";
        return new TacticsFailure(message, SaveRejectedException.fileDetails(failure), true);
    }

    /** The game's file by its reference, or null after telling the user that it is missing. */
    public static File getGameFile(File game) {
        File file = GameLookup.find(game);
        if (file == null) {
            UiHandler.getInstance().showMessage("TACTICS_GAME_MISSING");
        }
        // Callers must handle null, since the message has already been shown.
        return file;
    }
}
