/*
 * Filters the stream of game moves so that each new Move reaches a Boolean listener once, with
 * whether it was a capture. lastMove is the only state, and record is synchronized to keep it
 * consistent. The static helpers do not touch that state; they map game results, accepted outcomes
 * and a strength flag to scoring values.
 */
package com.sytania;

import it.chesslab.chessboard.GameResult;
import it.chesslab.chessboard.Move;

import java.util.function.Consumer;

/**
 * Registrazione delle mosse di una partita: ogni nuova mossa viene notificata
 * una sola volta.
 */
public final class MoveRecorder {

    /** Rating restituito da {@link #ratingFor} per {@code false}. */
    private static final int LOW_RATING = 800;

    /** Rating restituito da {@link #ratingFor} per {@code true}. */
    private static final int HIGH_RATING = 1800;

    /**
     * The listener is called while the object's lock is held, once for each new non-silent move.
     */
    private final Consumer<Boolean> listener;

    /** L'ultima mossa ricevuta, per ignorare le notifiche ripetute. */
    private Move lastMove;

    /**
     * @param listener riceve, per ogni nuova mossa non silenziosa, se è una cattura
     */
    public MoveRecorder(final Consumer<Boolean> listener) {
        this.listener = listener;
    }

    /**
     * Notifica una mossa: se è {@code null} o l'ultima già vista non fa nulla,
     * altrimenti la ricorda e, se non è {@code silent}, la passa al listener.
     *
     * @param move l'ultima mossa giocata
     * @param silent {@code true} per ricordare la mossa senza notificarla
     * @return {@code true} se la mossa era nuova e il listener è stato avvisato, {@code false} altrimenti
     */
    public synchronized boolean record(final Move move, final boolean silent) {
        // The check compares identity, so a distinct Move object equal to the last one counts as
        // new.
        if (move == null || move == lastMove) {
            return false;
        }
        // A silent move still becomes lastMove, so a later non-silent call with the same object is
        // ignored.
        lastMove = move;
        if (silent) {
            return false;
        }
        listener.accept(move.isCapture());
        return true;
    }

    /**
     * {@code true} se tutte e tre le condizioni sono vere.
     */
    public static boolean allTrue(final boolean showing, final boolean active, final boolean boardControl) {
        return showing && active && boardControl;
    }

    /**
     * Il risultato dal punto di vista dell'utente: {@code result} 0 o 1 indica il
     * vincitore, ogni altro valore la patta; {@code sideIndex} il colore giocato
     * dall'utente, 0 o 1 allo stesso modo.
     */
    public static GameScore.Outcome resultFor(final GameResult result, final int sideIndex) {
        int last = result.getResult();
        if (last != 0 && last != 1) {
            return GameScore.Outcome.DRAW;
        }
        // Result 0 means white won and sideIndex 0 means the user plays white. For example, result
        // 1 with sideIndex 1 gives WIN, and result 0 with sideIndex 1 gives LOSS.
        boolean whiteWon = (last == 0);
        boolean userIsWhite = (sideIndex == 0);
        return whiteWon == userIsWhite ? GameScore.Outcome.WIN : GameScore.Outcome.LOSS;
    }

    /**
     * L'esito da contare.
     *
     * @param userAccepted {@code null} se non c'è nulla da contare
     * @param winner vincitore della partita, {@code null} se non c'è
     * @return {@code WIN} se {@code userAccepted} è vero, altrimenti {@code LOSS} se c'è
     * un vincitore, {@code null} negli altri casi
     */
    public static GameScore.Outcome outcomeFor(final Boolean userAccepted, final Player winner) {
        if (userAccepted == null) {
            return null;
        }
        if (userAccepted) {
            return GameScore.Outcome.WIN;
        }
        // When userAccepted is false, a winner makes it a LOSS, and no winner means nothing is
        // counted.
        return winner == null ? null : GameScore.Outcome.LOSS;
    }

    /**
     * Il rating dell'avversario: {@value #HIGH_RATING} se {@code strongAtEnd}, altrimenti
     * {@value #LOW_RATING}.
     */
    public static int ratingFor(final boolean strongAtEnd) {
        return strongAtEnd ? HIGH_RATING : LOW_RATING;
    }
}
