/*
 * Checks on the data of an own over-the-board game before it is saved among the user's games: the
 * user's name must be one of the players, and the date must be complete, because the archive
 * (OtbGameFileNamer) files the game under it.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;

/**
 * Controlli sui dati delle partite proprie.
 */
public final class GameDataChecks {

    private GameDataChecks() {
    }

    /** Vero se il giocatore è il bianco o il nero della partita. */
    public static boolean hasPlayerName(Scoresheet scoresheet, String playerName) {
        return PgnGames.getPlayerIndex(scoresheet, playerName) != null;
    }

    /** Vero se la partita ha il giocatore fra i due colori e una data completa. */
    public static boolean hasRequiredData(Scoresheet scoresheet, String playerName) {
        return hasPlayerName(scoresheet, playerName) && new OtbGameFileNamer().accepts(scoresheet);
    }
}
