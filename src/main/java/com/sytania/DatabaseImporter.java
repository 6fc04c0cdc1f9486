/*
 * Entry point of a child process that builds a game database from a properties job file. It loads
 * the output folder, name, creation date, minimum rating, optional base database and numbered PGN
 * paths, then feeds every game to PackedFields: first those read back from the base archive, then
 * those from each source. Progress goes to standard output as text lines, PROGRESS with a
 * percentage and MESSAGE with GAMES, INDEX or RESULT, which DatabaseCreator parses; the outcome is
 * also given by the exit code. ProgressReporter holds the byte and game counters shared by the
 * reading loops.
 */
package com.sytania;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Crea il database dei PGN in un processo a sé, leggendo il file di lavoro indicato sulla riga di comando e scrivendo
 * su standard output l'avanzamento della creazione. Le partite possono essere aggiunte a un database esistente oppure
 * a uno nuovo. */
public final class DatabaseImporter {

    /** Codice di uscita corretto. */
    static final int EXIT_OK = 0;
    /** Lettura dei PGN non riuscita. */
    static final int EXIT_IO_ERROR = 2;
    /** Memoria insufficiente. */
    static final int EXIT_OUT_OF_MEMORY = 3;
    /** Nessuna partita da indicizzare. */
    static final int EXIT_NO_GAMES = 4;

    /** Prefisso del protocollo di avanzamento: percentuale completa, `PROGRESS 37`. */
    static final String PROGRESS_PREFIX = "PROGRESS ";

    /** Prefisso del protocollo di messaggio: messaggio grezzo della creazione, `MESSAGE GAMES 2000`. */
    static final String MESSAGE_PREFIX = "MESSAGE ";

    /** Prefisso del messaggio `GAMES`. */
    static final String GAMES_PREFIX = "GAMES ";

    /** Messaggio `INDEX`. */
    static final String INDEX_MARKER = "INDEX";

    /** Prefisso del messaggio `RESULT`. */
    static final String RESULT_PREFIX = "RESULT ";

    /** Chiave della cartella del database, nel file di lavoro. */
    static final String OUTPUT_KEY = "output";

    /** Chiave del nome del database, nel file di lavoro. */
    static final String NAME_KEY = "name";

    /** Chiave della data di creazione, nel file di lavoro. */
    static final String CREATED_KEY = "created";

    /** Chiave del punteggio minimo, nel file di lavoro. */
    static final String MIN_ELO_KEY = "minElo";

    /** Chiave del database da estendere, nel file di lavoro. */
    static final String BASE_KEY = "base";

    /** Prefisso delle chiavi numerate dei PGN, nel file di lavoro. */
    static final String PGN_KEY_PREFIX = "pgn.";

    /** Partite scritte tra due messaggi di avanzamento. */
    private static final int GAMES_REPORT_INTERVAL = 2000;

    /** Formato della data di creazione scritta nei database. */
    public static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    private DatabaseImporter() {
    }

    /** Crea il database, col file di lavoro della riga di comando nell'argomento 0.
     *
     * @param args Argomenti dell'applicazione */
    public static void main(String[] args) {
        // Autoflush and UTF-8 make each protocol line reach the parent as soon as it is printed,
        // in the encoding the parent decodes.
        var stream = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        try {
            // The exit code returned by run becomes the process status.
            System.exit(run(new File(args[0]), stream));
        } catch (IOException e) {
            // A read error prints the exception text as a MESSAGE line before exiting with
            // EXIT_IO_ERROR, so it ends up among the parent's last output lines.
            stream.println(MESSAGE_PREFIX + e);
            System.exit(EXIT_IO_ERROR);
        } catch (OutOfMemoryError e) {
            // Running out of memory exits with EXIT_OUT_OF_MEMORY without printing anything.
            System.exit(EXIT_OUT_OF_MEMORY);
        }
    }

    /** Legge il file di lavoro, poi scrive i file del database nella sua cartella.
     *
     * @param job File di lavoro indicato nella riga di comando
     * @param stream Destinazione dell'avanzamento, su standard output
     * @return Il codice di uscita
     * @throws IOException in caso di errori di lettura o scrittura */
    static int run(File job, PrintStream stream) throws IOException {
        var properties = new Properties();
        try (var reader = new InputStreamReader(new FileInputStream(job), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        var output = new File(properties.getProperty(OUTPUT_KEY));
        var name = properties.getProperty(NAME_KEY);
        // Seconds precision: nanos are dropped before formatting with ISO_LOCAL_DATE_TIME; the
        // value becomes created when the job has none and is always passed to the second finish.
        var now = LocalDateTime.now().withNano(0).format(DATE_TIME_FORMAT);
        var created = properties.getProperty(CREATED_KEY, now);
        // A missing or negative minElo means no rating filter and is passed on as null.
        var minimum = Integer.parseInt(properties.getProperty(MIN_ELO_KEY, "-1"));
        var minElo = minimum < 0 ? null : minimum;
        var baseText = properties.getProperty(BASE_KEY, "");
        var base = baseText.isEmpty() ? null : new File(baseText);
        var sources = new ArrayList<File>();
        // PGN keys are read as pgn.0, pgn.1 and so on up to the first missing number, so with only
        // pgn.0 and pgn.2 present just pgn.0 is used.
        for (int i = 0; properties.getProperty(PGN_KEY_PREFIX + i) != null; i++) {
            sources.add(new File(properties.getProperty(PGN_KEY_PREFIX + i)));
        }
        Files.createDirectories(output.toPath());
        // The total covers both the base archive and the sources, so the percentage runs over both
        // phases.
        var progress = new ProgressReporter(stream, estimateTotalBytes(base, sources));
        try (var file = new PackedFields(output)) {
            if (base != null) {
                try (var archive = new PgnArchive.PgnArchiveReader(base)) {
                    for (String pgn; (pgn = archive.nextGame()) != null; ) {
                        try (var gameReader = new PgnGameReader(
                                new ByteArrayInputStream(pgn.getBytes(StandardCharsets.UTF_8)))) {
                            var game = gameReader.readGame();
                            if (game != null) {
                                // Games from the base are added with a null minimum, so minElo
                                // never filters them.
                                file.add(game, null);
                            }
                        }
                        // For the base, progress is the archive's current block start, which lies
                        // within the base's share of the total.
                        progress.reportBytes(archive.getBlockStart());
                        progress.countGame();
                    }
                }
            }
            // Each source's bytes are counted on top of those reached before it, which are read
            // from bytesRead into bytesBefore.
            for (var source : sources) {
                // byte già contati prima di questa fonte
                long bytesBefore = progress.bytesRead;
                try (var reader = PgnSource.open(source)) {
                    for (InputStream in; (in = reader.nextStream()) != null; ) {
                        try (var gameReader = new PgnGameReader(new LineNormalizingInputStream(in))) {
                            PgnGameReader.Game game;
                            while ((game = gameReader.readGame()) != null) {
                                file.add(game, minElo);
                                // The reader's estimate is relative to this source, so adding
                                // bytesBefore turns it into an overall count.
                                progress.reportBytes(bytesBefore + reader.estimateBytesRead());
                                progress.countGame();
                            }
                        }
                    }
                }
                // After a source the count is set to its full length, so the next source starts
                // where this one ends even if the estimate fell short.
                progress.reportBytes(bytesBefore + source.length());
            }
            // The first finish reports status 0 when nothing was written; then RESULT is printed
            // with status 0 and the exit code is EXIT_NO_GAMES, with no indexing.
            var summary = file.finish();
            // The final game count is printed even when it is not a multiple of
            // GAMES_REPORT_INTERVAL.
            stream.println(MESSAGE_PREFIX + GAMES_PREFIX + progress.gamesDone);
            if (summary.getStatus() == 0) {
                stream.println(MESSAGE_PREFIX + RESULT_PREFIX + "0 " + summary.getGames() + " "
                        + summary.getBlocks() + " " + summary.getBytes());
                return EXIT_NO_GAMES;
            }
            // INDEX marks the start of the second finish, which also takes the name, the creation
            // date and the current time.
            stream.println(MESSAGE_PREFIX + INDEX_MARKER);
            summary = file.finish(name, created, now);
            // RESULT carries four space-separated fields, status, games, blocks and bytes, in the
            // order DatabaseCreator.parseResult reads them.
            stream.println(MESSAGE_PREFIX + RESULT_PREFIX + summary.getStatus() + " " + summary.getGames() + " "
                    + summary.getBlocks() + " " + summary.getBytes());
        }
        return EXIT_OK;
    }

    /** Stima della mole totale dell'input, usata per la percentuale di avanzamento.
     *
     * @param base Database da estendere, oppure {@code null}
     * @param sources File PGN
     * @return Mole totale stimata, in byte, almeno 1 */
    private static long estimateTotalBytes(File base, List<File> sources) {
        // The base counts by the size of its pgn.bin; a missing file has length 0.
        long total = base == null ? 0L : new File(base, "pgn.bin").length();
        for (var source : sources) {
            total += source.length();
        }
        // At least 1, so the percentage computation never divides by zero, for example with empty
        // inputs.
        return Math.max(1L, total);
    }

    /** Scrive l'avanzamento su standard output. */
    private static final class ProgressReporter {

        /** Stream unico dei protocolli. */
        private final PrintStream out;

        /** Mole totale stimata. */
        private final long totalBytes;

        /** Byte letti fin qui. */
        private long bytesRead;

        /** Partite scritte fin qui. */
        private long gamesDone;

        /** Ultima percentuale scritta. */
        private int lastPercent = -1;

        /** Crea il protocollo di avanzamento.
         *
         * @param out Stream unico dei protocolli
         * @param totalBytes Mole totale stimata */
        ProgressReporter(PrintStream out, long totalBytes) {
            this.out = out;
            this.totalBytes = totalBytes;
        }

        /** Registra i byte letti, scrivendo una percentuale solo se cambia.
         *
         * @param current Byte letti in totale */
        void reportBytes(long current) {
            bytesRead = current;
            // The percentage is truncated and capped at 100: 700 bytes of 2000 give 35, and the
            // cap applies when the bytes read exceed the estimated total.
            int percent = (int) Math.min(100, current * 100 / totalBytes);
            // Only changed values are printed, so repeated calls within the same percent print
            // nothing.
            if (percent != lastPercent) {
                lastPercent = percent;
                out.println(PROGRESS_PREFIX + percent);
            }
        }

        /** Registra una partita scritta. */
        void countGame() {
            gamesDone++;
            // Every 2000th game prints a GAMES line with the running total.
            if (gamesDone % GAMES_REPORT_INTERVAL == 0) {
                out.println(MESSAGE_PREFIX + GAMES_PREFIX + gamesDone);
            }
        }
    }
}
