/*
 * A Lichess game as its stream opens it (gameFull): id, rated flag, start time, the two players,
 * the clock's start and increment in milliseconds (0 without a clock) and the state at that moment.
 */
package com.sytania;

/** Una partita di Lichess come la apre il suo flusso. */
public final class GameFull {

    /** Un giocatore della partita: id (il nome in minuscolo), nome e punteggio, ciascuno {@code null} se manca. */
    public static final class LichessPlayer {

        private final String id;
        private final String name;
        private final Integer rating;

        public LichessPlayer(String id, String name, Integer rating) {
            this.id = id;
            this.name = name;
            this.rating = rating;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Integer getRating() {
            return rating;
        }
    }

    private final String id;
    private final boolean rated;
    private final long createdAt;
    private final LichessPlayer white;
    private final LichessPlayer black;
    private final long initialTimeMillis;
    private final long incrementMillis;
    private final GameOutcome initialState;

    public GameFull(String id, boolean rated, long createdAt, LichessPlayer white, LichessPlayer black,
            long initialTimeMillis, long incrementMillis, GameOutcome initialState) {
        this.id = id;
        this.rated = rated;
        this.createdAt = createdAt;
        this.white = white;
        this.black = black;
        this.initialTimeMillis = initialTimeMillis;
        this.incrementMillis = incrementMillis;
        this.initialState = initialState;
    }

    public String getId() {
        return id;
    }

    /** Inizio della partita, in millisecondi dal 1970. */
    public long getCreatedAt() {
        return createdAt;
    }

    public LichessPlayer getWhite() {
        return white;
    }

    public LichessPlayer getBlack() {
        return black;
    }

    public long getInitialTimeMillis() {
        return initialTimeMillis;
    }

    public long getIncrementMillis() {
        return incrementMillis;
    }

    public GameOutcome getInitialState() {
        return initialState;
    }
}
