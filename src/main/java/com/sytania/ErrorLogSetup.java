/*
 * Sends the log to a file in the installation's logs folder, where LogExporter collects it for the
 * support zip. SLF4J hands every message to java.util.logging (the slf4j-jdk14 binding), and this
 * class adds a file handler to its root logger, beside the console one.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Scrittura del log su file, nella cartella dei log dell'installazione.
 */
public final class ErrorLogSetup {

    /** Dimensione massima di un file di log, in byte. */
    private static final int LIMIT = 5 * 1024 * 1024;

    /** File di log tenuti a rotazione. */
    private static final int COUNT = 3;

    private ErrorLogSetup() {
    }

    /**
     * Apre il file di log nella cartella indicata, creandola se manca. Un errore lascia il solo
     * log su console.
     *
     * @param logsFolder la cartella dei log
     * @param propertiesFile il file delle impostazioni dell'installazione (non vi si legge nulla
     *                       che riguardi il log)
     */
    public static void configure(File logsFolder, File propertiesFile) {
        try {
            if (!logsFolder.isDirectory() && !logsFolder.mkdirs()) {
                throw new IOException("Impossibile creare la cartella " + logsFolder.getAbsolutePath());
            }
            // %g numbers the rotated files: sytania0.log, sytania1.log, ...
            String pattern = new File(logsFolder.getAbsolutePath().replace("%", "%%"), "sytania%g.log").getPath();
            FileHandler handler = new FileHandler(pattern, LIMIT, COUNT, true);
            handler.setEncoding(StandardCharsets.UTF_8.name());
            handler.setFormatter(new SimpleFormatter());
            Logger.getLogger("").addHandler(handler);
        } catch (IOException | RuntimeException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Log su file non disponibile in " + logsFolder.getAbsolutePath(), e);
            }
        }
    }
}
