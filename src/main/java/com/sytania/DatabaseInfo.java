/*
 * What a database folder says about itself in its database.properties: name, game count, creation
 * and update dates, and whether the folder holds a database of this format. DatabaseFiles.scanDatabases
 * reads one for each folder; DatabaseManager and GameTexts read it through GameDatabase.
 */
package com.sytania;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Dati di un database letti dalle sue proprietà. */
public final class DatabaseInfo {

    /** Stato della cartella. */
    public enum Kind {
        /** Database leggibile. */
        VALID,
        /** Database di un altro formato. */
        OTHER_FORMAT,
        /** Proprietà o file mancanti o illeggibili. */
        INVALID
    }

    private final File directory;
    private final String name;
    private final long gameCount;
    private final String date;
    private final String modified;
    private final Kind format;

    private DatabaseInfo(File directory, String name, long gameCount, String date, String modified, Kind format) {
        this.directory = directory;
        this.name = name;
        this.gameCount = gameCount;
        this.date = date;
        this.modified = modified;
        this.format = format;
    }

    /** Legge le proprietà della cartella; una cartella senza proprietà leggibili è {@link Kind#INVALID}.
     *
     * @param directory Cartella del database
     * @return I dati del database */
    public static DatabaseInfo read(File directory) {
        Properties properties = new Properties();
        try (var reader = new InputStreamReader(
                new FileInputStream(new File(directory, DatabaseFiles.DATABASE_PROPERTIES_FILE)), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            return new DatabaseInfo(directory, directory.getName(), 0, null, null, Kind.INVALID);
        }
        String name = properties.getProperty(DatabaseFiles.KEY_NAME, directory.getName());
        Kind kind;
        long games = 0;
        try {
            games = Long.parseLong(properties.getProperty(DatabaseFiles.KEY_GAMES, "0").trim());
            kind = Integer.parseInt(properties.getProperty(DatabaseFiles.KEY_FORMAT, "").trim()) != DatabaseFiles.FORMAT_VERSION
                    ? Kind.OTHER_FORMAT
                    : new File(directory, DatabaseFiles.HEADERS_FILE).isFile() ? Kind.VALID : Kind.INVALID;
        } catch (NumberFormatException e) {
            kind = Kind.INVALID;
        }
        return new DatabaseInfo(directory, name, games, properties.getProperty(DatabaseFiles.KEY_CREATED),
                properties.getProperty(DatabaseFiles.KEY_UPDATED), kind);
    }

    public File getDirectory() {
        return directory;
    }

    public String getName() {
        return name;
    }

    public long getGameCount() {
        return gameCount;
    }

    /** Data di creazione, ISO, oppure {@code null}. */
    public String getDate() {
        return date;
    }

    /** Data dell'ultima modifica, ISO, oppure {@code null}. */
    public String getModified() {
        return modified;
    }

    public Kind getFormat() {
        return format;
    }

    /** Vero se la cartella non contiene un database utilizzabile. */
    public boolean isInvalid() {
        return format != Kind.VALID;
    }
}
