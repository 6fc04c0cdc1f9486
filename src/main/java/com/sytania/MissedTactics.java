/*
 * Stores tactics the user missed as a PGN file, one game per entry, and reads them back.
 * toScoresheet turns a MissedEntry into a game that starts from the puzzle FEN, carries the puzzle
 * moves as its main line and keeps the puzzle data in custom tags. parseMissed does the reverse
 * and rejects any game that would not make a valid Puzzle. readMissed and writeMissed apply these
 * to a whole file, and writes go through AtomicFiles. The tag formats on both sides must stay in
 * step, because parseMissed parses exactly what toScoresheet writes.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalFenException;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.PromotionUndefinedException;
import it.chesslab.chessboard.Resolver;
import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.PgnWriter;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.StringLib;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Archivio delle occasioni mancate: un PGN con FEN iniziale, scritto con {@link #toScoresheet} e riletto con
 *  {@link #readMissed} */
final class MissedTactics {

    /** Nome del file dell'archivio */
    static final String MISSED_FILE_NAME= "missed.pgn";

    /**
     * Custom PGN tag names, written by toScoresheet and read back by parseMissed. Renaming one
     * makes entries already on disk unreadable, since parseMissed drops any game without a valid
     * CTId, CTRating and CTFound.
     */
    private static final String TAG_ID= "CTId";
    private static final String TAG_RATING= "CTRating";
    private static final String TAG_THEMES= "CTThemes";
    private static final String TAG_GAME_FILE= "CTGameFile";
    private static final String TAG_GAME= "CTGame";
    private static final String TAG_FOUND= "CTFound";

    /** Niente istanze: tutti i membri sono statici */
    private MissedTactics() {
    }

    /** Legge il PGN delle occasioni mancate e restituisce le voci ricostruibili: quelle non valide vengono saltate
     *  con un avviso. Senza file il risultato e' vuoto */
    static List<MissedEntry> readMissed(File file) throws IOException, InvalidPgnException {
        List<MissedEntry> entries= new ArrayList<>();
        // A missing file, or a path that is a directory, yields an empty list rather than an
        // error.
        if (!file.isFile()) {
            return entries;
        }
        // Each game is parsed on its own, so one bad game drops only that entry. The warning shows
        // its CTId tag, which may be absent in games this class never wrote.
        PgnGames.forEachGame(file, scoresheet-> {
            MissedEntry entry= parseMissed(scoresheet);
            if (entry != null) {
                entries.add(entry);
            } else if (Log.isWarnEnabled()) {
                Log.warn("Occasione mancata non valida in " + file.getAbsolutePath() + ", saltata: "
                        + scoresheet.getTag(TAG_ID));
            }
        });
        return entries;
    }

    /** Scrive il file tramite {@link AtomicFiles}, creando la cartella se manca. Lancia {@link IOException} se non
     *  riuscita */
    static void writeMissed(File file, List<MissedEntry> entries) throws IOException {
        File parent= file.getParentFile();
        // The parent may be null for a bare file name, in which case no folder is created.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Impossibile creare la cartella " + parent.getAbsolutePath());
        }
        // The PgnWriter is closed inside the callback, so its output is finished before the
        // callback returns.
        AtomicFiles.writeAtomically(file, "tactics-missed-", stream-> {
            try (PgnWriter writer= new PgnWriter(stream, "UTF-8")) {
                for (MissedEntry entry : entries) {
                    writer.write(toScoresheet(entry));
                }
            }
        });
    }

    /** Traduce la voce in una partita PGN: posizione iniziale dalla FEN dell'esercizio, mosse come linea principale,
     *  giocatori dal tag della partita d'origine, rating e temi dell'esercizio.
     *  {@link IllegalStateException} se una mossa non e' risolvibile */
    private static Scoresheet toScoresheet(MissedEntry entry) {
        Puzzle puzzle= entry.getPuzzle();
        Scoresheet scoresheet= new Scoresheet(puzzle.getFen());

        // Player names come from the free-text game description. splitPlayers always returns two
        // non-blank names, falling back to "?".
        String[] players= splitPlayers(entry.getGame());
        scoresheet.setTag("Event", Messages.get("TACTICS_MISSED_EVENT"));
        scoresheet.setTag("White", players[0]);
        scoresheet.setTag("Black", players[1]);
        scoresheet.setTag(TAG_ID, puzzle.getId());
        scoresheet.setTag(TAG_RATING, String.valueOf(puzzle.getRating()));
        scoresheet.setTag(TAG_THEMES, String.join(" ", puzzle.getThemes()));
        // Il file della partita d'origine puo' mancare
        if (entry.getGameFile() != null) {
            scoresheet.setTag(TAG_GAME_FILE, entry.getGameFile());
        }
        // StringLib.safe is applied to the game text, while the game file tag is simply left out
        // when null. parseMissed turns a blank CTGameFile back into null.
        scoresheet.setTag(TAG_GAME, StringLib.safe(entry.getGame()));
        // The found date is written with LocalDate.toString, the ISO form that LocalDate.parse in
        // parseMissed expects.
        scoresheet.setTag(TAG_FOUND, entry.getFound().toString());

        // A separate CompletePosition is advanced move by move. Each short notation must be
        // resolved against the position reached after the previous move, and addMoveAsMain needs
        // the resulting FEN.
        CompletePosition position= new CompletePosition(puzzle.getFen());
        ScoresheetPosition scoresheetPosition= scoresheet.getRootPosition();
        for (String shortNotation : puzzle.getMoves()) {
            Move move;
            try {
                move= Resolver.getMoveFromShortNotation(position, shortNotation);
            } catch (IllegalNotationException | PromotionUndefinedException e) {
                // Wrapped as an unchecked exception, so one bad move aborts the whole write
                // instead of producing a partial game.
                throw new IllegalStateException(e);
            }
            Resolver.executeMove(position, move);
            // Each new node becomes the parent of the next move, which builds a single main line.
            scoresheetPosition= scoresheetPosition.addMoveAsMain(move.getNotation(), move.getShortNotation(),
                    position.getFen());
        }
        return scoresheet;
    }

    /** Ricava {bianco, nero} da un testo "Bianco - Nero, gg/mm/aaaa": la data finale, se c'e', viene tolta; un nome
     *  mancante o vuoto diventa "?" */
    static String[] splitPlayers(String game) {
        // Example: "W - B, ??/??/????" loses its trailing date and gives {"W","B"}. In "W, B" the
        // tail is not a date, so the comma stays, and with no " - " the result is {"W, B","?"}.
        String players= StringLib.safe(game);
        // Data "gg/mm/aaaa", con eventuali cifre sconosciute ("?")
        int date= players.lastIndexOf(", ");
        if (date >= 0 && players.substring(date + 2).matches("[0-9?]{2}/[0-9?]{2}/[0-9?]{4}")) {
            players= players.substring(0, date);
        }
        // The limit of 2 keeps any further " - " inside Black's name: "A - B - C" gives {"A","B -
        // C"}.
        String[] parts= players.split(" - ", 2);
        return new String[] { parts[0].isBlank() ? "?" : parts[0], parts.length > 1 && !parts[1].isBlank() ? parts[1] : "?" };
    }

    /** Ricostruisce la voce da una partita del PGN; {@code null} se la partita non descrive un'occasione mancata
     *  valida */
    private static MissedEntry parseMissed(Scoresheet scoresheet) {
        // Games whose CTId is blank or lacks the "M-" prefix are rejected, so only entries of this
        // archive are read.
        String id= scoresheet.getTag(TAG_ID);
        if (StringLib.isBlank(id) || !id.startsWith("M-")) {
            return null;
        }
        // Mosse dalla linea principale della partita
        List<String> moves= new ArrayList<>();
        ScoresheetPosition position= scoresheet.getRootPosition();
        // Follows main children only, so side variations in the PGN are ignored.
        while (position.getNumberOfChildren() > 0) {
            position= position.getMainChild();
            moves.add(position.getParentMove().getShortNotation());
        }
        // This is the same rule the Puzzle constructor enforces with Validate. Checking it here
        // returns null for counts such as 1 or 3 instead of throwing.
        if (moves.size() < 2 || moves.size() % 2 != 0) {
            return null;
        }
        int rating;
        LocalDate date;
        try {
            // A missing tag becomes "" through StringLib.safe, which fails to parse and drops the
            // entry.
            rating= Integer.parseInt(StringLib.safe(scoresheet.getTag(TAG_RATING)).trim());
            date= LocalDate.parse(StringLib.safe(scoresheet.getTag(TAG_FOUND)).trim());
        } catch (NumberFormatException | DateTimeParseException e) {
            return null;
        }
        Set<String> themes= new LinkedHashSet<>();
        // Themes are split on single spaces and blanks are dropped, so repeated spaces are
        // harmless. The LinkedHashSet keeps the written order and removes duplicates.
        for (String theme : StringLib.safe(scoresheet.getTag(TAG_THEMES)).trim().split(" ")) {
            if (!theme.isBlank()) {
                themes.add(theme);
            }
        }
        Puzzle puzzle;
        try {
            // The id is trimmed only after the prefix test on the raw tag. replayMoves resolves
            // every move from the FEN, so an entry that cannot be replayed is dropped here rather
            // than failing later in toScoresheet.
            puzzle= new Puzzle(id.trim(), scoresheet.getRootPosition().getFen(), moves, rating, themes);
            // Verifica che FEN e mosse siano valide
            puzzle.replayMoves();
        } catch (Puzzle.PuzzleException | IllegalFenException e) {
            return null;
        }
        String gameFile= scoresheet.getTag(TAG_GAME_FILE);
        // A blank game file becomes null, matching toScoresheet, which leaves the tag out for
        // null.
        return new MissedEntry(puzzle, StringLib.isBlank(gameFile) ? null : gameFile.trim(),
                scoresheet.getTag(TAG_GAME), date);
    }
}
