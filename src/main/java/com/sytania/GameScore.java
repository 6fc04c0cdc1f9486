/*
 * The score of a finished game from the user's side, as MoveRecorder maps a result and the game
 * screen sounds it; whether a Lichess game is being played, when another copy hands over a file.
 */
package com.sytania;

/**
 * Esito di una partita per l'utente.
 */
public final class GameScore {

    private GameScore() {
    }

    /** Se è in corso una partita su Lichess. */
    public static boolean isLichess() {
        return EventDispatcher.getInstance().getContext().getBean(GameSession.class).getPhase()
                == GameSession.GamePhase.PLAYING;
    }

    /** Vittoria, sconfitta o patta dell'utente. */
    public enum Outcome {
        WIN, LOSS, DRAW
    }
}
