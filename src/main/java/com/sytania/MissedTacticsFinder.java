/*
 * Finds in a reviewed game the tactics the user missed: each move of the user's colour
 * (PlayerColor) that the review marks as a mistake or a blunder (risk 1 or 2 in extractRecords)
 * from a winning position (GameStatistics.WINNING, the mover's chances) becomes a puzzle, from the position before the opponent's move, with
 * that move and the engine's best line (the whole mate when the engine sees one). save adds the
 * new ones to missed.pgn of the tactics folder through MissedTactics and tells the result.
 */
package com.sytania;

import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.chesslab.uci.EngineAnalysisState;
import it.chesslab.uci.EngineException;
import it.ghero.commons.StringLib;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Ricerca delle occasioni mancate nelle partite revisionate. */
final class MissedTacticsFinder {

    /** Nodi dell'analisi della mossa migliore, come nella revisione */
    private static final long ENGINE_NODE_LIMIT= 1_500_000L;

    private MissedTacticsFinder() {
    }

    /** Le occasioni mancate dal giocatore nella partita revisionata; {@code null} se la partita non dice il colore
     *  del giocatore
     *  @throws EngineException se il motore fallisce */
    static List<MissedEntry> find(Scoresheet review, File gameFile, InternalEngineAnalysis engine, LocalDate today)
            throws EngineException {
        Integer color= PgnGames.getPlayerColorIndex(review);
        List<MoveReviewRecord> records= ScoresheetReviewer.extractRecords(review);
        if (color == null) {
            return null;
        }
        List<MissedEntry> missed= new ArrayList<>();
        if (records == null) {
            return missed;
        }
        List<String> moves= new ArrayList<>();
        for (ScoresheetPosition node= review.getRootPosition(); node.getNumberOfChildren() > 0;) {
            node= node.getMainChild();
            moves.add(node.getParentMove().getShortNotation());
        }
        for (int i= 1; i < records.size(); i++) {
            MoveReviewRecord record= records.get(i);
            // Le percentuali registrate sono quelle di chi muove
            if (record.white() != (color == 0) || record.risk() < 1 || record.whitePointsBefore() < GameStatistics.WINNING) {
                continue;
            }
            EngineAnalysisState.EngineLine line= engine.analyzeNodes(record.fen(), ENGINE_NODE_LIMIT)[0];
            if (line == null || line.getMoves() == null || line.getMoves().length == 0) {
                continue;
            }
            Integer mate= line.getMateInMoves();
            int length= mate != null && mate > 0 && line.getMoves().length >= 2 * mate - 1 ? 2 * mate - 1 : 1;
            List<String> solution= new ArrayList<>();
            solution.add(moves.get(i - 1));
            for (int j= 0; j < length; j++) {
                solution.add(line.getMoves()[j].getMove().getShortNotation());
            }
            Set<String> themes= new LinkedHashSet<>();
            if (mate != null && mate > 0 && length == 2 * mate - 1) {
                themes.add("mateIn" + mate);
            }
            String fen= records.get(i - 1).fen();
            String id= "M-" + Integer.toUnsignedString((fen + " " + String.join(" ", solution)).hashCode(), 36);
            missed.add(new MissedEntry(new Puzzle(id, fen, solution, (int) RatingCalculator.DEFAULT_RATING, themes),
                    gameFile == null ? null : gameFile.getAbsolutePath(), describe(review), today));
        }
        return missed;
    }

    /** "Bianco - Nero, gg/mm/aaaa" */
    private static String describe(Scoresheet game) {
        String[] date= StringLib.safe(game.getTag("Date")).split("\\.");
        String day= date.length == 3 ? date[2] + "/" + date[1] + "/" + date[0] : "??/??/????";
        return StringLib.safe(game.getTag("White")) + " - " + StringLib.safe(game.getTag("Black")) + ", " + day;
    }

    /** Aggiunge a missed.pgn le occasioni che non ci sono ancora
     *  @param noPlayer partite revisionate senza il colore del giocatore */
    static TacticsResult save(List<MissedEntry> found, int noPlayer) {
        File file= new File(AppPaths.resolveDataFile(FolderNames.TACTICS_FOLDER), MissedTactics.MISSED_FILE_NAME);
        try {
            List<MissedEntry> entries= MissedTactics.readMissed(file);
            Set<String> ids= new HashSet<>();
            entries.forEach(entry-> ids.add(entry.getPuzzle().getId()));
            int added= 0;
            for (MissedEntry entry : found) {
                if (ids.add(entry.getPuzzle().getId())) {
                    entries.add(entry);
                    added++;
                }
            }
            if (added > 0) {
                MissedTactics.writeMissed(file, entries);
                EventDispatcher.getInstance().getContext().getBean(PuzzleCatalog.class).reload();
            }
            return new TacticsResult(added, noPlayer, null);
        } catch (IOException | InvalidPgnException e) {
            boolean refused= !SaveRejectedException.fileDetails(e).get("FILE").isEmpty();
            return new TacticsResult(0, noPlayer, new ArchiveException(refused ? ArchiveException.ArchiveError.SAVE_REFUSED
                    : ArchiveException.ArchiveError.SAVE_FAILED, "Occasioni mancate non salvate in " + file, e));
        }
    }
}
