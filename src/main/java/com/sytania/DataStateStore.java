/*
 * Keeps data-related state in a properties file in the "state" subfolder of the data folder. The
 * PropertiesStore is created on first access from the supplier, so the file path is resolved only
 * then. The store is in strict mode and every write first checks for a load error, so a file that
 * could not be read is never overwritten by this class. visit reports that error in the startup
 * report, and finish has nothing to release.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stato applicativo legato ai dati, in un file di stato creato alla prima
 * richiesta. Un file illeggibile non viene sovrascritto.
 */
public final class DataStateStore implements Visitor {

    /** Sottocartella dei dati che contiene il file di stato. */
    public static final String STATE_DIR = "state";

    /** Nome del file di stato nella sottocartella. */
    public static final String STATE_FILE_NAME = AppConfig.getInstance().getStateFileName();

    private static final String DESCRIPTION =
        "Stato dei dati di " + AppConfig.getInstance().getAppName() + ": gestito dall'applicazione";

    /**
     * Called only once, by getStore, when the store is first needed.
     */
    private final Supplier<File> fileSupplier;

    /**
     * Null until getStore first runs; after that it is the single store for this instance.
     */
    private PropertiesStore store;

    /** Lo stato nel file predefinito, dentro la cartella dei dati. */
    public DataStateStore() {
        // The lambda defers resolveDataFile until getStore first runs, rather than resolving the
        // path in the constructor.
        this(() -> new File(
                AppPaths.resolveDataFile(STATE_DIR), STATE_FILE_NAME));
    }

    /** Lo stato nel file indicato, risolto al primo uso. */
    public DataStateStore(Supplier<File> fileSupplier) {
        this.fileSupplier = fileSupplier;
    }

    /** Segnala all'avvio un file di stato illeggibile. */
    @Override
    public void visit(BeanInitReport report) {
        // getStore loads the file here if it has not been loaded yet, so this check also performs
        // the first read.
        if (getStore().hasReadError()) {
            report.addWarning(Messages.getWithParams("STARTUP_DATA_STATE_UNREADABLE", Map.of(
                    "FILE", getStore().getFile().getAbsolutePath())));
        }
    }

    @Override
    public void finish() {
        // Nulla da spegnere
    }

    public String getState(String key) {
        // Returns null when the key is absent. A file that failed to load leaves an empty cache,
        // so every key reads as null.
        return getStore().getProperty(key);
    }

    /** Registra un valore di stato. */
    public void setState(String key, String value) throws IOException {
        // Throws SaveRejectedException before any write if the file failed to load, so the
        // readable-looking empty cache never replaces its content.
        ensureReadable();
        getStore().put(key, value);
    }

    /** Registra piu' valori di stato in una sola scrittura. */
    public void setStates(Map<String, String> values) throws IOException {
        ensureReadable();
        // One atomic write for all entries. Entries with an empty value remove their key instead
        // of storing it.
        getStore().save(values);
    }

    private void ensureReadable() throws SaveRejectedException {
        if (getStore().hasReadError()) {
            throw new SaveRejectedException(getStore().getFile());
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one store.
     */
    private synchronized PropertiesStore getStore() {
        if (store == null) {
            // The final true selects strict mode, so malformed content found when rereading before
            // a write also rejects the write.
            store = new PropertiesStore(fileSupplier.get(),
                    AppConfig.getInstance().getAppFileName("data-state"), DESCRIPTION, true);
        }
        return store;
    }
}
