/*
 * Holds the constants that database writers and readers must agree on: the file names, the keys in
 * the properties file, and the numeric limits that shape the format. The search uses
 * MATERIAL_SEARCH_THRESHOLD to decide when a position match must also be checked through the
 * material index instead of the position index alone.
 */
package com.sytania;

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
}
