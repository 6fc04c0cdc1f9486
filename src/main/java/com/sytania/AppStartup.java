/*
 * Runs the work that follows application start: a licence query whose data, when the licence is
 * valid, go to a dispatcher the caller supplies, and a fixed queue of startup runnables passed to
 * another dispatcher in order. A folder recorded by setPendingFolder is static state shared
 * between calls. runStartupTasks reads and clears it, so each recorded folder is warned about at
 * most once.
 */
package com.sytania;

import java.io.File;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Follow-ups of the application start: the licence check and the tasks queued once the main
 * window has been built.
 */
public final class AppStartup {

    private AppStartup() {
    }

    /**
     * Null when there is nothing to report; the next runStartupTasks reads it and clears it.
     */
    private static File pendingFolder;

    /** Remembers a folder whose PGN files could not be loaded; reported once by {@link #runStartupTasks}. */
    public static void setPendingFolder(File folder) {
        pendingFolder = folder;
    }

    /**
     * Checks the licence: when it is valid, its data (if any) go to {@code uiDispatch} and null is
     * returned; otherwise the invalid licence is returned so that its window can be shown.
     */
    public static License2 loadLicensedGame(Consumer<LicenseService.LicenseData> uiDispatch) {
        License2 license = EventDispatcher.getInstance().query(new LicenseStatusTask(true));
        if (license.isValid()) {
            LicenseService.LicenseData data = LicenseService.fromLicense(license);
            // A valid licence with no data still returns null; only the dispatch is skipped.
            if (data != null) {
                uiDispatch.accept(data);
            }
            return null;
        }
        if (Log.isInfoEnabled()) {
            Log.info("Licenza non valida (" + license.getStatus().getCode() + "): finestra della licenza");
        }
        return license;
    }

    /** Queues the startup tasks, each as its own runnable; a pending PGN folder error comes first. */
    public static void runStartupTasks(Consumer<Runnable> uiDispatch) {
        // Read and cleared before anything is queued, so a second call finds null and queues no
        // second warning.
        File file = pendingFolder;
        pendingFolder = null;
        if (file != null) {
            uiDispatch.accept(() -> UiHandler.getInstance().showWarning("LOAD_PGN_EXCEPTION", Map.of("FOLDER", file.getAbsolutePath())));
        }
        uiDispatch.accept(HelpActions::showStartupHelp);
        // The dispatcher is passed on so that these checks can queue further runnables through it.
        uiDispatch.accept(() -> Environment.checkAll(uiDispatch));
        uiDispatch.accept(EboardFacade::syncEboardIfConnected);
        uiDispatch.accept(() -> UpdateChecker.checkForUpdates(uiDispatch));
    }
}
