/*
 * Keeps Lichess explorer results in memory, keyed by the FenKeys form of a position's FEN, and
 * backs them with one tab-separated file per AnalysisOptions. open builds the file path and loads
 * the file once. get and put work on the concurrent map, and put counts newly added keys in
 * pendingCount. save rewrites the whole file only while that count is above zero, then resets it,
 * so additions persist only after a call to save.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.ghero.commons.Validate;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache persistente su file delle risposte dell'explorer di Lichess, una voce per
 * posizione (FEN).
 */
public final class NodeCache {

    private static final String FILE_EXTENSION = ".tsv";

    private final File file;

    /**
     * A concurrent map lets get read without the object lock, while put and save synchronize on
     * it.
     */
    private final Map<String, OpeningResult> entries = new ConcurrentHashMap<>();

    /**
     * Voci nuove non ancora scritte sul file; a zero {@link #save} non scrive nulla.
     */
    private int pendingCount = 0;

    private NodeCache(final File file) {
        this.file = file;
    }

    /**
     * Apre la cache dell'explorer nella cartella indicata, un file per ogni
     * {@link AnalysisOptions}; se il file non c'è la cache parte vuota.
     */
    public static NodeCache open(final File folder, final AnalysisOptions settings) {
        Validate.notNull(folder);
        Validate.notNull(settings);
        // The file name is cacheName plus ".tsv", for example masters.tsv; the file is loaded
        // before the instance is returned.
        NodeCache cache = new NodeCache(new File(folder, cacheName(settings) + FILE_EXTENSION));
        cache.load();
        return cache;
    }

    /**
     * Nome del file della cache (senza estensione): {@code masters} per il database dei
     * maestri, altrimenti la chiave del filtro con i caratteri non alfanumerici
     * sostituiti da {@code _}.
     */
    public static String cacheName(final AnalysisOptions settings) {
        if (settings.isMasters()) {
            return "masters";
        }
        // Hyphens are kept along with letters and digits; for example, "a b/c-d" becomes
        // "a_b_c-d".
        return settings.configKey().replaceAll("[^A-Za-z0-9-]", "_");
    }

    /**
     * Carica il contenuto del file di cache: le righe malformate sono saltate e un
     * file illeggibile lascia la cache vuota.
     */
    private void load() {
        // A missing file, or a path that is a directory, leaves the cache empty without any error.
        if (!file.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // The limit −1 keeps trailing empty fields, so a position with no moves still
                // yields five fields with an empty last one. Lines with any other field count are
                // skipped.
                String[] fields = line.split("\t", -1);
                if (fields.length == 5) {
                    OpeningResult result = parseLine(fields);
                    if (result != null) {
                        // If a key appears twice, the later line wins.
                        entries.put(fields[0], result);
                    }
                }
            }
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warn("Cache dell'explorer di Lichess non leggibile, ignorata: "
                        + file.getAbsolutePath() + ": " + e);
            }
            // A read failure discards everything already parsed, leaving an empty cache.
            entries.clear();
        }
    }

    /**
     * Interpreta un record di cache; {@code null} se è malformato o se un contatore
     * totale o il conteggio di una mossa è negativo.
     */
    private static OpeningResult parseLine(final String[] fields) {
        try {
            long whiteWins = Long.parseLong(fields[1]);
            long draws = Long.parseLong(fields[2]);
            long blackWins = Long.parseLong(fields[3]);
            // Only the three totals and each move's count are checked for sign.
            if (whiteWins < 0 || draws < 0 || blackWins < 0) {
                return null;
            }
            List<OpeningResult.ExplorerMove> moves = new ArrayList<>();
            if (!fields[4].isEmpty()) {
                // Moves are separated by "|" and each is "move:count:white:black", for example
                // "e4:120:50:40". One malformed move rejects the whole line.
                for (String moveText : fields[4].split("\\|")) {
                    String[] parts = moveText.split(":", -1);
                    if (parts.length != 4 || parts[0].isEmpty()) {
                        return null;
                    }
                    long count = Long.parseLong(parts[1]);
                    if (count < 0) {
                        return null;
                    }
                    moves.add(new OpeningResult.ExplorerMove(parts[0], count,
                            Long.parseLong(parts[2]), Long.parseLong(parts[3])));
                }
            }
            return new OpeningResult(whiteWins, draws, blackWins, moves);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** L'esito in cache della posizione indicata, oppure {@code null} se non presente. */
    public OpeningResult get(final CompletePosition position) {
        // Reads the map without taking the lock that put and save hold.
        return entries.get(FenKeys.key(position.getFen()));
    }

    /** Registra (o aggiorna) l'esito per la posizione indicata. */
    public synchronized void put(final CompletePosition position, final OpeningResult result) {
        Validate.notNull(result);
        // Replacing an existing key does not raise pendingCount, so an update alone does not make
        // save write.
        if (entries.put(FenKeys.key(position.getFen()), result) == null) {
            pendingCount += 1;
        }
    }

    /**
     * Le voci aggiunte da quando il file è stato scritto l'ultima volta; a {@code 0}
     * {@link #save} non scrive nulla.
     */
    public synchronized int getPendingCount() {
        return pendingCount;
    }

    /**
     * Riscrive il file con tutte le voci, se ce ne sono di nuove.
     */
    public synchronized void save() throws IOException {
        if (pendingCount == 0) {
            return;
        }
        File parent = file.getParentFile();
        // The parent folder is created on first save when it is missing.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Impossibile creare la cartella " + parent.getAbsolutePath());
        }
        // The whole map is written through AtomicFiles.writeAtomically with the "lichess-cache-"
        // prefix. Line order follows the map's iteration order and is not stable.
        AtomicFiles.writeAtomically(file, "lichess-cache-", stream -> {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
            for (Map.Entry<String, OpeningResult> entry : entries.entrySet()) {
                writer.write(formatLine(entry.getKey(), entry.getValue()));
                writer.write('\n');
            }
            writer.flush();
        });
        // The count resets only after the write returns; if the write throws, the count stays and
        // a later save tries again.
        pendingCount = 0;
    }

    /** Riga del file: chiave, contatori del totale, mosse separate da {@code |}. */
    private static String formatLine(final String key, final OpeningResult result) {
        StringBuilder moves = new StringBuilder();
        for (OpeningResult.ExplorerMove move : result.moves()) {
            if (moves.length() > 0) {
                moves.append('|');
            }
            moves.append(move.move()).append(':').append(move.count()).append(':')
                    .append(move.white()).append(':').append(move.black());
        }
        // Produces the five fields parseLine expects, for example key, 10, 5, 3 and
        // "e4:8:4:2|d4:2:1:1" separated by tabs.
        return key + "\t" + result.whiteWins() + "\t" + result.draws() + "\t" + result.blackWins()
                + "\t" + moves;
    }
}
