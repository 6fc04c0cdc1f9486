/*
 * A tactic the user missed in one of the own games, as MissedTactics stores it in missed.pgn: the
 * puzzle (id M-..., from the position before the opponent's move), the file of the game it comes
 * from (or null), the game as "White - Black, dd/mm/yyyy" and the day it was found.
 */
package com.sytania;

import java.time.LocalDate;

/** Occasione mancata in una partita. */
final class MissedEntry {

    private final Puzzle puzzle;
    private final String gameFile;
    private final String game;
    private final LocalDate found;

    MissedEntry(Puzzle puzzle, String gameFile, String game, LocalDate found) {
        this.puzzle= puzzle;
        this.gameFile= gameFile;
        this.game= game;
        this.found= found;
    }

    Puzzle getPuzzle() {
        return puzzle;
    }

    /** Il file della partita d'origine, o {@code null} */
    String getGameFile() {
        return gameFile;
    }

    String getGame() {
        return game;
    }

    LocalDate getFound() {
        return found;
    }
}
