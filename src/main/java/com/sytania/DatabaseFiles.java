/*
 * Holds the constants that database writers and readers must agree on: the file names, the keys in
 * the properties file, and the numeric limits that shape the format. The search uses
 * MATERIAL_SEARCH_THRESHOLD to decide when a position match must also be checked through the
 * material index instead of the position index alone.
 */
package com.sytania;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Nomi dei file, formato e limiti condivisi dai creatori e dai lettori del
 * database.
 */
public final class DatabaseFiles {

    /** Versione del formato. */
    public static final int FORMAT_VERSION = 1;
    /** Proprietà del database. */
    public static final String DATABASE_PROPERTIES_FILE = "database.properties";
    /**
     * Keys of the database properties file. Writers and readers look values up by these exact
     * strings, so renaming one breaks that link.
     */
    public static final String KEY_FORMAT = "format";
    public static final String KEY_NAME = "name";
    public static final String KEY_GAMES = "games";
    public static final String KEY_CREATED = "created";
    public static final String KEY_UPDATED = "updated";
    /** Intestazioni di tutte le partite. */
    public static final String HEADERS_FILE = "headers.bin";
    /**
     * Text dictionaries for player and event names, kept beside the binary headers file.
     */
    public static final String PLAYERS_FILE = "players.txt";
    public static final String EVENTS_FILE = "events.txt";
    /** Dizionario delle FEN iniziali. */
    public static final String FENS_FILE = "fens.txt";
    /** Movimenti compatti di ogni partita. */
    public static final String MOVES_FILE = "moves.bin";
    /**
     * Index for the moves file, kept under its own name beside the data it points into.
     */
    public static final String MOVES_INDEX_FILE = "moves.idx";
    /** Testo PGN delle partite. */
    public static final String PGN_FILE = "pgn.bin";
    /**
     * Index for the PGN text file, paired with it the same way as the moves index.
     */
    public static final String PGN_INDEX_FILE = "pgn.idx";
    /** Dimensione dei blocchi. */
    public static final int CHUNK_SIZE = 128;
    /** Indice posizionale: chiavi. */
    public static final String POSITION_KEYS_FILE = "positions.keys";
    /** Indice posizionale: liste delle partite per chiave. */
    public static final String POSITION_POSTINGS_FILE = "positions.post";
    /** Semimosse oltre le quali una posizione si cerca tramite l'indice materiale. */
    public static final int MATERIAL_SEARCH_THRESHOLD = 40;
    /** Chiavi materiale. */
    public static final String MATERIAL_KEYS_FILE = "material.keys";
    /** Array di {@code gameId:word} raggruppati per chiave materiale. */
    public static final String MATERIAL_POSTINGS_FILE = "material.post";
    /** Suffissi dei file in creazione e delle copie precedenti. */
    public static final String TEMP_SUFFIX = ".creating";
    /**
     * Both suffixes are appended to the names above, so any of these files can exist in a
     * temporary or a previous form next to the current one.
     */
    public static final String BACKUP_SUFFIX = ".old";

    /**
     * Constants only, so the class cannot be instantiated.
     */
    private DatabaseFiles() {}

    /** Crea la cartella se manca. */
    public static void ensureDirectory(File directory) {
        directory.mkdirs();
    }

    /** I database delle sottocartelle, per nome; le cartelle temporanee e le copie sono escluse. */
    public static List<DatabaseInfo> scanDatabases(File directory) {
        List<DatabaseInfo> entries = new ArrayList<>();
        File[] children = directory.listFiles(File::isDirectory);
        if (children == null) {
            return entries;
        }
        for (File child : children) {
            if (!child.getName().endsWith(TEMP_SUFFIX) && !child.getName().endsWith(BACKUP_SUFFIX)) {
                entries.add(DatabaseInfo.read(child));
            }
        }
        entries.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return entries;
    }

    /** Vero se un altro database, diverso da quello nella cartella self, ha già il nome indicato. */
    public static boolean isNameTaken(List<DatabaseInfo> entries, String name, File self) {
        for (DatabaseInfo entry : entries) {
            if (!entry.getDirectory().equals(self) && entry.getName().trim().equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Scrive il nuovo nome nelle proprietà del database; la cartella resta la stessa. */
    public static void renameDatabase(File directory, String name) throws IOException {
        File file = new File(directory, DATABASE_PROPERTIES_FILE);
        Properties properties = new Properties();
        try (var reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        properties.setProperty(KEY_NAME, name);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        }
    }

    /** Cancella la cartella del database con tutti i suoi file. */
    public static void deleteDatabase(File directory) throws IOException {
        FileOps.deleteRecursively(directory);
    }
}
