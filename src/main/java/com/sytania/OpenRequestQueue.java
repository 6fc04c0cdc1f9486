/*
 * A file-based mailbox that lets a second launch pass a folder to the copy already running for the
 * same folder. The directory is under java.io.tmpdir and is named from the temp prefix plus
 * StartupLocks.folderHash, so both processes derive the same path from the same folder. Writers
 * create a .tmp file and rename it to .req, and readers list only .req, so they never see a
 * half-written request. The reader keeps the newest request that has not expired and deletes every
 * request it listed.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.UUID;

/**
 * Richieste di apertura passate alla copia gia' in esecuzione: ogni richiesta
 * e' un file in una cartella temporanea legata alla cartella della copia.
 */
public final class OpenRequestQueue {

    private static final String REQUEST_EXT = ".req";

    private static final String TEMP_EXT = ".tmp";

    /**
     * Eta' oltre la quale una richiesta e' considerata scaduta.
     */
    static final long TIMEOUT_MS = 60000L;

    // Lunghezza del timestamp a cifre fisse all'inizio del nome, cosi'
    // l'ordinamento per nome segue l'ordine di scrittura.
    private static final int TIMESTAMP_LENGTH = 19;

    private OpenRequestQueue() { }

    /**
     * Scrive per la copia che usa {@code folder} la richiesta di aprire {@code target}.
     *
     * @return true se scritta, false in caso di errore di scrittura
     */
    public static boolean submitRequest(File folder, File target) {
        return writeRequest(requestDirFor(folder), target);
    }

    /**
     * Prende la richiesta piu' recente non scaduta per {@code folder},
     * cancellando tutte le richieste presenti.
     *
     * @return la cartella da aprire, oppure null
     */
    public static File takeRequestFor(File folder) {
        return takeRequest(requestDirFor(folder));
    }

    static File requestDirFor(File folder) {
        return new File(System.getProperty("java.io.tmpdir"),
                AppConfig.getInstance().getTempPrefix() + StartupLocks.folderHash(folder));
    }

    static boolean writeRequest(File dir, File folder) {
        // Timestamp a cifre fisse piu' UUID: nomi unici e ordinabili.
        String name = String.format("%019d-%s", System.currentTimeMillis(), UUID.randomUUID());
        Path temp = new File(dir, name + TEMP_EXT).toPath();
        Path request = new File(dir, name + REQUEST_EXT).toPath();
        try {
            // The directory is created on demand, on the writer's side only.
            Files.createDirectories(dir.toPath());
            Files.writeString(temp, folder.getAbsolutePath(), StandardCharsets.UTF_8);
            try {
                Files.move(temp, request, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Spostamento atomico non supportato: spostamento semplice.
                Files.move(temp, request);
            }
            return true;
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warn("Richiesta di apertura per la copia gia' aperta non scritta: " + e);
            }
            // A false result tells acquireInstance that nothing was queued, so it may show the
            // "already starting" box.
            return false;
        }
    }

    static File takeRequest(File dir) {
        // takeRequestAt takes the clock value as a parameter; this passes the current time.
        return takeRequestAt(dir, System.currentTimeMillis());
    }

    // Scorre le richieste dalla piu' recente: prende la prima non scaduta e
    // leggibile, e le cancella tutte.
    static File takeRequestAt(File dir, long now) {
        // listFiles returns null when the directory does not exist or cannot be listed.
        File[] requests = dir.listFiles((d, name) -> name.endsWith(REQUEST_EXT));
        if (requests == null || requests.length == 0) {
            return null;
        }
        // All files share one directory, so sorting by path sorts by name, which means timestamp
        // order because of the fixed width. Requests with the same timestamp are ordered by their
        // UUID.
        Arrays.sort(requests);
        File target = null;
        // Walks from newest to oldest. After a target is found, older requests are deleted unread.
        // An unreadable or empty request leaves target null, so the next older request is tried.
        for (int i = requests.length - 1; i >= 0; i--) {
            if (target == null && isExpired(requests[i].getName(), now)) {
                if (Log.isInfoEnabled()) {
                    Log.info("Richiesta di apertura scaduta: " + requests[i].getName());
                }
            } else if (target == null) {
                try {
                    String path = Files.readString(requests[i].toPath(), StandardCharsets.UTF_8).trim();
                    if (!path.isEmpty()) {
                        target = new File(path);
                    }
                } catch (IOException e) {
                    if (Log.isWarnEnabled()) {
                        Log.warn("Richiesta di apertura non letta: " + e);
                    }
                }
            }
            // Every listed request is deleted, whether taken, expired or unreadable. A request
            // written after listFiles stays for the next call.
            try {
                Files.deleteIfExists(requests[i].toPath());
            } catch (IOException e) {
                if (Log.isWarnEnabled()) {
                    Log.warn("Richiesta di apertura non tolta: " + e);
                }
            }
        }
        return target;
    }

    // Scaduta se il nome non inizia con un timestamp valido o se e' piu'
    // vecchia di TIMEOUT_MS.
    private static boolean isExpired(String name, long now) {
        if (name.length() < TIMESTAMP_LENGTH) {
            return true;
        }
        try {
            // With now = 100000 and timestamp 30000 the age is 70000, which is over 60000, so the
            // request has expired. A timestamp in the future gives a negative age and never
            // expires.
            return now - Long.parseLong(name.substring(0, TIMESTAMP_LENGTH)) > TIMEOUT_MS;
        } catch (NumberFormatException e) {
            return true;
        }
    }

}
