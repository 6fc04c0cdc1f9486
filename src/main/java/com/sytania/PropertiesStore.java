/*
 * A properties file with an in-memory cache loaded on first use. Each write rereads the file,
 * applies the changes, replaces the file atomically and then adopts the written set as the new
 * cache. Public methods synchronize on the instance, so cache, load error and writes stay
 * consistent between threads. loadCache records the first load failure for hasReadError, and
 * strictRead decides whether malformed content found just before a write blocks it.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * File di stato in formato properties, con una sola scrittura per
 * l'insieme di tutte le proprieta' da salvare.
 */
final class PropertiesStore {

    private final File file;

    private final String stateName;

    private final String comment;

    /**
     * Null until loadCache runs; replaced by the written set after each successful write.
     */
    private Properties properties;

    /**
     * Assigned only by a failed loadCache and never cleared, so hasReadError stays true for the
     * life of the instance.
     */
    private Exception loadError;

    /** Se vero, un file malformato non viene sovrascritto. */
    private final boolean strictRead;

    PropertiesStore(File file, String stateName, String comment, boolean strictRead) {
        this.file = file;
        this.stateName = stateName;
        this.comment = comment;
        this.strictRead = strictRead;
    }

    File getFile() {
        return file;
    }

    synchronized String getProperty(String key) {
        return loadCache().getProperty(key);
    }

    synchronized void save(Map<String, String> values) throws IOException {
        // The actual write is writeProperties, passed as the action to
        // DataFolderGuard.runIfWritable.
        DataFolderGuard.runIfWritable(file, () -> writeProperties(values));
    }

    private void writeProperties(Map<String, String> values) throws IOException {
        // The base is the file as it is now, or the cached copy when the file cannot be reread.
        Properties updated = loadProperties();
        for (Map.Entry<String, String> property : values.entrySet()) {
            // An empty value deletes the key. For example, {"a": "", "b": "x"} removes a and sets
            // b to "x".
            if (StringLib.isEmpty(property.getValue())) {
                updated.remove(property.getKey());
            } else {
                updated.setProperty(property.getKey(), property.getValue());
            }
        }

        File parent = file.getParentFile();
        // Missing parent folders are created first; an IOException is thrown when they cannot be
        // created.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Impossibile creare la cartella " + parent.getAbsolutePath());
        }
        AtomicFiles.writeAtomically(file, stateName, out -> updated.store(out, comment));
        // The cache is replaced only after writeAtomically returns, so a failed write leaves the
        // previous cache in place.
        properties = updated;
    }

    /**
     * Rilegge il file appena prima di sostituirlo. Se il file manca, o non si
     * rilegge, si usa la copia in memoria; in modalita' rigorosa un file
     * malformato blocca la scrittura.
     */
    @SuppressWarnings("java:S2095")
    private Properties loadProperties() throws SaveRejectedException {
        Properties loaded = new Properties();
        // A missing file is not an error: the result is just a copy of the cache.
        if (file.isFile()) {
            try {
                InputStream in = new FileInputStream(file);
                try (in) {
                    loaded.load(in);
                    // After a successful read, the file content alone is the base and the cache is
                    // not merged in.
                    return loaded;
                }
            } catch (IOException | IllegalArgumentException e) {
                // Properties.load throws IllegalArgumentException on malformed escapes. Only that
                // case, and only in strict mode, rejects the write; an IOException always falls
                // back to the cache.
                if (strictRead && e instanceof IllegalArgumentException) {
                    // Contenuto malformato: riscriverlo ne perderebbe il contenuto.
                    if (Log.isWarnEnabled()) {
                        Log.warn("File di stato " + file.getAbsolutePath()
                            + " non leggibile prima della scrittura, non si sovrascrive: " + e);
                    }
                    throw new SaveRejectedException(file);
                }
                if (Log.isWarnEnabled()) {
                    Log.warn("File di stato " + file.getAbsolutePath()
                        + " non riletto prima della scrittura, si usa la copia in memoria: " + e);
                }
                // Anything partly read before the failure is discarded.
                loaded = new Properties();
            }
        }
        loaded.putAll(loadCache());
        return loaded;
    }

    synchronized void put(String key, String value) throws IOException {
        // A single-entry map, so one value goes through the same merge-and-replace path as a
        // batch.
        Map<String, String> values = new LinkedHashMap<>();
        values.put(key, value);
        save(values);
    }

    /** Se il caricamento ha incontrato un errore. */
    synchronized boolean hasReadError() {
        // Forces the first load, so the answer reflects the file even if nothing has been read
        // yet.
        loadCache();
        return loadError != null;
    }

    private Properties loadCache() {
        if (properties != null) {
            return properties;
        }
        // A missing file yields an empty cache with no error recorded.
        properties = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException | IllegalArgumentException e) {
                // Discards the partly loaded content, so after a failure the store acts as empty.
                properties = new Properties();
                loadError = e;
                if (Log.isWarnEnabled()) {
                    Log.warnWithCause("File di stato " + file.getAbsolutePath()
                        + " non leggibile, si riparte da uno stato vuoto", e);
                }
            }
        }
        return properties;
    }
}
