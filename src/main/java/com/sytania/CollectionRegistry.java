/*
 * The collections the user registered: PGN files or folders, each with a name and a number that
 * names its index folder. They are kept in collections.properties in the collections data folder,
 * as <id>.name and <id>.path.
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

/** Raccolte di partite registrate: file PGN o cartelle. */
final class CollectionRegistry {

    private static final String FILE_NAME = "collections.properties";

    private CollectionRegistry() {
    }

    /** Cartella delle raccolte e dei loro indici. */
    static File getDirectory() {
        return AppPaths.resolveDataFile(FolderNames.COLLECTIONS_FOLDER);
    }

    /** Le raccolte, per nome. */
    static synchronized List<GameCollection> list() throws IOException {
        Properties properties = load();
        List<GameCollection> collections = new ArrayList<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.endsWith(".path")) {
                int id = Integer.parseInt(key.substring(0, key.length() - 5));
                collections.add(new GameCollection(id, properties.getProperty(id + ".name", ""),
                        new File(properties.getProperty(key))));
            }
        }
        collections.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return collections;
    }

    /** Registra un file o una cartella; il nome è quello del file senza estensione. */
    static synchronized void add(File folder) throws IOException {
        Properties properties = load();
        int id = 1;
        while (properties.containsKey(id + ".path")) {
            id++;
        }
        properties.setProperty(id + ".name", PgnSource.baseName(folder));
        properties.setProperty(id + ".path", folder.getAbsolutePath());
        save(properties);
    }

    static synchronized void rename(GameCollection collection, String name) throws IOException {
        Properties properties = load();
        properties.setProperty(collection.getId() + ".name", name);
        save(properties);
    }

    static synchronized void relocate(GameCollection collection, File folder) throws IOException {
        Properties properties = load();
        properties.setProperty(collection.getId() + ".path", folder.getAbsolutePath());
        save(properties);
    }

    static synchronized void remove(GameCollection collection) throws IOException {
        Properties properties = load();
        properties.remove(collection.getId() + ".name");
        properties.remove(collection.getId() + ".path");
        save(properties);
    }

    private static Properties load() throws IOException {
        Properties properties = new Properties();
        File file = new File(getDirectory(), FILE_NAME);
        if (file.isFile()) {
            try (var reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        return properties;
    }

    private static void save(Properties properties) throws IOException {
        getDirectory().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(getDirectory(), FILE_NAME)),
                StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        }
    }

    /** Una raccolta: numero, nome e file o cartella delle partite. */
    static final class GameCollection {

        private final int id;
        private final String name;
        private final File folder;

        GameCollection(int id, String name, File folder) {
            this.id = id;
            this.name = name;
            this.folder = folder;
        }

        int getId() {
            return id;
        }

        String getName() {
            return name;
        }

        /** Il file PGN o la cartella della raccolta. */
        File getFolder() {
            return folder;
        }

        boolean isAvailable() {
            return folder.exists();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof GameCollection collection && collection.id == id;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }
}
