/*
 * Builds a game database out of process. It writes a job file for DatabaseImporter, starts a
 * second JVM on the same class path, and turns the child's standard output lines into
 * CreationListener calls while checking the stop request. The child writes into a .creating folder
 * next to the target; only after a zero exit and a RESULT line is that folder moved over the
 * target, with a .old backup kept until the move succeeds. A pump thread feeds lines into a queue
 * and ends them with EOF_MARKER, and the finally block kills a child still alive and removes the
 * job file and temporary folder on every path.
 */
package com.sytania;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Crea un database di partite in un processo figlio, leggendone l'avanzamento dallo standard output. Il database
 * esistente è sostituito solo dopo il successo della creazione. */
public final class DatabaseCreator {

    /** Memoria minima, in MiB, del processo figlio. */
    private static final long MIN_HEAP_MB = 2048;

    /** Righe di output ricordate per il messaggio d'errore. */
    private static final int MAX_LOG_LINES = 20;

    /** Tentativi per cancellare la cartella temporanea. */
    private static final int DELETE_ATTEMPTS = 15;

    /** Pausa tra i tentativi per cancellare la cartella temporanea. */
    private static final long DELETE_RETRY_MILLIS = 200;

    /** Esecutore che legge l'output del processo figlio. */
    private static final ExecutorService executor =
            ConcurrencyUtil.newSingleThreadExecutor(DatabaseCreator.class.getSimpleName());

    /** Segnale locale di fine output. */
    private static final String EOF_MARKER = "\0";

    private DatabaseCreator() {
    }

    /** Costruisce il database nella cartella temporanea, in un processo figlio, poi lo mette al posto di quello
     * esistente. Tra un messaggio e l'altro dell'output del figlio controlla la richiesta di interruzione.
     *
     * @param output File del database da creare
     * @param name Nome del database
     * @param created Data di creazione, oppure {@code null} se non nota
     * @param base Database da estendere, oppure {@code null} per un nuovo database
     * @param pgnFiles File PGN da aggiungere
     * @param minElo Punteggio minimo delle partite da indicizzare, oppure {@code null}
     * @param listener Destinazione dell'avanzamento
     * @param stopped Richiede l'interruzione del lavoro
     * @return L'esito della creazione, oppure {@code null} se interrotta
     * @throws DatabaseBuildException in caso di errori di creazione, lasciando il database invariato */
    public static PackedFields.Summary create(final File output, final String name, final String created,
                                              final File base, final List<File> pgnFiles, final Integer minElo,
                                              final CreationListener listener, final BooleanSupplier stopped)
            throws DatabaseBuildException {
        // The temporary folder and job file sit beside the target, so a target named games gives
        // games.creating and games.job.
        final File temporary = new File(output.getParentFile(), output.getName() + ".creating");
        final File job = new File(output.getParentFile(), output.getName() + ".job");
        // A folder left by an earlier interrupted run is removed first, so the child always starts
        // with an empty output.
        try {
            // residui di una creazione interrotta
            FileOps.deleteRecursively(temporary);
            writeJobFile(job, temporary, name, created, base, pgnFiles, minElo);
        } catch (final IOException e) {
            // Failures in both the cleanup and the job writing are reported as READ_FAILED.
            throw new DatabaseBuildException(DatabaseBuildException.ErrorKind.READ_FAILED,
                    "Preparazione della creazione del database non riuscita", e);
        }
        final List<String> command = new ArrayList<>();
        // Uses the java launcher of the running runtime, java.exe on Windows.
        command.add(new File(new File(System.getProperty("java.home"), "bin"),
                isWindows() ? "java.exe" : "java").getAbsolutePath());
        // Heap limit from maxHeapMb: half of system memory, at least 2048 MB.
        command.add("-Xmx" + maxHeapMb() + "m");
        // On running out of memory the child JVM exits instead of continuing, so the failure shows
        // as an exit status.
        command.add("-XX:+ExitOnOutOfMemoryError");
        // UTF-8 on the child's standard output matches the UTF-8 decoding in pumpOutput.
        command.add("-Dstdout.encoding=UTF-8");
        command.add("--sun-misc-unsafe-memory-access=allow");
        command.add("-cp");
        // The child gets the parent's class path, so DatabaseImporter and its dependencies resolve
        // the same way.
        command.add(System.getProperty("java.class.path"));
        command.add(DatabaseImporter.class.getName());
        command.add(job.getAbsolutePath());
        if (Log.isInfoEnabled()) {
            Log.info("Creazione del database " + output.getAbsolutePath()
                    + " (" + (base == null ? "nuovo" : "aggiunta di PGN") + ", " + pgnFiles.size() + " PGN, minElo="
                    + (minElo == null ? "nessuno" : minElo) + ", -Xmx" + maxHeapMb() + "m)");
        }
        final Process process;
        try {
            // Standard error is merged into standard output, so stack traces and JVM messages also
            // arrive as lines and join the last output kept for error texts.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (final IOException e) {
            // The child never ran, so only the job file needs removing here.
            deleteQuietly(job);
            throw new DatabaseBuildException(DatabaseBuildException.ErrorKind.CANNOT_START,
                    "Avvio della creazione del database non riuscito", e);
        }
        try {
            final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
            // Reading runs on the shared executor, so this thread can keep polling for the stop
            // request while the child writes.
            executor.execute(() -> pumpOutput(process, queue));
            final Deque<String> lastLines = new ArrayDeque<>();
            PackedFields.Summary summary = null;
            while (true) {
                // Checked before every poll, so a stop is noticed within about 200 ms even when
                // the child is silent; returning null runs the finally block, which kills the
                // child and removes the folder.
                if (stopped.getAsBoolean()) {
                    // la cartella incompleta è cancellata alla fine
                    if (Log.isInfoEnabled()) {
                        Log.info("Creazione del database annullata");
                    }
                    return null;
                }
                final String line = queue.poll(200, TimeUnit.MILLISECONDS);
                if (line == null) {
                    continue;
                }
                // The marker comes from pumpOutput's finally block, so it arrives once the child's
                // output closes or reading fails.
                if (EOF_MARKER.equals(line)) {
                    break;
                }
                // PROGRESS lines are neither logged nor kept; the number after the prefix goes
                // straight to onPercent.
                if (line.startsWith(DatabaseImporter.PROGRESS_PREFIX)) {
                    listener.onPercent(
                            Integer.parseInt(line.substring(DatabaseImporter.PROGRESS_PREFIX.length()).trim()));
                    continue;
                }
                // Lines without the MESSAGE prefix, such as merged error output, are handled
                // unchanged as messages.
                String message = line.startsWith(DatabaseImporter.MESSAGE_PREFIX)
                        ? line.substring(DatabaseImporter.MESSAGE_PREFIX.length()) : line;
                if (message.startsWith(DatabaseImporter.GAMES_PREFIX)) {
                    listener.onGames(Long.parseLong(
                            message.substring(DatabaseImporter.GAMES_PREFIX.length()).trim()));
                    continue;
                }
                if (message.equals(DatabaseImporter.INDEX_MARKER)) {
                    listener.onIndexed();
                    continue;
                }
                if (message.startsWith(DatabaseImporter.RESULT_PREFIX)) {
                    // RESULT is not followed by continue, so besides being parsed it is also
                    // logged and kept among the last lines.
                    summary = parseResult(message.substring(DatabaseImporter.RESULT_PREFIX.length()));
                }
                if (Log.isDebugEnabled()) {
                    Log.debug("Creazione del database> " + message);
                }
                // Keeps a sliding window of the last 20 message lines for error texts.
                lastLines.addLast(message);
                if (lastLines.size() > MAX_LOG_LINES) {
                    lastLines.removeFirst();
                }
            }
            // The exit status is read only after the output has ended.
            final int status = process.waitFor();
            if (status != 0) {
                final DatabaseBuildException.ErrorKind kind;
                // Exit codes from DatabaseImporter map to kinds, for example 4 gives NO_GAMES; any
                // other non-zero code gives FAILED.
                switch (status) {
                    case DatabaseImporter.EXIT_IO_ERROR -> kind = DatabaseBuildException.ErrorKind.READ_FAILED;
                    case DatabaseImporter.EXIT_OUT_OF_MEMORY -> kind = DatabaseBuildException.ErrorKind.OUT_OF_MEMORY;
                    case DatabaseImporter.EXIT_NO_GAMES -> kind = DatabaseBuildException.ErrorKind.NO_GAMES;
                    default -> kind = DatabaseBuildException.ErrorKind.FAILED;
                }
                throw new DatabaseBuildException(kind,
                        "Creazione del database terminata con codice " + status
                                + ", ultimo output: " + String.join(" / ", lastLines), null);
            }
            // A zero exit without a RESULT line is still a failure, and the target stays
            // untouched.
            if (summary == null) {
                throw new DatabaseBuildException(DatabaseBuildException.ErrorKind.FAILED,
                        "Creazione del database senza riepilogo, ultimo output: " + String.join(" / ", lastLines),
                        null);
            }
            try {
                // The target counts as existing only when a base was given.
                replaceDatabase(output, temporary, base != null);
            } catch (final IOException e) {
                throw new DatabaseBuildException(DatabaseBuildException.ErrorKind.READ_FAILED,
                        "Sostituzione del database " + output.getAbsolutePath() + " non riuscita", e);
            }
            return summary;
        } catch (final InterruptedException e) {
            // Restores the interrupt flag and reports the run as stopped with null.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Runs on every exit path: a child still alive after a stop, an interrupt or an error
            // is killed and given up to 10 seconds to end.
            if (process.isAlive()) {
                process.destroyForcibly();
                try {
                    process.waitFor(10, TimeUnit.SECONDS);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            deleteQuietly(job);
            try {
                // Deletion goes through runWithRetry with DELETE_ATTEMPTS and DELETE_RETRY_MILLIS;
                // after a successful replace the folder has already been moved away, and a failure
                // here is only logged.
                ConcurrencyUtil.runWithRetry(() -> FileOps.deleteRecursively(temporary), DELETE_ATTEMPTS,
                        DELETE_RETRY_MILLIS);
            } catch (final IOException e) {
                if (Log.isWarnEnabled()) {
                    Log.warn("Cartella temporanea " + temporary.getAbsolutePath() + " non cancellata: " + e);
                }
            }
        }
    }

    /** Mette al posto del database esistente quello costruito nella cartella temporanea, ripristinando il database
     * esistente se lo spostamento non riesce.
     *
     * @param database Database esistente da sostituire
     * @param temporary Cartella temporanea col database appena creato
     * @param existed Se il database esisteva già
     * @throws IOException in caso di errori di spostamento del database */
    private static void replaceDatabase(final File database, final File temporary, final boolean existed)
            throws IOException {
        // Without an existing database the new folder is moved straight into place.
        if (!existed) {
            Files.move(temporary.toPath(), database.toPath());
            return;
        }
        final File backup = new File(database.getParentFile(), database.getName() + ".old");
        // A stale backup from an earlier run would make the move fail because its target already
        // exists, so it is removed first.
        FileOps.deleteRecursively(backup);
        Files.move(database.toPath(), backup.toPath());
        try {
            // If moving the new folder in fails, the backup is moved back before the exception is
            // rethrown, so the old database stays at its path.
            Files.move(temporary.toPath(), database.toPath());
        } catch (final IOException e) {
            // ripristino del database esistente
            Files.move(backup.toPath(), database.toPath());
            throw e;
        }
        try {
            // The new database is already in place, so a backup that cannot be deleted only logs a
            // warning.
            FileOps.deleteRecursively(backup);
        } catch (final IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warn("Database precedente " + backup.getAbsolutePath() + " non cancellato: " + e);
            }
        }
    }

    /** Scrive il file di lavoro letto da {@link DatabaseImporter}.
     *
     * @param job File di lavoro da scrivere
     * @param temporary Cartella temporanea del database
     * @param name Nome del database
     * @param created Data di creazione, oppure {@code null}
     * @param base Database da estendere, oppure {@code null} per un nuovo database
     * @param pgnFiles File PGN da aggiungere
     * @param minElo Punteggio minimo delle partite da indicizzare, oppure {@code null}
     * @throws IOException in caso di errori di scrittura */
    private static void writeJobFile(final File job, final File temporary, final String name, final String created,
                                     final File base, final List<File> pgnFiles, final Integer minElo)
            throws IOException {
        final Properties properties = new Properties();
        properties.setProperty(DatabaseImporter.OUTPUT_KEY, temporary.getAbsolutePath());
        properties.setProperty(DatabaseImporter.NAME_KEY, name);
        if (created != null) {
            properties.setProperty(DatabaseImporter.CREATED_KEY, created);
        }
        // A null minElo and a null base become -1 and an empty string, the values DatabaseImporter
        // reads as absent.
        properties.setProperty(DatabaseImporter.MIN_ELO_KEY, String.valueOf(minElo == null ? -1 : minElo));
        properties.setProperty(DatabaseImporter.BASE_KEY, base == null ? "" : base.getAbsolutePath());
        // PGN paths get consecutive keys from pgn.0, matching the importer's read loop, which
        // stops at the first gap.
        for (int i = 0; i < pgnFiles.size(); i++) {
            properties.setProperty(DatabaseImporter.PGN_KEY_PREFIX + i, pgnFiles.get(i).getAbsolutePath());
        }
        // Creates the parent folder of the job file if needed before writing.
        Files.createDirectories(job.getParentFile().toPath());
        try (final Writer writer = new OutputStreamWriter(new FileOutputStream(job), StandardCharsets.UTF_8)) {
            // Properties.store escapes keys and values, and DatabaseImporter reads them back with
            // Properties.load over UTF-8.
            properties.store(writer, null);
        }
    }

    /** Interpreta la riga di esito letta dallo standard output.
     *
     * @param text Testo dell'esito dopo il prefisso
     * @return l'esito della creazione */
    static PackedFields.Summary parseResult(final String text) {
        // Expects four whitespace-separated fields, status, games, blocks and bytes: "1 5000 12
        // 8388608" gives a summary with status 1, 5000 games, 12 blocks and 8388608 bytes; fewer
        // fields throw ArrayIndexOutOfBoundsException and non-numeric ones NumberFormatException.
        final String[] parts = text.trim().split("\\s+");
        return new PackedFields.Summary(Integer.parseInt(parts[0]), Long.parseLong(parts[1]) , Long.parseLong(parts[2]),
                Long.parseLong(parts[3]));
    }

    /** Riporta ogni riga dell'output del figlio, poi la chiusura del flusso.
     *
     * @param process Processo di creazione
     * @param queue Destinazione delle righe */
    private static void pumpOutput(final Process process, final BlockingQueue<String> queue) {
        try {
            try (final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Every line is queued unfiltered; the loop in create decides what each one means.
                for (String line; (line = reader.readLine()) != null; ) {
                    queue.add(line);
                }
            }
        } catch (final IOException e) {
            // A read error ends the pump quietly; the finally block still queues the end marker,
            // so the loop in create stops.
            if (Log.isDebugEnabled()) {
                Log.debug("Lettura dell'output della creazione del database interrotta: " + e);
            }
        } finally {
            queue.add(EOF_MARKER);
        }
    }

    /** Cancella un file temporaneo senza errori.
     *
     * @param file File da cancellare */
    private static void deleteQuietly(final File file) {
        try {
            // A failed deletion is only logged, so cleanup does not throw IOException.
            Files.deleteIfExists(file.toPath());
        } catch (final IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warn("File " + file.getAbsolutePath() + " non cancellato: " + e);
            }
        }
    }

    /** Calcola la memoria massima del processo figlio: metà della memoria di sistema, almeno
     * {@link #MIN_HEAP_MB}.
     *
     * @return La dimensione in megabyte */
    private static long maxHeapMb() {
        final OperatingSystemMXBean system = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Total physical memory is halved and converted to MiB: 16 GiB gives 8192, while 2 GiB
        // gives 1024, which is raised to MIN_HEAP_MB, 2048.
        final long halfSystemMb = system.getTotalMemorySize() / 2 / (1024 * 1024);
        return Math.max(MIN_HEAP_MB, halfSystemMb);
    }

    /** @return se il sistema operativo è Windows */
    private static boolean isWindows() {
        // A missing os.name counts as not Windows, and lowering the case first makes the test
        // case-insensitive.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** Avanzamento della creazione. */
    public interface CreationListener {

        /** Avanzamento in percentuale.
         *
         * @param percent Percentuale completata */
        void onPercent(int percent);

        /** Il figlio ha scritto altre partite.
         *
         * @param gamesDone Partite scritte fin qui */
        void onGames(long gamesDone);

        /** Il figlio ha finito di leggere i PGN e scrivere le partite, ora indicizza. */
        void onIndexed();
    }
}
