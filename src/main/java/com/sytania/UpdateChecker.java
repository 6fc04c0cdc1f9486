/*
 * Checks once a day for a newer release and, on request, downloads and later launches its
 * installer. checkForUpdates runs on a background executor and hands UI work back through a
 * dispatcher the caller supplies. promptUpdate can start a download on that same executor, which
 * reports progress and outcome to the current ChessController. Static state links the steps: the
 * cancellation token of the running download, plus the release and language accepted in
 * installUpdate that launchInstaller reads. The date of the last completed check and the last
 * balloon shown are stored as settings.
 */
package com.sytania;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Checker of new published versions: once a day, in the background and after a short delay, it
 * asks the update site for a newer release, downloads its installer on request and launches it
 * when the application exits.
 *
 * <p>The balloon of a release is repeated after {@link #BALLOON_DAYS} days. A running download can
 * be stopped with {@link #cancelDownload}.</p>
 */
public final class UpdateChecker {

    private UpdateChecker() {
    }

    /**
     * Holds the date text of the last completed check, compared as a string with today's
     * LocalDate.toString().
     */
    private static final String LAST_CHECK_KEY = "UPDATE_LAST_CHECK";
    /**
     * Holds version;date, written by markBalloonShown and read by shouldShowBalloon.
     */
    private static final String BALLOON_KEY = "UPDATE_BALLOON";

    /** Days after which the balloon of the same version is shown again. */
    private static final int BALLOON_DAYS = 7;

    /** Lookup key of the base URL of the update site. */
    static final String BASE_URL_KEY = "UPDATE_BASE_URL";

    /** Folder in the system temporary directory that keeps the downloaded installers. */
    private static final String TEMP_DIR_NAME = "Sytania-aggiornamento";

    /** Pause before the check. */
    private static final long STARTUP_DELAY_MILLIS = 10 * 1000;

    /** Connection timeout and read timeout toward the update site. */
    private static final int CONNECT_TIMEOUT = 8000;
    /**
     * Used only by the download; the manifest request passes only the connection timeout.
     */
    private static final int READ_TIMEOUT = 30000;

    /** Minimum interval between two progress notices of the download. */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** Executor of the background work: the delayed check and the download. */
    private static final ExecutorService executor = ConcurrencyUtil.newSingleThreadExecutor(UpdateChecker.class.getSimpleName());

    /** Download running at the moment, kept to cancel it. */
    private static volatile HttpUtils.Cancellation downloadTask;

    /**
     * Update waiting to be installed: set by {@link #installUpdate} when the user accepts it,
     * consumed by {@link #launchInstaller}.
     */
    private static volatile Release pendingUpdate;

    /** Language with which {@link #launchInstaller} starts the installer, taken when it is accepted. */
    private static volatile AppLanguage installerLanguage;

    /**
     * Starts the daily check in the background, unless checks are disabled, the current version
     * cannot be compared or today's check has already been done.
     *
     * @param pending receives the continuation that shows the result
     */
    public static void checkForUpdates(Consumer<Runnable> pending) {
        Version current = Version.parse("0.12");
        if (!Settings.isUpdateCheck() || current == null || current.isSnapshot()) {
            // Controllo disattivato o versione corrente non confrontabile: niente chiamate al sito.
            return;
        }
        // Compared as plain text with the stored value. A successful check therefore runs at most
        // once per calendar day, while a failed one is not recorded and is tried again on the next
        // call.
        String today = LocalDate.now().toString();
        if (today.equals(getStateStore().getSetting(LAST_CHECK_KEY))) {
            // Gia' controllato oggi.
            return;
        }
        executor.execute(() -> {
            // If the pause ends early the task returns with no request made and nothing saved.
            if (!ConcurrencyUtil.sleepUnlessShutdown(STARTUP_DELAY_MILLIS)) {
                return;
            }
            Release updateRelease;
            try {
                // Null means no newer release than the given version.
                updateRelease = newUpdateChecker().newerReleaseFor("0.12");
            } catch (InstallerException failure) {
                // Nessun messaggio all'utente: il controllo non viene segnato come fatto.
                if (Log.isWarnEnabled()) {
                    Log.warn("Controllo delle nuove versioni non riuscito: " + failure.getMessage());
                }
                return;
            }
            // Only this path saves LAST_CHECK_KEY. When a release is found the date is not saved,
            // so the next call on the same day checks again.
            if (updateRelease == null) {
                // Niente di nuovo: gli installer messi da parte non servono piu'.
                SetupInstaller.deleteOtherInstallers(getUpdateDirectory(), (Version) null);
                saveUpdateState(LAST_CHECK_KEY, today);
                return;
            }
            if (Log.isInfoEnabled()) {
                Log.info("Nuova versione disponibile: " + updateRelease.version());
            }
            // Installers of every other version are removed, which keeps an earlier download of
            // this release.
            SetupInstaller.deleteOtherInstallers(getUpdateDirectory(), updateRelease.version());
            // Both values are computed here on the background thread and captured, so the UI
            // continuation only reads them.
            boolean downloaded = SetupInstaller.isDownloaded(getUpdateDirectory(), updateRelease);
            // Reading the balloon state does not update it; markBalloonShown records a display
            // separately.
            boolean showBalloon = shouldShowBalloon(getStateStore().getSetting(BALLOON_KEY), updateRelease.version(), LocalDate.now());
            pending.accept(() -> {
                // Installer gia' scaricato: avviso di installazione; altrimenti l'avviso della versione.
                if (downloaded) {
                    ChessController.getInstance().notifyUpdate(updateRelease);
                } else {
                    ChessController.getInstance().showRelease(updateRelease, showBalloon);
                }
            });
        });
    }

    /**
     * Whether the balloon of the {@code pending} release must be shown: always for another
     * version or an unreadable state, otherwise once {@link #BALLOON_DAYS} days have passed since
     * it was last shown.
     */
    static boolean shouldShowBalloon(String storedState, Version pending, LocalDate today) {
        // No stored state means no balloon has been recorded yet.
        if (storedState == null) {
            return true;
        }
        // Formato "versione;data-ISO".
        String[] parts = storedState.split(";", -1);
        // The -1 limit keeps empty fields, so "1.0;" gives two parts and reaches the date parse,
        // which fails and shows the balloon. A different stored version shows it at once.
        if (parts.length != 2 || !parts[0].equals(pending.toString())) {
            return true;
        }
        try {
            // Stored on day D: the balloon is hidden on D+1 to D+6 and shown again from D+7
            // onward.
            return !today.isBefore(LocalDate.parse(parts[1]).plusDays(BALLOON_DAYS));
        } catch (DateTimeParseException noDate) {
            // Stato corrotto: il balloon si mostra.
            return true;
        }
    }

    /** Records that the balloon of the {@code shown} release has been displayed today. */
    public static void markBalloonShown(Release shown) {
        // Version and date are joined by ';' so that shouldShowBalloon can split them and compare
        // the version exactly.
        saveUpdateState(BALLOON_KEY, shown.version() + ";" + LocalDate.now());
    }

    /**
     * Asks whether to download an update, when the release offers a download, or else whether
     * to open its release page.
     *
     * @param openPage   receives the URL and returns whether the opening succeeded
     * @param uiDispatch as in {@link #checkForUpdates}, passed on to the download
     */
    public static void promptUpdate(Release release, Predicate<String> openPage, Consumer<Runnable> uiDispatch) {
        // The current language selects the notes and, when there is no download, the page URL.
        String language = AppLanguage.getCurrent().getCode();
        String releaseNotes = release.getNotes(language);
        String newVersion = release.version().toString();
        if (release.hasInstaller()) {
            // NOTES gets a blank-line prefix only when notes exist, so empty notes add nothing to
            // the message.
            Map<String, String> placeholders = Map.of("VERSION", newVersion,
                    "CURRENT", "0.12",
                    "SIZE", UpdateStatus.megabytesText(release.size()),
                    "NOTES", releaseNotes.isEmpty() ? "" : "\n\n" + releaseNotes);
            // Only a yes starts the download; a no records nothing.
            if (UiHandler.getInstance().askYesNo("UPDATE_DOWNLOAD", placeholders, false)) {
                startDownload(release, uiDispatch);
            }
        } else {
            String pageUrl = release.getPageUrl(language);
            Map<String, String> placeholders = Map.of("VERSION", newVersion, "CURRENT", "0.12",
                    "NOTES", releaseNotes.isEmpty() ? "" : "\n\n" + releaseNotes);
            // openPage is called only after a yes, and the notice appears only when it reports
            // failure.
            if (UiHandler.getInstance().askYesNo("UPDATE_AVAILABLE", placeholders, false)
                    && !openPage.test(pageUrl)) {
                UiHandler.getInstance().showNotice("UPDATE_OPEN_PAGE_FAILED", Map.of("URL", pageUrl));
            }
        }
    }

    /** Cancels the running download, if any. */
    public static void cancelDownload() {
        // Read once into a local, because the download thread clears the field when it ends.
        HttpUtils.Cancellation running = downloadTask;
        if (running != null) {
            // runDownload checks the same token after a failure and stays silent for a cancelled
            // download.
            running.cancel();
        }
    }

    /**
     * Offers to install the downloaded {@code available} update. A missing installer brings back
     * the release notice; an accepted install is kept in {@link #pendingUpdate} for
     * {@link #launchInstaller}.
     */
    public static void installUpdate(Release available) {
        String newVersion = available.version().toString();
        Path installer = SetupInstaller.installerPath(getUpdateDirectory(), available);
        // A missing installer sends the user back to the release notice without the balloon, plus
        // a notice.
        if (!installer.toFile().isFile()) {
            ChessController.getInstance().showRelease(available, false);
            UiHandler.getInstance().showNotice("UPDATE_INSTALLER_MISSING", Map.of("VERSION", newVersion));
            return;
        }
        Map<String, String> placeholders = Map.of("VERSION", newVersion);
        // Any answer other than 0, the install button, returns without storing anything.
        if (UiHandler.getInstance().showChoice("UPDATE_INSTALL", placeholders, 1, false,
                new String[]{"BUTTON_UPDATE_INSTALL", "BUTTON_UPDATE_LATER"}) != 0) {
            return;
        }
        // The installer's language is fixed now from the translated LANGUAGE key, not when it is
        // launched.
        installerLanguage = AppLanguage.fromCode(TranslationLookup.translate("LANGUAGE"));
        pendingUpdate = available;
        if (!ChessController.getInstance().isBusy()) {
            pendingUpdate = null;
        }
    }

    /**
     * Launches the installer accepted in {@link #installUpdate}, from the downloads folder and in
     * the language taken at that time; nothing if the file is no longer the downloaded one.
     */
    public static void launchInstaller() {
        // Nothing is launched when no install has been accepted.
        Release available = pendingUpdate;
        if (available == null) {
            return;
        }
        Path downloadsFolder = getUpdateDirectory();
        // Checked again at launch because the file in the temporary folder may have changed since
        // the download.
        if (!SetupInstaller.isDownloaded(downloadsFolder, available)) {
            if (Log.isWarnEnabled()) {
                Log.warn("Installer della versione " + available.version() + " non lanciato: il file non e' piu' quello scaricato");
            }
            return;
        }
        Path installer = SetupInstaller.installerPath(downloadsFolder, available);
        try {
            // Started with the downloads folder as working directory and not waited for.
            new ProcessBuilder(installerCommand(installer, installerLanguage))
                    .directory(downloadsFolder.toFile())
                    .start();
            if (Log.isInfoEnabled()) {
                Log.info("Lanciato l'installer della versione " + available.version());
            }
        } catch (IOException launchFailure) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Installer della versione " + available.version() + " non lanciato", launchFailure);
            }
        }
    }

    /** Command that runs the installer: the file and its language switch. */
    static List<String> installerCommand(Path installer, AppLanguage uiLanguage) {
        // Any language other than ENGLISH, including null, maps to italian.
        return List.of(installer.toString(), "/LANG=" + (uiLanguage == AppLanguage.ENGLISH ? "english" : "italian"));
    }

    /** Starts the download in the background; nothing if a download is already running. */
    private static void startDownload(Release available, Consumer<Runnable> uiDispatch) {
        // A second request while one is running is dropped. The finally block below clears the
        // field.
        if (downloadTask != null) {
            return;
        }
        HttpUtils.Cancellation cancellation = new HttpUtils.Cancellation();
        // Stored before the task is queued, so cancelDownload works even before the download
        // starts. Progress begins at zero of the release size.
        downloadTask = cancellation;
        ChessController.getInstance().showProgress(available, 0, available.size());
        executor.execute(() -> {
            try {
                runDownload(available, cancellation, uiDispatch);
            } finally {
                // Cleared whatever the outcome, so a later request can start a new download.
                downloadTask = null;
            }
        });
    }

    /**
     * Performs one download, reporting its progress at most every
     * {@link #PROGRESS_INTERVAL_MILLIS} (always the last packet) and then its outcome; after a
     * successful download the install is offered when the board is usable and no dialog is open.
     */
    private static void runDownload(Release available, HttpUtils.Cancellation cancellation, Consumer<Runnable> uiDispatch) {
        ChessController controller = ChessController.getInstance();
        // Ultimo istante di notifica: riferimento mutabile, dunque array.
        long[] lastNoticeMillis = {0};
        try {
            // The response stream goes to the installer's reader, and the call returns nothing.
            // The cancellation token lets cancelDownload stop the request.
            SetupInstaller.download(getUpdateDirectory(), available,
                    (url, reader) -> HttpUtils.requestWithHandler(url, Map.of(), null, null,
                            CONNECT_TIMEOUT, READ_TIMEOUT, cancellation, stream -> {
                                reader.read(stream);
                                return null;
                            }),
                    (done, total) -> {
                        long now = System.currentTimeMillis();
                        // Throttles notices. lastNoticeMillis starts at 0, so the first packet
                        // always shows. After a notice at t, a packet at t+100 is skipped and one
                        // at t+260 is shown. The last packet, where done equals total, always
                        // shows.
                        if (done == total || now - lastNoticeMillis[0] >= PROGRESS_INTERVAL_MILLIS) {
                            lastNoticeMillis[0] = now;
                            controller.showProgress(available, done, total);
                        }
                    });
        } catch (InstallerException failure) {
            // Every failure, cancellation included, first restores the release notice without the
            // balloon.
            controller.showRelease(available, false);
            if (cancellation.isCancelled()) {
                // Annullato dall'utente: nessun messaggio.
                if (Log.isInfoEnabled()) {
                    Log.info("Download della versione " + available.version() + " annullato");
                }
                return;
            }
            if (Log.isWarnEnabled()) {
                Log.warn("Download della versione " + available.version() + " non riuscito: " + failure.getMessage());
            }
            // Each failure kind maps to its own message key, shown with the version and the
            // download size.
            String messageKey = switch (failure.getKind()) {
                case SITE -> "UPDATE_DOWNLOAD_FAILED";
                case CHECK -> "UPDATE_DOWNLOAD_CORRUPTED";
                case DISK -> "UPDATE_DOWNLOAD_DISK";
            };
            UiHandler.getInstance().showErrorDetails(messageKey, Map.of(
                    "VERSION", available.version().toString(),
                    "SIZE", UpdateStatus.megabytesText(available.size())));
            return;
        }
        if (Log.isInfoEnabled()) {
            Log.info("Scaricata la versione " + available.version());
        }
        // The notice is shown at once. The install prompt goes through the dispatcher and is
        // offered only if, at that moment, the board is usable and no dialog is open.
        controller.notifyUpdate(available);
        uiDispatch.accept(() -> {
            if (FeatureFlags.isBoardUsable() && !UiHandler.getInstance().hasOpenDialog()) {
                installUpdate(available);
            }
        });
    }

    /** Manifest loader pointed at the base URL looked up under {@link #BASE_URL_KEY}. */
    private static ManifestLoader newUpdateChecker() throws InstallerException {
        // Looked up on every check rather than stored; unset, the check fails like an unreachable site.
        String baseUrl = TranslationLookup.translate(BASE_URL_KEY);
        if (baseUrl == null) {
            throw new InstallerException(BASE_URL_KEY + " non impostato");
        }
        // The no-cache header makes caches revalidate, so a stale manifest is not reused.
        return new ManifestLoader(baseUrl, url -> HttpUtils.getTextWithTimeout(url,
                Map.of("Cache-Control", "no-cache"), CONNECT_TIMEOUT));
    }

    /** Folder of the downloaded installers, under the system temporary directory. */
    private static Path getUpdateDirectory() {
        // Rebuilt on each call from java.io.tmpdir.
        return Path.of(System.getProperty("java.io.tmpdir"), TEMP_DIR_NAME);
    }

    /** Saves one piece of state of the update checker; a failure is only logged. */
    private static void saveUpdateState(String key, String value) {
        // A failure is only logged; a lost LAST_CHECK_KEY just lets the check run again on the
        // next call.
        try {
            EventDispatcher.getInstance().dispatch(new SaveSettingTask(key, value));
        } catch (IOException cause) {
            if (Log.isWarnEnabled()) {
                Log.warn("Stato delle nuove versioni non salvato (" + key + "): " + cause);
            }
        }
    }

    /**
     * Settings are read through this service but written through SaveSettingTask.
     */
    private static ExternalSettings getStateStore() {
        return EventDispatcher.getInstance().getContext().getBean(ExternalSettings.class);
    }
}
