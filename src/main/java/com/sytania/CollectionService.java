/*
 * The commands of the COLLECTIONS page over CollectionRegistry and CollectionIndexes: the table
 * rows, the enabled buttons, adding files or a folder, opening a collection file in the analysis
 * screen, rename, relocate, remove, and the searchable index (databaseFor) or a database built from
 * the collection's files (createDatabase).
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Comandi della pagina delle raccolte. */
final class CollectionService {

    private CollectionService() {
    }

    /** Righe della tabella, una per raccolta. */
    static List<CollectionRow> listRows() {
        List<CollectionRow> rows = new ArrayList<>();
        try {
            for (CollectionRegistry.GameCollection collection : CollectionRegistry.list()) {
                rows.add(new CollectionRow(collection));
            }
        } catch (IOException e) {
            Log.warn("Elenco delle raccolte non letto: " + e);
        }
        return rows;
    }

    /** Riga della raccolta, oppure -1. */
    static int indexOf(List<CollectionRow> rows, CollectionRegistry.GameCollection collection) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getCollection().equals(collection)) {
                return i;
            }
        }
        return -1;
    }

    static CollectionButtonState buttonState(CollectionRegistry.GameCollection collection) {
        boolean selected = collection != null;
        boolean available = selected && collection.isAvailable();
        return new CollectionButtonState(available && collection.getFolder().isFile(), selected, selected, selected,
                available, available);
    }

    /** Apre il file della raccolta nella modalità di analisi. */
    static void open(CollectionRegistry.GameCollection collection) {
        ModeManager modes = ModeManager.getInstance();
        modes.requestMode(AnalysisMode.ANALYZE_MODE);
        if (modes.getCurrentMode() instanceof AnalysisMode analysis) {
            analysis.openRecentPgnFile(collection.getFolder());
        }
    }

    static void addFiles() {
        File[] files = UiHandler.getInstance().chooseFiles("COLLECTIONS_ADD_FILES", null, new String[] {"*.pgn"},
                new String[] {Messages.get("FILE_FILTER_PGN")});
        for (File file : files == null ? new File[0] : files) {
            register(file);
        }
    }

    static void addFolder() {
        File folder = UiHandler.getInstance().chooseFolder("COLLECTIONS_ADD_FOLDER", null);
        if (folder != null) {
            register(folder);
        }
    }

    private static void register(File file) {
        try {
            CollectionRegistry.add(file);
        } catch (IOException e) {
            failed(e);
        }
    }

    static void rename(CollectionRegistry.GameCollection collection) {
        String name = UiHandler.getInstance().askText("COLLECTIONS_RENAME", collection.getName(),
                DatabaseActions.MAX_NAME_LENGTH);
        if (name == null || name.isBlank()) {
            return;
        }
        try {
            CollectionRegistry.rename(collection, name.trim());
        } catch (IOException e) {
            failed(e);
        }
    }

    /** Indica dove si trova ora il file o la cartella della raccolta. */
    static void relocate(CollectionRegistry.GameCollection collection) {
        File parent = collection.getFolder().getParentFile();
        String start = parent != null && parent.isDirectory() ? parent.getAbsolutePath() : null;
        File folder = collection.getFolder().getName().toLowerCase(java.util.Locale.ROOT).endsWith(".pgn")
                ? UiHandler.getInstance().chooseFile("COLLECTIONS_RELOCATE", start, new String[] {"*.pgn"},
                        new String[] {Messages.get("FILE_FILTER_PGN")})
                : UiHandler.getInstance().chooseFolder("COLLECTIONS_RELOCATE", start);
        if (folder == null) {
            return;
        }
        try {
            CollectionRegistry.relocate(collection, folder);
        } catch (IOException e) {
            failed(e);
        }
    }

    /** Toglie la raccolta e il suo indice; i file PGN restano. */
    static void remove(CollectionRegistry.GameCollection collection) {
        if (!UiHandler.getInstance().askYesNo("COLLECTIONS_REMOVE_CONFIRM", Map.of("NAME", collection.getName()),
                false)) {
            return;
        }
        try {
            CollectionRegistry.remove(collection);
            FileOps.deleteRecursively(CollectionIndexes.indexDirectory(collection));
        } catch (IOException e) {
            failed(e);
        }
    }

    /** L'indice della raccolta come fonte della ricerca, costruito prima se manca o è vecchio. */
    static GameDatabase databaseFor(CollectionRegistry.GameCollection collection) {
        try {
            if (!CollectionIndexes.isCurrent(collection)) {
                List<File> files = CollectionIndexes.files(collection);
                File directory = CollectionIndexes.indexDirectory(collection);
                // Rebuilt from scratch: the old index would otherwise be read again as a base.
                FileOps.deleteRecursively(directory);
                if (!DatabaseActions.build(directory, collection.getName(), null, null, files, null)) {
                    return null;
                }
                CollectionIndexes.recordFiles(collection, files);
            }
        } catch (IOException e) {
            failed(e);
            return null;
        }
        return CollectionIndexes.sourceOf(collection);
    }

    /** Crea un database dai file della raccolta, col nome della raccolta. */
    static void createDatabase(CollectionRegistry.GameCollection collection) {
        try {
            List<File> files = CollectionIndexes.files(collection);
            if (!PgnFileChecker.arePgnFilesValid(files)) {
                return;
            }
            DatabaseActions.Answer answer = ChessController.getInstance()
                    .askChoice(new DatabaseActions.Request(files, false));
            if (answer.confirmed()
                    && DatabaseActions.build(DatabaseActions.newFolder(collection.getName()), collection.getName(), null,
                    null, files, answer.minElo())) {
                UiHandler.getInstance().showInfo("COLLECTIONS_DATABASE_CREATED", Map.of("NAME", collection.getName()));
            }
        } catch (IOException e) {
            failed(e);
        }
    }

    private static void failed(IOException e) {
        Log.warnWithCause("Operazione sulla raccolta non riuscita", e);
        UiHandler.getInstance().showError("COLLECTIONS_ERROR");
    }

    /** Riga della tabella: raccolta, partite dell'indice, data di modifica e stato. */
    static final class CollectionRow {

        private final CollectionRegistry.GameCollection collection;

        CollectionRow(CollectionRegistry.GameCollection collection) {
            this.collection = collection;
        }

        CollectionRegistry.GameCollection getCollection() {
            return collection;
        }

        /** Partite contate nell'indice; vuoto finché l'indice non c'è. */
        String getGames() {
            Properties properties = CollectionIndexes.load(CollectionIndexes.indexDirectory(collection));
            if (properties == null) {
                return "";
            }
            long games = 0;
            for (int i = 0; properties.getProperty("games." + i) != null; i++) {
                games += Long.parseLong(properties.getProperty("games." + i));
            }
            return TextFormat.groupThousands(games);
        }

        String getModified() {
            long modified = collection.getFolder().lastModified();
            return modified == 0 ? "" : TextFormat.formatDate(
                    Instant.ofEpochMilli(modified).atZone(ZoneId.systemDefault()).toLocalDate());
        }

        String getStatus() {
            return Messages.get(collection.isAvailable() ? "COLLECTIONS_STATUS_OK" : "COLLECTIONS_STATUS_MISSING");
        }
    }

    /** Pulsanti abilitati. */
    record CollectionButtonState(boolean canOpen, boolean canRename, boolean canRelocate, boolean canRemove,
                                 boolean canSearch, boolean canCreateDatabase) {
    }
}
