/*
 * The index of each collection: a game database built by DatabaseCreator in the collections
 * folder under the collection's number, plus files.properties with the PGN files it was built
 * from, their game counts and a stamp of their sizes and dates. A game id of the index is the
 * running number of the game across those files, so locate turns it back into a file and the
 * game's index in it. The index is current while the stamp matches the files.
 */
package com.sytania;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

/** Indici delle raccolte. */
final class CollectionIndexes {

    private static final String FILES_FILE = "files.properties";

    private CollectionIndexes() {
    }

    /** Partita di una raccolta: il file e la sua posizione nel file. */
    record GameLocation(File file, int index) {
    }

    /** Cartella dell'indice della raccolta. */
    static File indexDirectory(CollectionRegistry.GameCollection collection) {
        return new File(CollectionRegistry.getDirectory(), String.valueOf(collection.getId()));
    }

    /** I file PGN della raccolta, in ordine di percorso. */
    static List<File> files(CollectionRegistry.GameCollection collection) throws IOException {
        File folder = collection.getFolder();
        if (!folder.isDirectory()) {
            return folder.isFile() ? List.of(folder) : List.of();
        }
        try (Stream<java.nio.file.Path> walk = Files.walk(folder.toPath())) {
            return walk.map(java.nio.file.Path::toFile)
                    .filter(file -> file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".pgn"))
                    .sorted().toList();
        }
    }

    private static String stamp(List<File> files) {
        StringBuilder stamp = new StringBuilder();
        for (File file : files) {
            stamp.append(file.getAbsolutePath()).append(':').append(file.length()).append(':')
                    .append(file.lastModified()).append(';');
        }
        return Integer.toHexString(stamp.toString().hashCode()) + "-" + files.size();
    }

    /** Le proprietà dell'indice, oppure {@code null} se non c'è. */
    static Properties load(File indexDirectory) {
        Properties properties = new Properties();
        try (var reader = new InputStreamReader(new FileInputStream(new File(indexDirectory, FILES_FILE)),
                StandardCharsets.UTF_8)) {
            properties.load(reader);
            return properties;
        } catch (IOException e) {
            return null;
        }
    }

    /** Vero se l'indice c'è e i file non sono cambiati da quando è stato costruito. */
    static boolean isCurrent(CollectionRegistry.GameCollection collection) throws IOException {
        Properties properties = load(indexDirectory(collection));
        return properties != null && stamp(files(collection)).equals(properties.getProperty("stamp"));
    }

    /** Registra i file da cui è stato appena costruito l'indice, con le loro partite. */
    static void recordFiles(CollectionRegistry.GameCollection collection, List<File> files) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("stamp", stamp(files));
        for (int i = 0; i < files.size(); i++) {
            properties.setProperty("file." + i, files.get(i).getAbsolutePath());
            properties.setProperty("games." + i, String.valueOf(countGames(files.get(i))));
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(
                new File(indexDirectory(collection), FILES_FILE)), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        }
    }

    /** L'indice della raccolta come fonte della ricerca, così com'è. */
    static GameDatabase sourceOf(CollectionRegistry.GameCollection collection) {
        return new GameDatabase(DatabaseInfo.read(indexDirectory(collection)), false, collection.getFolder());
    }

    private static int countGames(File file) throws IOException {
        int count = 0;
        try (InputStream in = new LineNormalizingInputStream(new BufferedInputStream(new FileInputStream(file)));
             PgnGameReader reader = new PgnGameReader(in)) {
            while (reader.readNext() != null) {
                count++;
            }
        }
        return count;
    }

    /** Il file e la posizione della partita di un indice; {@code null} per un database. */
    static GameLocation locate(GameDatabase database, int gameId) throws IOException {
        if (database.getSource().equals(database.getInfo().getDirectory())) {
            return null;
        }
        Properties properties = load(database.getInfo().getDirectory());
        if (properties == null) {
            throw new IOException("Indice della raccolta " + database.getSource() + " mancante");
        }
        int first = 0;
        for (int i = 0; properties.getProperty("file." + i) != null; i++) {
            int games = Integer.parseInt(properties.getProperty("games." + i));
            if (gameId < first + games) {
                return new GameLocation(new File(properties.getProperty("file." + i)), gameId - first);
            }
            first += games;
        }
        throw new IOException("Partita " + gameId + " fuori dall'indice di " + database.getSource());
    }

    /** Toglie gli indici che contengono il file, così che siano ricostruiti. */
    static void update(File pgnFile) {
        File[] indexes = CollectionRegistry.getDirectory().listFiles(File::isDirectory);
        for (File index : indexes == null ? new File[0] : indexes) {
            Properties properties = load(index);
            if (properties != null && properties.containsValue(pgnFile.getAbsolutePath())) {
                new File(index, FILES_FILE).delete();
            }
        }
    }

    /** Cancella gli indici di raccolte non più registrate e i resti di costruzioni interrotte. */
    static void clean() throws IOException {
        Set<String> kept = new HashSet<>();
        for (CollectionRegistry.GameCollection collection : CollectionRegistry.list()) {
            kept.add(String.valueOf(collection.getId()));
        }
        File[] children = CollectionRegistry.getDirectory().listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory() && !kept.contains(child.getName()) || child.getName().endsWith(".job")) {
                FileOps.deleteRecursively(child);
            }
        }
    }
}
