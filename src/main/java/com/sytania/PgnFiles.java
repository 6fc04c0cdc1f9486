/*
 * Helpers for working with PGN files. One checks that a set of files may be opened together, one
 * counts the items read from a file, one loads games into scoresheets with consistency checks, and
 * one writes files atomically. loadGames reads each file through PgnGames.forEachGame and checks
 * every game as it arrives. Failures are reported as GameFileException with the file and, where
 * known, the position of the failing game.
 */
package com.sytania;

import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.PgnWriter;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.Validate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class PgnFiles {
    public static final String PGN_FILE_PATH_KEY = "pgnFilePath";
    /**
     * Upper bound for isPgnFile, which stops reading as soon as the count exceeds it.
     */
    public static final int MAX_PLIES = 10000;
    /**
     * Extra-property key set to true on the last main-line position of each game loaded with
     * createIfNone.
     */
    public static final String END_POSITION_KEY = "endPosition";

    private PgnFiles() {
    }

    /**
     * Returns whether every file's folder counts as a games directory. If not all of them do, all
     * files must share one folder, or a GameFileException is raised. The preconditions run first;
     * the first file is then read at index 0.
     */
    public static boolean allInSameFolder(File[] files) throws GameFileException {
        Validate.notNull(files);
        Validate.noNullElements(files);
        Validate.notEmpty(files);
        for (File file : files) {
            Validate.isTrue(file.exists() && file.isFile());
        }
        File firstFolder = parentFolder(files[0]);
        boolean isSameFolder = true;
        boolean isInGameFolder = true;
        for (File file : files) {
            File folder = parentFolder(file);
            isSameFolder = isSameFolder && firstFolder.equals(folder);
            isInGameFolder = isInGameFolder && PgnGames.isInGamesDirectory(folder);
        }
        if (!isInGameFolder && !isSameFolder) {
            throw new GameFileException("I file PGN si devono trovare nella stessa cartella");
        }
        return isInGameFolder;
    }

    private static File parentFolder(File file) throws GameFileException {
        try {
            // The canonical form resolves links and relative segments, so one folder reached by
            // different paths compares equal.
            return file.getCanonicalFile().getParentFile();
        }
        catch (IOException ex) {
            throw new GameFileException(ex);
        }
    }

    /** {@code true} se dal file si leggono più di {@link #MAX_PLIES} elementi, {@code false} altrimenti o in caso di errore. */
    public static boolean isPgnFile(File file) {
        // Both streams close on every exit path, including the early return from inside the loop.
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
            try (PgnGameReader reader = new PgnGameReader(in)) {
                int i = 0;
                while (reader.readNext() != null) {
                    if (++i > MAX_PLIES) {
                        return true;
                    }
                }
            }
        }
        catch (IOException ex) {
            return false;
        }
        return false;
    }

    /**
     * Loads every game from the files in order. With createIfNone, every game must have a source
     * and each file must hold exactly one game, which is tagged with its canonical path and its
     * end position. Without it, no game may have a source, and only a single file may be given.
     */
    public static List<Scoresheet> loadGames(File[] files, boolean createIfNone) throws GameFileException {
        List<Scoresheet> scoresheets = new ArrayList<>();
        File file = null;
        // A one-element array lets the lambda update the counter. The catch blocks also read it,
        // so it always refers to the file being read when the error occurred.
        final int[] nGames = {0};
        try {
            for (File pgnFile : files) {
                file = pgnFile;
                // Reset for each file, so game indexes in errors count from 1 within each file.
                nGames[0] = 0;
                String canonicalPath = pgnFile.getCanonicalPath();
                List<Scoresheet> fileGames = new ArrayList<>();
                // Games are collected per file and added to the result only after the whole file
                // has passed.
                PgnGames.forEachGame(pgnFile, (PgnGames.ScoresheetConsumer<GameFileException>) scoresheet -> {
                    nGames[0]++;
                    String fen = scoresheet.getRootPosition().getFen();
                    if (!PgnGames.isValidFen(fen)) {
                        throw new GameFileException("Il file " + canonicalPath + " contiene una partita da una posizione impossibile: " + fen, pgnFile, nGames[0]);
                    }
                    // With createIfNone set, a game with no source is rejected as not being a
                    // Sytania file. Without it, a game with a source is rejected as lying
                    // outside the games directory.
                    if ((PgnGames.getSource(scoresheet) != null) != createIfNone) {
                        String string = createIfNone ? "Il file " + canonicalPath + " non è un file di Sytania" : "Il file " +
                                canonicalPath + " è un file di Sytania" + " ma si trova all'esterno della cartella dei file di Sytania " +
                                PgnGames.getGamesDirectory().getAbsolutePath();
                        throw new GameFileException(string);
                    }
                    if (createIfNone) {
                        // A second game in the same file fails at once, before it is tagged.
                        if (nGames[0] > 1) {
                            throw GameFileException.forMultipleGames(pgnFile);
                        }
                        scoresheet.getExtraProperties().put(PGN_FILE_PATH_KEY, canonicalPath);
                        ScoresheetPosition position = scoresheet.getRootPosition();
                        // Follows main children only, so the mark lands on the final position of
                        // the main line and variations are ignored.
                        while (position.getNumberOfChildren() > 0) {
                            position = position.getMainChild();
                        }
                        position.getExtraProperties().put(END_POSITION_KEY, true);
                    } else if (files.length > 1) {
                        throw new GameFileException("I file pgn devono essere caricati singolarmente");
                    }
                    fileGames.add(scoresheet);
                });
                // A file that yields no game at all is reported as empty.
                if (nGames[0] == 0) {
                    throw new GameFileException("Il file " + canonicalPath + " è vuoto");
                }
                scoresheets.addAll(fileGames);
            }
        }
        catch (InvalidPgnException ex) {
            // The parser failed on the game after the last one delivered, hence nGames + 1. For
            // example, a failure after two good games reports index 3.
            throw new GameFileException(ex, file, nGames[0] + 1);
        }
        catch (GameFileException | IOException ex) {
            // Errors that already carry a game index or the multiple-games flag are rethrown
            // unchanged. Anything else is wrapped with the current file and index 0.
            if (ex instanceof GameFileException) {
                GameFileException gfe = (GameFileException) ex;
                if (gfe.isMultipleGames() || gfe.getIndex() > 0) {
                    throw gfe;
                }
            }
            throw new GameFileException(ex, file, 0);
        }
        return scoresheets;
    }

    public static void writePgn(File file, List<Scoresheet> scoresheets) throws IOException {
        // Writing goes through AtomicFiles.writeAtomically with the prefix pgn-. Games are written
        // in list order as UTF-8, and the writer is closed inside the callback.
        AtomicFiles.writeAtomically(file, "pgn-", out -> {
            try (PgnWriter writer = new PgnWriter(out, "UTF-8")) {
                for (Scoresheet scoresheet : scoresheets) {
                    writer.write(scoresheet);
                }
            }
        });
    }
}
