/*
 * Keeps application-managed external settings in a PropertiesStore over the given file. Reads come
 * from the store's lazily loaded cache, and each setSetting writes the file through the store and
 * may throw IOException.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;

/**
 * Impostazioni esterne dell'applicazione, in un file di stato gestito
 * dall'applicazione.
 */
public final class ExternalSettings {

    /** Nome del file delle impostazioni esterne. */
    public static final String SETTINGS_FILE_NAME = AppConfig.getInstance().getSettingsFileName();

    /**
     * Written by the store as the header comment of the properties file.
     */
    private static final String DESCRIPTION =
        "Stato di " + AppConfig.getInstance().getAppName() + ": gestito dall'applicazione";

    private final PropertiesStore store;

    public ExternalSettings(File file) {
        // The final false selects non-strict mode: malformed content found just before a write is
        // replaced with the in-memory copy instead of blocking the write.
        this.store = new PropertiesStore(file, AppConfig.getInstance().getAppFileName("state"),
                DESCRIPTION, false);
    }

    public String getSetting(String key) {
        return store.getProperty(key);
    }

    public void setSetting(String key, String value) throws IOException {
        store.put(key, value);
    }
}
