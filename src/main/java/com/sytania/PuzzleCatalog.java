/*
 * The puzzle store: the puzzles of the pool the download fills (pool.tsv and added.tsv of the
 * tactics folder) and the tactics missed in the own games (missed.pgn), loaded on demand by
 * TacticsArchive; the history of the attempts with the rating and the retry queue (PuzzleHistory);
 * the choice of the puzzles (PuzzleSelector). Without puzzles the archive is unavailable. Once
 * loaded, reload reads the puzzles again when the review or the download writes them.
 */
package com.sytania;

import it.chesslab.scoresheet.InvalidPgnException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Archivio dei problemi di tattica.
 */
public final class PuzzleCatalog implements PuzzleSource {

    @Inject
    private PuzzleSelector selector;
    @Inject
    private PuzzleHistory history;

    private final Map<String, Puzzle> puzzles= new LinkedHashMap<>();
    /** I file delle partite da cui vengono le occasioni mancate, per id */
    private final Map<String, File> gameFiles= new HashMap<>();

    public synchronized boolean isAvailable() {
        return !puzzles.isEmpty();
    }

    /** Legge i problemi del pool
     *  @throws ArchiveException se non ce ne sono o non si leggono */
    public synchronized void load() throws ArchiveException {
        File folder= AppPaths.resolveDataFile(FolderNames.TACTICS_FOLDER);
        puzzles.clear();
        gameFiles.clear();
        try {
            for (String name : new String[] { "pool.tsv", "added.tsv" }) {
                for (Puzzle puzzle : PuzzleFiles.read(new File(folder, name))) {
                    puzzles.put(puzzle.getId(), puzzle);
                }
            }
            // Le occasioni mancate nelle proprie partite (MissedTactics)
            for (MissedEntry entry : MissedTactics.readMissed(new File(folder, MissedTactics.MISSED_FILE_NAME))) {
                puzzles.put(entry.getPuzzle().getId(), entry.getPuzzle());
                if (entry.getGameFile() != null) {
                    gameFiles.put(entry.getPuzzle().getId(), new File(entry.getGameFile()));
                }
            }
        } catch (IOException | InvalidPgnException e) {
            throw new ArchiveException(ArchiveException.ArchiveError.ARCHIVE_UNAVAILABLE,
                    "Problemi di tattica non leggibili in " + folder, e);
        }
        if (puzzles.isEmpty()) {
            throw new ArchiveException(ArchiveException.ArchiveError.ARCHIVE_UNAVAILABLE,
                    "Nessun problema di tattica in " + folder, null);
        }
    }

    /** Rilegge i problemi se sono gia' caricati, dopo che la revisione o lo scaricamento ne hanno scritti; se non si
     *  leggono, li carica di nuovo TacticsArchive alla prossima richiesta */
    public synchronized void reload() {
        try {
            if (!puzzles.isEmpty()) {
                load();
            }
        } catch (ArchiveException e) {
            puzzles.clear();
        }
    }

    /** Gli id dei problemi gia' tentati, dallo storico ({@link PuzzleHistory#FILE_NAME})
     *  @throws IOException se lo storico non si legge */
    public static Set<String> triedIds() throws IOException {
        Set<String> ids= new HashSet<>();
        File file= new File(AppPaths.resolveDataFile(FolderNames.TACTICS_FOLDER), PuzzleHistory.FILE_NAME);
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] fields= line.split("\t");
                if (fields.length > 1) {
                    ids.add(fields[1]);
                }
            }
        }
        return ids;
    }

    /** Tutti i problemi */
    public synchronized List<Puzzle> getPuzzles() {
        return new ArrayList<>(puzzles.values());
    }

    @Override
    public PuzzleOrigin getOrigin() {
        return PuzzleSelection.Source.ARCHIVE;
    }

    @Override
    public synchronized Puzzle findPuzzle(String id) {
        return puzzles.get(id);
    }

    @Override
    public synchronized File getGameFile(String id) {
        return gameFiles.get(id);
    }

    @Override
    public synchronized Puzzle pickPuzzle(Theme theme, Set<String> excluded) {
        Set<String> tried= new HashSet<>();
        history.getAttempts().forEach(attempt-> tried.add(attempt.id()));
        return selector.pick(puzzles.values(), theme, excluded, tried, history.getRating().getRating());
    }

    @Override
    public PuzzleSelection.Source sourceOf(String id) {
        return PuzzleSelection.Source.ARCHIVE;
    }

    @Override
    public boolean isQueuedForRetry(String id) {
        return history.getRetryIds().contains(id);
    }

    @Override
    public Summary getSummary() {
        return new Summary((int) Math.round(history.getRating().getRating()), history.getAttempts().size(),
                history.getRetryIds().size());
    }

    @Override
    public Record getRecord(String id) {
        int attempts= 0;
        int solved= 0;
        for (PuzzleHistory.Attempt attempt : history.getAttempts()) {
            if (attempt.id().equals(id)) {
                attempts++;
                solved+= attempt.solved() ? 1 : 0;
            }
        }
        return new Record(id, attempts, solved);
    }

    @Override
    public DailyPuzzle getDailyPuzzle(LocalDateTime now) {
        return selector.daily(getPuzzles(), now.toLocalDate());
    }

    @Override
    public void recordAttempt(Puzzle puzzle, boolean solved, int seconds, LocalDateTime time) throws ArchiveException {
        try {
            history.record(puzzle, solved, seconds, time);
        } catch (IOException e) {
            throw new ArchiveException(ArchiveException.ArchiveError.SAVE_FAILED, "Tentativo non salvato", e);
        }
    }
}
