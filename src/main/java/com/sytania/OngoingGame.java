/*
 * A game of the account that Lichess announces on the event stream: its id, its speed and whether
 * it can be played through the board API.
 */
package com.sytania;

/** Una partita in corso dell'account. */
public final class OngoingGame {

    private final String gameId;
    private final String speed;
    private final boolean board;

    public OngoingGame(String gameId, String speed, boolean board) {
        this.gameId = gameId;
        this.speed = speed;
        this.board = board;
    }

    public String getGameId() {
        return gameId;
    }

    /** Se la partita si gioca dalla scacchiera (le cadenze rapid, classical e per corrispondenza). */
    public boolean isBoard() {
        return board;
    }

    @Override
    public String toString() {
        return gameId + " (" + speed + ")";
    }
}
