/*
 * The score of a finished game from the user's side, as MoveRecorder maps a result and the game
 * screen sounds it.
 */
package com.sytania;

/**
 * Esito di una partita per l'utente.
 */
public final class GameScore {

    private GameScore() {
    }

    /** Vittoria, sconfitta o patta dell'utente. */
    public enum Outcome {
        WIN, LOSS, DRAW
    }
}
