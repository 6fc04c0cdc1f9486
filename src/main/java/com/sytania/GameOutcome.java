/*
 * A state of a Lichess game (gameState): the moves in coordinate notation, both clocks, the status
 * ("created" and "started" while it goes on, then "mate", "resign", "aborted", "draw", ...), the
 * winner ("white", "black" or null) and the players' pending draw and take-back offers.
 * hasWhiteOffer and hasBlackOffer tell whose move has been handed to the other side in a game that
 * goes on: White's after an odd number of moves, Black's after an even one.
 */
package com.sytania;

import java.util.List;

/** Stato di una partita di Lichess. */
public final class GameOutcome {

    private final List<String> moves;
    private final long whiteTimeMillis;
    private final long blackTimeMillis;
    private final String status;
    private final String winner;
    private final boolean whiteDraw;
    private final boolean blackDraw;
    private final boolean whiteTakeback;
    private final boolean blackTakeback;

    public GameOutcome(List<String> moves, long whiteTimeMillis, long blackTimeMillis, String status, String winner,
            boolean whiteDraw, boolean blackDraw, boolean whiteTakeback, boolean blackTakeback) {
        this.moves = moves;
        this.whiteTimeMillis = whiteTimeMillis;
        this.blackTimeMillis = blackTimeMillis;
        this.status = status;
        this.winner = winner;
        this.whiteDraw = whiteDraw;
        this.blackDraw = blackDraw;
        this.whiteTakeback = whiteTakeback;
        this.blackTakeback = blackTakeback;
    }

    /** Le mosse in notazione per coordinate ("e2e4", "e7e8q"). */
    public List<String> getMoves() {
        return moves;
    }

    public long getWhiteTimeMillis() {
        return whiteTimeMillis;
    }

    public long getBlackTimeMillis() {
        return blackTimeMillis;
    }

    public String getStatus() {
        return status;
    }

    /** "white", "black" o {@code null}. */
    public String getWinner() {
        return winner;
    }

    public boolean isFinished() {
        return !"created".equals(status) && !"started".equals(status);
    }

    public boolean isAborted() {
        return "aborted".equals(status);
    }

    /** Se la partita va avanti e il bianco ha consegnato la sua mossa: tocca al nero. */
    public boolean hasWhiteOffer() {
        return !isFinished() && moves.size() % 2 == 1;
    }

    /** Se la partita va avanti e il nero ha consegnato la sua mossa (o non si e' ancora mosso): tocca al bianco. */
    public boolean hasBlackOffer() {
        return !isFinished() && moves.size() % 2 == 0;
    }

    /** Se il giocatore del colore (0 bianco, 1 nero) propone la patta. */
    public boolean hasDrawOffer(int color) {
        return color == 0 ? whiteDraw : blackDraw;
    }

    @Override
    public String toString() {
        return status + " " + moves.size() + " mosse, patta " + whiteDraw + "/" + blackDraw
                + ", ripresa " + whiteTakeback + "/" + blackTakeback;
    }
}
