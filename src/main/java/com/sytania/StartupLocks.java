/*
 * Coordinates copies through named Windows mutexes whose names come from a hash of the folder. The
 * instance mutex makes the first copy for a folder its owner, the ".Window" mutex marks that the
 * owner's main window exists, and a separate mutex guards the data folder. A later copy queues its
 * target with OpenRequestQueue. It then either broadcasts the app id so the owner comes to the
 * front or, if the owner has no window yet and nothing was queued, shows an info box. Handles stay
 * in static fields until releaseLocks; acquireInstance must run first because lockWindow and
 * getPendingRequest depend on lockName and lockedFolder.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * Lock di avvio: una sola copia per cartella, una sola copia che usa la
 * cartella dei dati e il segnale che la finestra principale e' pronta.
 */
public final class StartupLocks {

    private static final String WINDOW_SUFFIX = ".Window";

    private static final String ALREADY_STARTING_TITLE_KEY = "MSG_STARTUP_ALREADY_STARTING_TITLE";
    private static final String ALREADY_STARTING_KEY = "MSG_STARTUP_ALREADY_STARTING";
    private static final String DATA_IN_USE_TITLE_KEY = "STARTUP_DATA_IN_USE_TITLE";
    private static final String DATA_IN_USE_KEY = "STARTUP_DATA_IN_USE";

    // Handle dei mutex acquisiti da questo processo; 0 se non acquisiti.
    private static long primaryLock;
    private static long windowLock;
    private static long dataLock;
    private static String lockName;
    private static File lockedFolder;

    private StartupLocks() { }

    /**
     * Tenta di diventare l'unica copia per {@code folder}. Se un'altra copia e'
     * gia' in esecuzione le passa {@code target}, poi la porta davanti oppure
     * avvisa che sta ancora partendo.
     *
     * @param folder la cartella della copia
     * @param target la cartella da aprire, oppure null
     * @return true se si puo' proseguire, false se un'altra copia e' gia' in esecuzione
     */
    public static boolean acquireInstance(File folder, File target) {
        String name = instanceLockName(folder);
        // Both fields are set before the mutex call, so they are filled in even when this process
        // does not become the owner.
        lockName = name;
        lockedFolder = folder;
        long primary;
        try {
            primary = WindowsNative.createSingleInstanceMutex(name);
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Controllo della copia unica non riuscito: il programma parte comunque", e);
            }
            // When the check fails the copy proceeds as owner with no stored handle, and
            // primaryLock stays 0.
            return true;
        }
        if (primary != 0) {
            primaryLock = primary;
            return true;
        }
        // The && short-circuits, so nothing is queued when target is null.
        boolean submitted = target != null && OpenRequestQueue.submitRequest(folder, target);
        try {
            // Se il mutex della finestra e' gia' preso, la finestra dell'altra
            // copia esiste; altrimenti l'altra copia sta ancora partendo.
            long window = WindowsNative.createSingleInstanceMutex(name + WINDOW_SUFFIX);
            // Zero means the owner holds the window mutex, so its window exists. Nonzero means
            // this probe created the mutex, and closing it at once lets the owner take it later in
            // lockWindow.
            if (window == 0) {
                WindowsNative.broadcastRegisteredMessage(getAppId());
            } else {
                WindowsNative.closeHandle(window);
                // When a request was queued, no box is shown.
                if (!submitted) {
                    showAlreadyStarting();
                }
            }
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("La copia gia' aperta non e' stata portata davanti", e);
            }
        }
        // Every path that does not own the mutex returns false, including a failed probe.
        return false;
    }

    /**
     * Acquisisce il mutex della finestra principale, se non gia' acquisito.
     */
    public static void lockWindow() {
        // Does nothing before acquireInstance has set lockName, and a repeated call does not open
        // a second handle.
        if (lockName != null && windowLock == 0) {
            try {
                windowLock = WindowsNative.createSingleInstanceMutex(lockName + WINDOW_SUFFIX);
            } catch (IOException e) {
                if (Log.isWarnEnabled()) {
                    Log.warnWithCause("Mutex della finestra principale non creato: una seconda copia dira' che il programma sta partendo", e);
                }
            }
        }
    }

    /**
     * Acquisisce il mutex della cartella dei dati; se e' gia' in uso mostra un errore.
     *
     * @return false se un'altra copia usa gia' questa cartella
     */
    public static boolean lockDataFolder(File folder) {
        try {
            long lock = WindowsNative.createSingleInstanceMutex(dataLockName(folder));
            if (lock == 0) {
                WindowsNative.showErrorMessageBox(Messages.get(DATA_IN_USE_TITLE_KEY), Messages.getWithParams(DATA_IN_USE_KEY, Map.of("FOLDER", folder.getAbsolutePath())));
                return false;
            }
            dataLock = lock;
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Controllo della cartella dei dati in uso non riuscito: il programma parte comunque", e);
            }
        }
        // Also returns true when the check itself failed, so startup continues.
        return true;
    }

    /**
     * Rilascia tutti i mutex acquisiti.
     */
    public static void releaseLocks() {
        // Zero handles are skipped, and the fields are reset so a second call closes nothing.
        // lockName is kept, so lockWindow can acquire the window mutex again.
        for (long handle : new long[]{primaryLock, windowLock, dataLock}) {
            if (handle != 0) {
                WindowsNative.closeHandle(handle);
            }
        }
        primaryLock = 0;
        windowLock = 0;
        dataLock = 0;
    }

    /** L'identificativo inviato alla copia gia' aperta per portarla davanti. */
    public static String getAppId() {
        return AppConfig.getInstance().getAppMutexName();
    }

    /** La richiesta di apertura in attesa per la cartella della copia, oppure null. */
    public static File getPendingRequest() {
        return lockedFolder == null ? null : OpenRequestQueue.takeRequestFor(lockedFolder);
    }

    static String instanceLockName(File folder) {
        return AppConfig.getInstance().getMutexPrefix() + folderHash(folder);
    }

    static String dataLockName(File folder) {
        return AppConfig.getInstance().getMutexPrefix() + "Data." + folderHash(folder);
    }

    static String folderHash(File folder) {
        // Hash del percorso normalizzato, senza distinguere maiuscole e minuscole.
        return Integer.toHexString(folder.getAbsoluteFile().toPath().normalize().toString().toLowerCase(Locale.ROOT).hashCode());
    }

    private static void showAlreadyStarting() throws IOException {
        // The texts come from StartupErrors.createConfig because this runs before the container
        // exists.
        PropertiesConfig config = StartupErrors.createConfig();
        WindowsNative.showInfoMessageBox(config.getString(ALREADY_STARTING_TITLE_KEY), config.getString(ALREADY_STARTING_KEY));
    }

}
