/*
 * Persists engine evaluations of repertoire moves in a properties file, keyed by the FenKeys form
 * of a FEN followed by "|" and the move. load turns each value of the form "cp:<n>" or "mate:<n>"
 * into an EvalScore and drops everything else. save encodes the map the same way and replaces the
 * whole file through AtomicFiles.writeAtomically.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Legge e scrive su un file properties le valutazioni del motore delle mosse dei
 * repertori, con chiave (posizione, mossa).
 */
final class EvalStore {

    /** Nome del file delle valutazioni. */
    static final String FILE_NAME = "evals.properties";

    private static final String HEADER_COMMENT = "Valutazioni del motore delle mosse "
            + "dei repertori: gestito da Sytania, non modificare a mano";

    private static final String KEY_SEPARATOR = "|";

    private static final String CP_PREFIX = "cp:";

    private static final String MATE_PREFIX = "mate:";

    private EvalStore() {
    }

    /** Chiave di una mossa: posizione (senza i contatori) e poi la mossa. */
    static String key(final String fen, final String move) {
        // load keeps only keys containing this separator; for example, move "e2e4" gives the
        // position key followed by "|e2e4".
        return FenKeys.key(fen) + KEY_SEPARATOR + move;
    }

    /**
     * Legge le valutazioni del repertorio; un file assente dà una mappa vuota e le
     * voci non valide sono saltate.
     */
    static Map<String, EvalScore> load(final File file) throws IOException {
        Properties properties = new Properties();
        // A missing file yields an empty map.
        if (file.isFile()) {
            try (InputStream input = new FileInputStream(file)) {
                properties.load(input);
            } catch (IllegalArgumentException e) {
                throw new IOException("File delle valutazioni dei repertori non valido: "
                        + file.getAbsolutePath(), e);
            }
        }
        Map<String, EvalScore> evals = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            EvalScore score = parseEval(properties.getProperty(key));
            // Entries whose value does not parse, or whose key lacks "|", are dropped.
            if (score != null && key.contains(KEY_SEPARATOR)) {
                evals.put(key, score);
            }
        }
        return evals;
    }

    private static EvalScore parseEval(final String field) {
        String value = StringLib.safe(field).trim();
        try {
            // For example, "cp:-35" gives centipawns −35 with no mate, and "mate:3" gives mate 3.
            // A missing prefix or a bad number gives null.
            if (value.startsWith(CP_PREFIX)) {
                return new EvalScore(Integer.parseInt(value.substring(CP_PREFIX.length())), null);
            }
            if (value.startsWith(MATE_PREFIX)) {
                return new EvalScore(null, Integer.parseInt(value.substring(MATE_PREFIX.length())));
            }
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Scrive tutte le valutazioni del repertorio, sostituendo il file. */
    static void save(final File file, final Map<String, EvalScore> evals) throws IOException {
        Properties properties = new Properties();
        for (Map.Entry<String, EvalScore> entry : evals.entrySet()) {
            EvalScore score = entry.getValue();
            // Centipawns take priority; the mate form is written only when centipawns is null.
            properties.setProperty(entry.getKey(), score.centipawns() != null
                    ? CP_PREFIX + score.centipawns()
                    : MATE_PREFIX + score.mate());
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Impossibile creare la cartella " + parent.getAbsolutePath());
        }
        // Properties.store writes the header as a comment line and escapes keys; entry order is
        // not preserved.
        AtomicFiles.writeAtomically(file, "evals-", output -> properties.store(output, HEADER_COMMENT));
    }
}
