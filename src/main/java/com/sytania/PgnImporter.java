/*
 * Imports the user's own games from a PGN file in three steps. readRequest reads the file once and
 * counts the games of each player name; the user then picks the name that is his (MoveChooser),
 * and readGame reads the games of that name, sorting out those that cannot be imported (unreadable,
 * without moves, without a complete date) and those already among the own games (same file in the
 * over-the-board archive with the same or other moves). writeResult saves the fresh games in the
 * archive through OtbGameFileNamer, with the user's colour set from the chosen name.
 */
package com.sytania;

import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.Scoresheet;
import it.ghero.commons.StringLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Importazione delle partite proprie da un file PGN.
 */
public final class PgnImporter {

    /** Il file letto e i suoi giocatori, dal più frequente. */
    public static final class MoveRequest {
        private final File file;
        private final List<PlayerCount> names;
        private final int gameCount;

        MoveRequest(File file, List<PlayerCount> names, int gameCount) {
            this.file = file;
            this.names = names;
            this.gameCount = gameCount;
        }

        public File getFile() {
            return file;
        }

        public List<PlayerCount> getNames() {
            return names;
        }

        public int getGameCount() {
            return gameCount;
        }
    }

    /** Un nome di giocatore e le sue partite nel file. */
    public static final class PlayerCount {
        private final String name;
        private final int count;

        PlayerCount(String name, int count) {
            this.name = name;
            this.count = count;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }
    }

    /** Le partite del nome scelto: quelle da scrivere e i conteggi di quelle scartate. */
    public static final class MoveResult {
        private final List<Scoresheet> freshGames = new ArrayList<>();
        private int mineCount;
        private int sameCount;
        private int differentCount;
        private int noDateCount;
        private int noMovesCount;
        private int unreadableCount;

        public int getMineCount() {
            return mineCount;
        }

        public List<Scoresheet> getFreshGames() {
            return freshGames;
        }

        public int getSameCount() {
            return sameCount;
        }

        public int getDifferentCount() {
            return differentCount;
        }

        public int getNoDateCount() {
            return noDateCount;
        }

        public int getNoMovesCount() {
            return noMovesCount;
        }

        public int getUnreadableCount() {
            return unreadableCount;
        }
    }

    private PgnImporter() {
    }

    /** Legge i nomi dei giocatori del file; {@code null} se l'utente annulla. */
    public static MoveRequest readRequest(File file, ProgressListener progress) throws IOException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        int games = 0;
        try (PgnGameReader reader = open(file)) {
            for (PgnGameReader.Game game; (game = reader.readGame()) != null; ) {
                if (progress.isCancelled()) {
                    return null;
                }
                games++;
                for (String color : List.of("White", "Black")) {
                    String name = StringLib.safe(game.getTag(color)).trim();
                    if (!name.isEmpty() && !"?".equals(name)) {
                        counts.merge(name, 1, Integer::sum);
                    }
                }
            }
        }
        List<PlayerCount> names = new ArrayList<>();
        counts.forEach((name, count) -> names.add(new PlayerCount(name, count)));
        names.sort(Comparator.comparingInt(PlayerCount::getCount).reversed());
        return new MoveRequest(file, names, games);
    }

    /**
     * La posizione nell'elenco dei nomi di quello che corrisponde al nome indicato (il nome PGN
     * dell'utente), 0 se nessuno corrisponde: la scelta proposta all'utente.
     */
    public static int countNewGames(MoveRequest request, String name) {
        for (int i = 0; i < request.getNames().size(); i++) {
            if (PgnGames.sameName(request.getNames().get(i).getName(), name)) {
                return i;
            }
        }
        return 0;
    }

    /** Legge le partite del nome scelto; {@code null} se l'utente annulla. */
    public static MoveResult readGame(MoveRequest request, String name, ProgressListener progress)
            throws IOException {
        OtbGameFileNamer layout = new OtbGameFileNamer();
        File archive = PgnGames.fileInGamesDirectory(layout.getSource());
        MoveResult result = new MoveResult();
        progress.setMaximum(request.getGameCount());
        try (PgnGameReader reader = open(request.getFile())) {
            for (PgnGameReader.Game game; (game = reader.readGame()) != null; ) {
                if (progress.isCancelled()) {
                    return null;
                }
                progress.advance(1);
                if (!name.equals(StringLib.safe(game.getTag("White")).trim())
                        && !name.equals(StringLib.safe(game.getTag("Black")).trim())) {
                    continue;
                }
                result.mineCount++;
                Scoresheet scoresheet;
                try {
                    scoresheet = PgnGames.parsePgn(game.getPgn());
                } catch (InvalidPgnException e) {
                    result.unreadableCount++;
                    continue;
                }
                if (scoresheet.getRootPosition().getNumberOfChildren() == 0) {
                    result.noMovesCount++;
                } else if (!layout.accepts(scoresheet)) {
                    result.noDateCount++;
                } else {
                    File target = layout.chooseFile(archive, scoresheet);
                    if (!target.exists()) {
                        PgnGames.setPlayerColorByName(scoresheet, name);
                        result.freshGames.add(scoresheet);
                    } else if (isSameGame(target, scoresheet)) {
                        result.sameCount++;
                    } else {
                        result.differentCount++;
                    }
                }
            }
        }
        return result;
    }

    /** Vero se il file contiene la stessa partita (posizione iniziale, mosse e risultato). */
    private static boolean isSameGame(File file, Scoresheet scoresheet) {
        try {
            Scoresheet saved = PgnGames.readScoresheet(file);
            return saved != null && PgnGames.getMoveSequence(saved).equals(PgnGames.getMoveSequence(scoresheet));
        } catch (IOException | InvalidPgnException e) {
            return false;
        }
    }

    /** Scrive le partite nuove tra le partite proprie, fermandosi se l'utente annulla. */
    public static WriteResult writeResult(MoveResult result, ProgressListener progress) throws IOException {
        OtbGameFileNamer layout = new OtbGameFileNamer();
        List<File> written = new ArrayList<>();
        progress.setMaximum(result.getFreshGames().size());
        for (Scoresheet game : result.getFreshGames()) {
            if (progress.isCancelled()) {
                break;
            }
            File file = PgnGames.saveGameIfNew(layout, game);
            if (file != null) {
                written.add(file);
            }
            progress.advance(1);
        }
        return new WriteResult(written);
    }

    private static PgnGameReader open(File file) throws IOException {
        return new PgnGameReader(new LineNormalizingInputStream(new FileInputStream(file)));
    }
}
