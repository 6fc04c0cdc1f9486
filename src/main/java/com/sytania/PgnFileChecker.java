/*
 * Probes each game file in turn with PgnSource.probe, and reports the first unusable file to both
 * the log and the UI.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Controllo di validità dei file di partite.
 */
final class PgnFileChecker {

    private PgnFileChecker() { }

    /**
     * Controlla ogni file. Al primo file non utilizzabile lo registra, avvisa l'interfaccia e
     * restituisce false; un errore di I/O viene solo registrato e il controllo prosegue.
     */
    static boolean arePgnFilesValid(List<File> pgnFiles) {
        // An empty list returns true without probing anything.
        for (File file : pgnFiles) {
            try {
                PgnSource.probe(file);
            } catch (PgnException e) {
                if (Log.isWarnEnabled()) Log.warnWithCause("File delle partite non utilizzabile: " + e.getMessage(), e);
                // The UI message key is PGN_ARCHIVE_ followed by the exception kind, with the
                // absolute path as FILE.
                UiHandler.getInstance().logWarning(
                    "PGN_ARCHIVE_" + e.getKind(),
                    Map.of("FILE", file.getAbsolutePath())
                );
                // Stops at the first failing file, so later files are never probed.
                return false;
            } catch (IOException e) {
                // A read error does not fail the check, so a file that cannot be read still leaves
                // the result true.
                if (Log.isWarnEnabled()) Log.warn("Controllo del file delle partite " + file.getAbsolutePath() + " non riuscito: " + e);
            }
        }
        return true;
    }

}
