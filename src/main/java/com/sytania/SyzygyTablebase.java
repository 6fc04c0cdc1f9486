/*
 * Syzygy tablebase helpers shared by the analyses. They detect the SyzygyPath engine option,
 * locate a tablebase directory from a looked-up setting, and check whether a position's material
 * has a matching .rtbw file. They also produce copies of engine descriptions with changed options;
 * copyDescription is used by InternalEngineAnalysis as well. The file names of the last directory
 * read are cached in static fields, guarded by the synchronized loadTablebaseNames.
 */
package com.sytania;

import it.chesslab.chessboard.Piece;
import it.chesslab.chessboard.Position;
import it.chesslab.uci.EngineOption;
import it.chesslab.uci.EngineProcessDescription;
import it.ghero.commons.StringLib;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Logica Syzygy condivisa dalle analisi: opzione {@code SyzygyPath}, ricerca della cartella
 * e verifica dei file delle tablebase.
 */
public final class SyzygyTablebase {

    /**
     * Chiave del valore che indica il percorso delle tablebase.
     */
    public static final String ENV_PATH_KEY = "SYZYGY_PATH";

    /**
     * Nome dell'opzione UCI dell'engine che indica lo {@code SyzygyPath}.
     */
    private static final String OPTION_NAME = "SyzygyPath";
    
    /**
     * Punteggio assoluto a partire dal quale il punteggio e' considerato di matto.
     */
    private static final int MATE_SCORE_THRESHOLD = 19_000;

    /**
     * Numero massimo di pezzi coperto dalle tablebase.
     */
    private static final int MAX_PIECES = 7;
    /**
     * Lettere dei pezzi nell'ordine in cui vengono scansiti.
     */
    private static final String PIECE_LETTERS = "KQRBNP";

    /**
     * Ultima cartella per la quale sono stati letti i file delle tablebase.
     */
    private static File cachedDirectory = null;

    /**
     * Nomi dei file di tablebase presenti nell'ultima cartella letta.
     */
    private static Set<String> cachedFiles = Set.of();

    /**
     * Not instantiable; all members are static.
     */
    private SyzygyTablebase() {
    }
    
    /**
     * Verifica se l'elenco delle opzioni contiene quella di SyzygyPath.
     *
     * @param options opzioni del programma
     * @return {@code true} se fra le opzioni è presente il percorso delle tablebase
     */
    static boolean hasSyzygyOption(final EngineOption[] options) {
        for (final EngineOption o : options) {
            // The match ignores case, so an option named "syzygypath" also counts.
            if (OPTION_NAME.equalsIgnoreCase(o.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifica se il punteggio indica un matto.
     *
     * @param score punteggio da verificare
     */
    public static boolean isMateScore(final int score) {
        // The threshold is inclusive on both signs: 19000 and -19500 are mate scores, 18999 is
        // not.
        return Math.abs(score) >= MATE_SCORE_THRESHOLD;
    }

    /**
     * Verifica se la cartella contiene almeno un file con estensione .rtbw.
     *
     * @param directory cartella da verificare
     * @return {@code true} se nella cartella è presente un file .rtbw
     */
    public static boolean hasTablebaseFiles(File directory) {
        // listFiles returns null when the path is not a readable directory, which yields false.
        // The extension match ignores case, so "KQvK.RTBW" counts.
        final File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".rtbw"));
        return files != null && files.length > 0;
    }

    /**
     * Restituisce la cartella da passare all'engine come {@code SyzygyPath}, se disponibile.
     *
     * @see SyzygyTablebase#hasTablebaseFiles
     */
    static File findTablebaseDirectory() {
        // A blank or missing value returns null without any warning.
        final String envPath = TranslationLookup.translate(ENV_PATH_KEY);
        if (!StringLib.isBlank(envPath)) {
            // Surrounding spaces are removed and the path is made absolute before the checks.
            final File directory = new File(envPath.trim()).getAbsoluteFile();
            // A missing directory or a directory without .rtbw files is only logged, and the
            // method falls through to null.
            if (!directory.isDirectory() || !hasTablebaseFiles(directory)) {
                if (Log.isWarnEnabled()) {
                    Log.warn("Cartella delle tablebase non trovata o senza tablebase: " + directory.getAbsolutePath());
                }
            }
            else {
                return directory;
            }
        }

        return null;
    }

    /**
     * Verifica se le tablebase della cartella coprono il materiale della posizione.
     *
     * Il nome cercato ha la forma {@code <pezzi di un colore>v<pezzi dell'altro>}, per
     * esempio {@code KNPPvKNN}, in entrambi gli ordini.
     *
     * @param tablebaseDirectory cartella che contiene i file delle tablebase Syzygy (.rtbw)
     * @param post               posizione da verificare
     * @return {@code true} se il materiale della posizione è coperto dalle tablebase della cartella
     */
    public static boolean hasTablebaseFor(File tablebaseDirectory, Position post) {
        // Costruisce le lettere dei pezzi per colore, nell'ordine di PIECE_LETTERS.
        final StringBuilder[] side = { new StringBuilder(), new StringBuilder() };
        // Counts every piece, kings included, for the 3 to MAX_PIECES range check below.
        int pieces = 0;
        // The outer loop runs over piece types and the inner one over the 64 squares, so letters
        // come out grouped in PIECE_LETTERS order. For example, a white king, rook and pawn give
        // "KRP". getType() is used as the index into PIECE_LETTERS, and getColor() as the index
        // into side.
        for (int type = 0; type < PIECE_LETTERS.length(); type++) {
            for (int position = 0; position < 64; position++) {
                Piece p = post.getPiece(position);
                if (p == null || p.getType() != type) {
                    continue;
                }
                side[p.getColor()].append(PIECE_LETTERS.charAt(type));
                pieces++;
            }
        }
        // Two pieces (bare kings) or more than 7 return false without reading the directory.
        if (pieces <= 2 || pieces > MAX_PIECES) {
            return false;
        }
        // The directory is read only after the count check passes.
        final Set<String> names = loadTablebaseNames(tablebaseDirectory);
        // Either side may come first in a file name. For white "KQ" and black "KR", both "KQvKR"
        // and "KRvKQ" are tried.
        return names.contains(side[0] + "v" + side[1])
                || names.contains(side[1] + "v" + side[0]);
    }
    
    /**
     * Restituisce i nomi (senza estensione) dei file .rtbw di una cartella, con cache
     * dell'ultima cartella letta.
     * 
     * @param dir cartella da leggere
     * @return nomi dei file delle tablebase della cartella
     */
    private static synchronized Set<String> loadTablebaseNames(final File dir) {
        // The cache is keyed by File.equals: asking again for the same directory does not read it
        // again, so files added later are seen only after another directory has been read.
        if (!dir.equals(cachedDirectory)) {
            final Set<String> names = new HashSet<>();
            // A null listing leaves the set empty, and that empty set is cached like any other.
            final File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".rtbw"));
            if (files != null) {
                for (final File f : files) {
                    // Strips the five-character extension, e.g. "KQvK.rtbw" becomes "KQvK"; an
                    // upper-case ".RTBW" is cut the same way.
                    names.add(f.getName().substring(0, f.getName().length() - ".rtbw".length()));
                }
            }
            cachedDirectory = dir;
            cachedFiles = names;
        }
        return cachedFiles;
    }

    /**
     * Restituisce una copia della descrizione con l'opzione {@code SyzygyPath} impostata,
     * o la descrizione stessa se la cartella è {@code null}.
     * 
     * @param preset             descrizione da cui generare la copia
     * @param tablebaseDirectory cartella delle tablebase
     * @return la descrizione da usare per l'engine
     */
    static EngineProcessDescription withSyzygyPath(final EngineProcessDescription preset, final File tablebaseDirectory) {
        // With no directory the same object is returned, not a copy, so changing the result would
        // change the preset.
        if (tablebaseDirectory == null) {
            return preset;
        }
        // Copia difensiva: non si muta la descrizione passata.
        final EngineProcessDescription configured = copyDescription(preset);
        // The engine receives the absolute path of the directory.
        configured.setOption(OPTION_NAME, tablebaseDirectory.getAbsolutePath());
        return configured;
    }

    /**
     * Copia di una {@link EngineProcessDescription} (nome, comando, ambiente, cartella,
     * opzioni e limite di nodi), per poterne alterare le opzioni senza mutare l'originale.
     *
     * @param src descrizione originale
     * @return la nuova copia della descrizione
     */
    static EngineProcessDescription copyDescription(final EngineProcessDescription src) {
        // The copy starts from the name, command array, environment and working directory, then
        // receives every option and the node limit.
        final EngineProcessDescription copy = new EngineProcessDescription(src.getEngineName(), src.getCommandArray(),
                src.getEnvironment(), src.getWorkingDir());
        for (final Map.Entry<String, String> e : src.getOptions().entrySet()) {
            copy.setOption(e.getKey(), e.getValue());
        }
        // The node limit is copied as well, so a copy keeps the original's go-command limit.
        copy.setGoCommandMaxNodes(src.getGoCommandMaxNodes());
        return copy;
    }

}
