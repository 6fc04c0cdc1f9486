/*
 * Keeps a local puzzle pool and a list of added puzzles up to date in the background. visit starts
 * a single-thread executor that waits and then calls refresh. refresh uses the dates in the
 * properties file to decide whether to download the pool and whether to merge new puzzles into
 * added.tsv. downloadPool streams the compressed CSV through importPuzzles into the pool, and
 * finish stops a running download through the shared Cancellation. All file writes go through
 * AtomicFiles.
 */
package com.sytania;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Aggiornamento in background dei problemi di tattica dal database di Lichess: scarica periodicamente il pool dei
 * problemi e ne aggiunge al piu' una volta al giorno una parte ai problemi dell'utente. Le date sono tenute nel file
 * {@link #PROPERTIES_FILE_NAME}.
 */
public final class PuzzleDownloader implements Visitor {

    /** Da dove scaricare il CSV compresso dei problemi */
    static final String PUZZLE_URL= "https://database.lichess.org/lichess_db_puzzle.csv.zst";

    /** Proprieta' di sistema che sostituisce {@link #PUZZLE_URL} */
    static final String PUZZLE_URL_PROPERTY= "sytania.lichessPuzzleUrl";

    /** Problemi presi dal pool a ogni aggiunta */
    static final int BATCH_SIZE= 100;

    /** Giorni dopo i quali il pool va scaricato di nuovo */
    static final int POOL_MAX_AGE_DAYS= 30;

    /** Attesa dall'avvio prima del tentativo di scaricamento */
    private static final long WAIT_MILLIS= 5 * 60 * 1000L;

    /** File delle date nella cartella dei problemi */
    static final String PROPERTIES_FILE_NAME= "download.properties";

    /** Giorno dell'ultimo tentativo di scaricamento: al massimo uno al giorno */
    private static final String TRIED_KEY= "TRIED";

    /** Giorno dell'ultimo controllo riuscito del pool */
    private static final String POOL_CHECKED_KEY= "POOL_CHECKED";

    /** Data del CSV importato, in formato HTTP, per la richiesta condizionale */
    private static final String POOL_DATE_KEY= "POOL_DATE";

    /** Giorno dell'ultima aggiunta di problemi dal pool */
    private static final String ADDED_KEY= "ADDED";

    @Inject
    private PuzzleSource puzzleSource;
    @Inject
    private LicenseManager poolSource;

    /**
     * Created only when downloading is enabled, and left null otherwise.
     */
    private ExecutorService executor;

    /** Annulla lo scaricamento in corso alla chiusura */
    private final HttpUtils.Cancellation cancellation= new HttpUtils.Cancellation();

    @Override
    public void visit(BeanInitReport report) {
        // With downloading disabled, no executor is created and nothing runs.
        if (!Settings.isTacticsDownload()) {
            return;
        }
        File downloadFolder= AppPaths.resolveDataFile("tactics");
        executor= ConcurrencyUtil.newSingleThreadExecutor(PuzzleDownloader.class.getSimpleName());
        executor.execute(()-> {
            // Attesa dopo l'avvio, poi aggiornamento se consentito
            if (ConcurrencyUtil.sleepUnlessShutdown(WAIT_MILLIS) && poolSource.isValid()) {
                refresh(downloadFolder, LocalDate.now(), new Random());
            }
        });
    }

    @Override
    public void finish() {
        cancellation.cancel();
    }

    /** Mantenimento dei problemi: se il pool manca o e' vecchio di {@link #POOL_MAX_AGE_DAYS} giorni lo si scarica,
     *  con un tentativo al massimo al giorno; poi, una volta al giorno, si aggiungono problemi dal pool. Il giorno si
     *  da' dall'esterno. */
    void refresh(File folder, LocalDate today, Random random) {
        try {
            Properties dates= loadProperties(new File(folder, PROPERTIES_FILE_NAME));
            File pool= new File(folder, "pool.tsv");
            // The pool counts as expired when pool.tsv is missing or when isPoolStale finds the
            // last successful check too old.
            boolean expired= !pool.isFile() || isPoolStale(dates.getProperty(POOL_CHECKED_KEY), today, POOL_MAX_AGE_DAYS);
            // The setting is read again here, after the start-up wait, and again before merging.
            if (expired && !today.toString().equals(dates.getProperty(TRIED_KEY)) && Settings.isTacticsDownload()) {
                // Il tentativo si segna prima di scaricare
                dates.setProperty(TRIED_KEY, today.toString());
                // Because TRIED is saved before the download starts, a download that fails or is
                // interrupted is not retried until the next day.
                saveProperties(folder, dates);
                downloadPool(folder, pool, dates, today);
            }
            // Merging needs a pool on disk and runs at most once per day. ADDED is saved only
            // after mergeAddedPuzzles returns, so a merge that throws is tried again on the next
            // refresh.
            if (pool.isFile() && !today.toString().equals(dates.getProperty(ADDED_KEY))
                    && Settings.isTacticsDownload()) {
                mergeAddedPuzzles(folder, pool, random);
                dates.setProperty(ADDED_KEY, today.toString());
                saveProperties(folder, dates);
            }
        } catch (IOException e) {
            // Errors are not logged while the application is shutting down.
            if (!ConcurrencyUtil.isShuttingDown() && Log.isWarnEnabled()) {
                Log.warn("Problemi di tattica da Lichess non scaricati: " + e);
            }
        }
    }

    /** Scarica il CSV nel pool, con richiesta condizionale sulla data in {@link #POOL_DATE_KEY}: una risposta 304
     *  lascia il pool com'e' e conta come controllo riuscito
     *  @throws IOException se lo scaricamento o il salvataggio falliscono */
    private void downloadPool(File folder, File pool, Properties dates, LocalDate today) throws IOException {
        // Almeno 10000 problemi, o la meta' di quelli gia' nel pool
        int taken= PuzzleFiles.read(pool).size();
        // Example: a pool of 30000 puzzles gives a target of 15000, and one of 5000 gives 10000.
        int targetTaken= Math.max(10000, taken / 2);
        Map<String, String> reqHeaders= Map.of();
        String etag= dates.getProperty(POOL_DATE_KEY);
        // The conditional header is sent only when the pool already holds puzzles and the stored
        // value parses as an RFC 1123 date. An empty pool therefore always gets a full download.
        if (taken > 0 && isHttpDate(etag)) {
            reqHeaders= Map.of("If-Modified-Since", etag.trim());
        }
        // The server time is fetched before the download and becomes the new POOL_DATE. When it is
        // null, the old value is removed, so the next request is unconditional.
        String url= System.getProperty(PUZZLE_URL_PROPERTY, PUZZLE_URL);
        Instant startTime= HttpUtils.getServerTime(url, 12000);
        try {
            Integer imported= HttpUtils.postWithHandler(url, reqHeaders, null, null,
                    12000, cancellation,
                    stream-> importPuzzles(stream, pool, targetTaken));
            // A negative result returns without saving POOL_DATE or POOL_CHECKED. The pool stays
            // expired and is tried again on a later day.
            if (imported < 0) {
                return;
            }
            if (startTime != null) {
                dates.setProperty(POOL_DATE_KEY, DateTimeFormatter.RFC_1123_DATE_TIME.format(startTime.atZone(ZoneOffset.UTC)));
            } else {
                dates.remove(POOL_DATE_KEY);
            }
        } catch (HttpUtils.HttpStatusException statusError) {
            // A 304 falls through and records the check day, just like a completed download. Any
            // other status propagates up to refresh.
            if (statusError.getStatusCode() != 304) {
                throw statusError;
            }
        }
        dates.setProperty(POOL_CHECKED_KEY, today.toString());
        saveProperties(folder, dates);
    }

    /** {@code true} se il testo e' una data nel formato RFC 1123; {@code false} se manca o e' in altro formato */
    static boolean isHttpDate(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }
        try {
            DateTimeFormatter.RFC_1123_DATE_TIME.parse(text.trim());
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /** Decomprime il CSV scaricato e ne importa nel pool fino a {@code maxTaken} problemi, fermandosi alla chiusura
     *  o all'annullamento
     *  @return il risultato di {@link PuzzleFiles#importReader} */
    private int importPuzzles(InputStream stream, File pool, int maxTaken) throws IOException {
        InputStream data= PgnSource.wrapZstd(stream, new File("lichess_db_puzzle.csv.zst"));
        try (BufferedReader reader= new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8))) {
            // The stop check is polled during the import, so finish or shutdown ends it early.
            return PuzzleFiles.importReader(reader, pool, 100000, maxTaken,
                    ()-> ConcurrencyUtil.isShuttingDown() || cancellation.isCancelled());
        }
    }

    /** Aggiorna il file dei problemi aggiunti: toglie quelli ora presenti nel programma e aggiunge problemi nuovi
     *  presi dal pool. Riscrive il file solo se qualcosa cambia
     *  @throws IOException se la scrittura fallisce */
    private void mergeAddedPuzzles(File folder, File pool, Random random) throws IOException {
        File file= new File(folder, "added.tsv");
        // These ids decide which already-added puzzles are dropped. Together with the ids of the
        // kept puzzles, they also decide which pool puzzles pickNew must skip.
        Set<String> forsaken= PuzzleCatalog.triedIds();

        List<Puzzle> kept= PuzzleFiles.read(file);
        List<Puzzle> keptSince= PuzzleFiles.without(kept, forsaken);
        Set<String> dismissed= PuzzleFiles.idsOf(keptSince);
        dismissed.addAll(forsaken);

        List<Puzzle> pickedPool= PuzzleFiles.read(pool);
        List<Puzzle> fresh= PuzzleFiles.pickNew(pickedPool, dismissed, puzzleSource.getOrigin().getName(),
                BATCH_SIZE, random);

        // When nothing is new and nothing was removed, added.tsv is left untouched.
        if (fresh.isEmpty() && keptSince.size() == kept.size()) {
            return;
        }

        // Kept puzzles come first, followed by the fresh ones.
        List<Puzzle> result= new ArrayList<>(keptSince);
        result.addAll(fresh);
        AtomicFiles.writeLines(file, "tactics-added-", result.stream().map(PuzzleFiles::toLine).toList(),
                StandardCharsets.UTF_8);
        EventDispatcher.getInstance().getContext().getBean(PuzzleCatalog.class).reload();
        if (Log.isInfoEnabled()) {
            Log.info("Problemi di tattica da Lichess: " + fresh.size() + " aggiunti, " + (kept.size() - keptSince.size())
                    + " tolti perche' ora nel programma, " + result.size() + " in tutto");
        }
    }

    /** @param refresh giorno dell'ultimo controllo del pool
     *  @param maxAgeDays giorni dopo i quali il pool e' vecchio
     *  @return {@code true} se il giorno manca, non e' leggibile o e' vecchio di almeno {@code maxAgeDays} giorni */
    static boolean isPoolStale(String refresh, LocalDate today, int maxAgeDays) {
        if (refresh == null || refresh.isBlank()) {
            return true;
        }
        try {
            // Example with maxAgeDays 30: if the check was 29 days ago, the check day plus 30 is
            // tomorrow, which is after today, so the pool is fresh. If it was 30 days ago, the sum
            // is exactly today, which is not after today, so the pool is stale.
            return !LocalDate.parse(refresh.trim()).plusDays(maxAgeDays).isAfter(today);
        } catch (DateTimeParseException e) {
            // Data illeggibile: si riscarica
            return true;
        }
    }

    /** Legge le date dei problemi scaricati; file assente o illeggibile da' una tabella vuota */
    static Properties loadProperties(File file) {
        Properties properties= new Properties();
        // IllegalArgumentException covers malformed escapes rejected by Properties.load. Either
        // failure discards whatever was read and returns an empty table, which makes the pool look
        // expired.
        if (file.isFile()) {
            try (InputStream in= Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException | IllegalArgumentException e) {
                if (Log.isWarnEnabled()) {
                    Log.warn("Date dei problemi scaricati non leggibili, si riparte da zero: " + e);
                }
                return new Properties();
            }
        }
        return properties;
    }

    /** @throws IOException se la scrittura fallisce
     *  @see #loadProperties(File) */
    private void saveProperties(File folder, Properties properties) throws IOException {
        // The folder is created first, since refresh may save the dates before any pool file
        // exists.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Impossibile creare la cartella " + folder.getAbsolutePath());
        }
        File file= new File(folder, PROPERTIES_FILE_NAME);
        AtomicFiles.writeAtomically(file, "tactics-dl-", stream-> properties.store(stream,
                "Problemi di tattica scaricati da Lichess"));
    }
}
