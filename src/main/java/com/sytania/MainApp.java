/*
 * Boots the JavaFX interface and drives the startup sequence across the launching thread, the FX
 * thread and one background thread. run() installs the uncaught-exception handler, calls
 * BOOTSTRAP.start(), then blocks in Application.launch until the toolkit exits, and only
 * afterwards stops BOOTSTRAP and launches the installer. On the FX thread, start() prepares the
 * container, fonts and splash, then checks and locks the data folder before deferring to
 * initInterface. initInterface builds the UI objects and runs Launcher.runSplash in the
 * background, and onInterfaceReady then runs the registered startup checks and shows the main
 * stage. Any failure ends in showFatalError, which always calls Platform.exit so that launch
 * returns.
 */
package com.sytania;

import java.io.File;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Punto di ingresso e bootstrap dell'applicazione JavaFX.
 */
public final class MainApp extends Application {

    // Riferimenti statici poichè l'avvio di JavaFX costruisce l'applicazione tramite reflection,
    // senza poter ricevere parametri al costruttore.
    private static String[] launchArgs;
    /**
     * Created when the class is initialized, before run(); the same instance is used by run(), the
     * startup callbacks, initStage and shutdown().
     */
    private static final AppLifecycle BOOTSTRAP = Launcher.createApp();
    /**
     * Set by start() on the FX thread and read by run() in its catch block on the launching
     * thread, hence volatile; it separates a failure before the toolkit called start() from one
     * after.
     */
    private static volatile boolean started = false;

    /**
     * Null until the toolkit calls start(); onInterfaceReady and shutdown() rely on it being set.
     */
    private Stage primaryStage;

    /**
     * Avvia JavaFX e la sua interfaccia grafica, attendendo la chiusura del programma e installando
     * un gestore delle eccezioni non intercettate.
     *
     * @param args Argomenti della riga di comando.
     * @return {@code false} se l'interfaccia JavaFX non è partita, {@code true} altrimenti.
     */
    public static boolean run(final String[] args) {
        // Must be stored before launch, because the background task in initInterface reads it
        // later.
        launchArgs = args;

        try {
            // Installed before anything else starts, so errors from BOOTSTRAP.start() and from
            // the toolkit are covered too; the supplier tells the handler whether a mode is
            // active.
            UncaughtHandler.install(() -> ModeManager.getActiveMode() != null);

            BOOTSTRAP.start();

            // Blocks until the toolkit exits, either through Platform.exit or when the last window
            // closes with implicit exit on, so the code after the try runs only at shutdown.
            Application.launch(MainApp.class, args);

        } catch (final Throwable ex) { // intercetta anche gli Error.
            // JavaFX non è partito: start() non è mai stato chiamato.
            if (!started) {
                if (Log.isWarnEnabled()) {
                    Log.warnWithCause("L'interfaccia JavaFX non e' partita: il programma si chiude", ex);
                }
                // Returning false here skips BOOTSTRAP.stop() and the installer launch.
                return false;
            }

            // Once start() has run, the error is only logged and control falls through to the
            // normal shutdown, so true is still returned.
            if (Log.isErrorEnabled()) {
                Log.errorWithCause("Errore fatale nell'interfaccia JavaFX", ex);
            }
        }

        // Reached both after a normal exit and after a fatal error raised past start().
        BOOTSTRAP.stop();
        UpdateChecker.launchInstaller();
        return true;
    }

    @Override
    public void start(final Stage primaryStage) {
        // Set first, so that any exception from here on counts as a failure after start.
        started = true;
        this.primaryStage = primaryStage;

        // Con JavaFX l'applicazione termina quando tutte le proprie finestre sono chiuse: la chiusura
        // implicita resta disattivata finché la finestra principale non è mostrata.
        Platform.setImplicitExit(false);

        final SplashScreen splashScreen;

        try {
            // Inizializza il container
            BOOTSTRAP.initContainer();

            // Carica i font
            Theme2.loadFonts();

            // Finestra di caricamento
            splashScreen = new SplashScreen(0, 3, "SPLASH_STEP_INTERFACE");

        } catch (final RuntimeException | Error ex) {
            // No splash exists yet, so there is nothing to close when the alert appears;
            // showFatalError exits the toolkit, which lets launch return in run().
            showFatalError(ErrorMessages.INITIALIZATION_FAILED.getText(), ex, null);
            return;
        }

        try {
            // Verifica la cartella dei dati
            if (!DataFolder.checkDataFolder(createDialogHandler(splashScreen.getWindow()))) {
                // A refused data folder closes the splash and exits without an error dialog; with
                // implicit exit off, Platform.exit is what ends launch().
                splashScreen.close();
                Platform.exit();
                return;
            }

            // The lock on the data directory is taken only after the folder check passed; a
            // refused lock ends startup the same quiet way.
            if (!StartupLocks.lockDataFolder(AppPaths.getDataDirectory())) {
                splashScreen.close();
                Platform.exit();
                return;
            }

            // Effetti sonori
            SoundPlayer.loadSounds();

        } catch (final RuntimeException | Error ex) {
            // Logged in full before the alert, and the splash closes only once the alert is
            // visible, so the alert takes its place on screen.
            logStartupError(ex);
            showFatalError(ErrorMessages.FATAL.getText(), ex, splashScreen::close);
            return;
        }

        // Lascia mostrare la finestra di caricamento prima di procedere
        Platform.runLater(() -> initInterface(splashScreen));
    }

    /**
     * Runs one FX pulse after start(), which lets the splash paint first. It builds the UI
     * objects, then hands the slow Launcher.runSplash to a single named background thread, and
     * every UI change from that thread goes back through Platform.runLater.
     */
    private void initInterface(final SplashScreen splashScreen) {
        if (Log.isInfoEnabled()) {
            Log.info("Inizializzazione interfaccia grafica JavaFX ...");
        }

        final AppIcons appIcons;
        final AppSettings3 appSettings3;

        try {
            appIcons = new AppIcons(primaryStage, Theme2.detect());
            // this::shutdown is the action AppSettings3 receives for closing with a restart.
            appSettings3 = new AppSettings3(appIcons, this::shutdown);
            UiHandler.setInstance(appSettings3);
            // initStage is only registered at this point; it actually runs later, through
            // StartupCheckRegistry.passes() in onInterfaceReady.
            appIcons.init();

            // Verifica d'avvio eseguita prima di mostrare la finestra principale.
            StartupCheckRegistry.register(() -> initStage(appSettings3, appIcons));
        } catch (final RuntimeException | Error ex) {
            showFatalError(ErrorMessages.FATAL.getText(), ex, splashScreen::close);
            return;
        }

        ConcurrencyUtil.newSingleThreadExecutor(MainApp.class.getSimpleName()).execute(() -> {
            final List<BeanInitReport.BusinessError> businessErrors;

            try {
                // The progress callback gets a zero-based step, so step 0 of count 3 logs "Avvio
                // 1/3". The board factory gives a simulated model a SimulatedEboard bridged to
                // appIcons, passing true only for EboardModel.SIMULATED itself, and gives any
                // other model DgtBoardConnection.createDefault().
                businessErrors = Launcher.runSplash(BOOTSTRAP, launchArgs,
                        // Aggiorna la finestra di caricamento con l'andamento dell'avvio
                        (step, count, messageKey) -> {
                            if (Log.isInfoEnabled()) {
                                Log.info("Avvio " + (step + 1) + "/" + count + ": " + Messages.get(messageKey));
                            }
                            // showStep touches the splash, so it is queued on the FX thread.
                            Platform.runLater(() -> splashScreen.showStep(step, count, messageKey));
                        },
                        // Scacchiera simulata collegata all'interfaccia, altrimenti quella predefinita.
                        model -> model.isSimulated()
                                ? new SimulatedEboard(new PreviewBridge(appIcons), model == EboardModel.SIMULATED)
                                : DgtBoardConnection.createDefault());
            } catch (final RuntimeException | Error ex) {
                // The alert must be built and shown on the FX thread, so the fatal error is posted
                // there and the task ends.
                Platform.runLater(() -> showFatalError(ErrorMessages.FATAL.getText(), ex, splashScreen::close));
                return;
            }

            // Al termine della finestra di caricamento prosegue l'avvio
            Platform.runLater(() -> splashScreen.runWhenReady(() ->
                    onInterfaceReady(splashScreen, appSettings3, businessErrors)));
        });
    }

    /**
     * Called on the FX thread once the splash reports it is ready. The splash closes first, then
     * the registered checks run; a failing check closes the active mode and exits before the main
     * stage is ever shown.
     */
    private void onInterfaceReady(final SplashScreen splashScreen, final AppSettings3 appSettings3,
            final List<BeanInitReport.BusinessError> businessErrors) {
        splashScreen.close();

        try {
            // Verifiche d'avvio registrate: se una non passa il programma si chiude.
            if (!StartupCheckRegistry.passes()) {
                ModeManager.getInstance().closeMode(true);
                Platform.exit();
                return;
            }

            // Mostra la finestra principale
            primaryStage.show();
            // Implicit exit is switched back on only after the stage is visible; before that
            // point, closing the splash would have left the toolkit with no window to keep it
            // running.
            StartupLocks.lockWindow();

            // Ripristina la chiusura implicita
            Platform.setImplicitExit(true);

        } catch (final RuntimeException | Error ex) {
            logStartupError(ex);
            showFatalError(ErrorMessages.FATAL.getText(), ex, null);
            return;
        }

        // Avvisi di avvio non fatali
        if (businessErrors != null) {
            // Non-fatal startup errors appear as warnings only once the main window is up; a null
            // list shows nothing.
            appSettings3.showStartupWarnings(businessErrors);
        }

        // Operazioni da eseguire dopo l'avvio grafico, una volta mostrato il contenuto.
        AppStartup.runStartupTasks(Platform::runLater);

        // Queued after the startup tasks have been scheduled, so the capture runs on a later FX
        // pulse.
        Platform.runLater(ScreenCapture::capture);
    }

    /**
     * Verifica d'avvio dell'interfaccia: se è richiesta l'attivazione di una licenza la mostra e
     * interrompe l'avvio.
     *
     * @param appSettings3 Dialoghi dell'interfaccia.
     * @param appIcons     Icone e la scena della finestra.
     * @return L'esito delle verifiche: {@code true} l'avvio della modalità prosegue.
     */
    private boolean initStage(final AppSettings3 appSettings3, final AppIcons appIcons) {
        // Each message from loadLicensedGame is forwarded to the FX thread and shown as an info or
        // warning dialog according to isInfo(). A null result means no activation is needed, so
        // the check passes.
        final License2 activation = AppStartup.loadLicensedGame(message -> Platform.runLater(() -> {
            if (message.isInfo()) {
                appSettings3.showInfoLater(message.getKey(), message.getReplacements());

            } else {
                appSettings3.showWarningLater(message.getKey(), message.getReplacements());
            }
        }));

        if (activation == null) {
            return true;
        }

        // The activation dialog borrows the main scene's stylesheets; a true result requests a
        // restart, but false is returned either way, which stops the startup.
        if (LicenseDialog.showActivation(activation, appIcons.getRoot().getScene()
                .getStylesheets(), Dialogs::saveLogs)) {
            BOOTSTRAP.requestRestart();
        }

        return false;
    }

    /**
     * Chiude il programma richiedendone il riavvio.
     */
    private void shutdown() {
        // The restart is requested first, then the mode and stage are closed; Platform.exit lets
        // Application.launch return, so run() continues with BOOTSTRAP.stop().
        BOOTSTRAP.requestRestart();
        ModeManager.getInstance().closeMode(true);
        primaryStage.close();
        Platform.exit();
    }

    /**
     * Crea il sostituto JavaFX per i dialoghi utilizzati dal percorso di bootstrap.
     *
     * @param owner Finestra proprietaria dei dialoghi.
     * @return I dialoghi dell'interfaccia.
     */
    static DataFolder.Prompts createDialogHandler(final Window owner) {
        // The stylesheets are read once, when the prompts are created, and shared by all three
        // prompts.
        final List<String> stylesheets = Theme2.stylesheets();

        return new DataFolder.Prompts() {
            @Override
            public int showChoice(final String key, final Map<String, String> replacements,
                                  final int iconType, final String... buttonKeys) {
                return OptionDialogs.showChoiceDialog(owner, stylesheets,
                        key, replacements, iconType, false, buttonKeys);
            }

            @Override
            public File chooseFolder(final String titleKey, final String initialPath) {
                final DirectoryChooser chooser = new DirectoryChooser();
                chooser.setTitle(Messages.get(titleKey));

                // The initial directory is used only when the path exists and is a directory;
                // otherwise the chooser keeps its default. A cancelled dialog returns null.
                if (initialPath != null && new File(initialPath).isDirectory()) {
                    chooser.setInitialDirectory(new File(initialPath));
                }

                return chooser.showDialog(owner);
            }

            @Override
            public void showNotice(final String key, final Map<String, String> replacements) {
                DialogScenes.showAlert(Alert.AlertType.ERROR, key, replacements, owner, stylesheets);
            }
        };
    }

    /**
     * Registra in modo esteso un'eccezione dell'avvio dell'interfaccia.
     *
     * @param ex Eccezione da registrare.
     */
    private static void logStartupError(final Throwable ex) {
        if (Log.isErrorEnabled()) {
            Log.errorWithCause("Errore fatale durante l'avvio dell'interfaccia", ex);
        }
    }

    /**
     * Mostra in modo sincrono un errore fatale dell'interfaccia prima di concludere il processo.
     *
     * @param message Messaggio da presentare.
     * @param ex      Causa dell'avvio non riuscito.
     * @param onShown Operazione eseguita dopo la mostra della finestra.
     */
    private static void showFatalError(final String message, final Throwable ex, final Runnable onShown) {
        // The finally block guarantees Platform.exit even if building or showing the alert throws.
        try {
            final Alert alert = new Alert(Alert.AlertType.ERROR,
                    ErrorMessages.formatError(message, ex));
            alert.setTitle(ErrorMessages.TITLE.getText());
            alert.setHeaderText(null);

            if (onShown != null) {
                // onShown runs once the alert is on screen, so a splash passed here closes only
                // after the alert replaces it.
                alert.setOnShown(event -> onShown.run());
            }

            alert.showAndWait();

        } finally {
            // Il processo termina comunque, anche se showAndWait() lancia.
            Platform.exit();
        }
    }
}
