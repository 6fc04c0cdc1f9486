package com.sytania;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Tries and tests of the jobs behind the licence check begin here: what MainApp does once the check
 * has passed, with the same container (Launcher, AppServices), the same startup steps and the main
 * window with every mode. It is not a start of the program: it lives among the tests, runs no check
 * and makes no licence valid, so whatever asks LicenseManager still finds none.
 */
public final class TryLauncher extends Application {

    private static AppLifecycle app;

    public static void main(String[] args) {
        launch(args);
        if (app != null) {
            app.stop();
        }
    }

    @Override
    public void start(Stage stage) {
        Platform.setImplicitExit(true);
        String[] args = getParameters().getRaw().toArray(String[]::new);
        Thread thread = new Thread(() -> {
            try {
                open(stage, args);
                // The tasks after the start, as in MainApp.
                Platform.runLater(() -> AppStartup.runStartupTasks(Platform::runLater));
            } catch (Exception e) {
                Log.errorWithCause("Prova non avviata", e);
                Platform.exit();
            }
        }, TryLauncher.class.getSimpleName());
        thread.start();
    }

    /**
     * MainApp's steps around the licence check, without it, from a thread other than the FX one; the main
     * window is shown at the end (the tasks MainApp runs after that, such as the update check, are left
     * to the caller).
     *
     * @return the errors of the startup, shown as warnings too, or null
     */
    static List<BeanInitReport.BusinessError> open(Stage stage, String[] args) throws Exception {
        app = Launcher.createApp();
        AppIcons icons = fx(() -> {
            app.initContainer();
            Theme2.loadFonts();
            if (!DataFolder.checkDataFolder(MainApp.createDialogHandler(null))
                    || !StartupLocks.lockDataFolder(AppPaths.getDataDirectory())) {
                throw new IllegalStateException("cartella dei dati rifiutata");
            }
            SoundPlayer.loadSounds();
            AppIcons window = new AppIcons(stage, Theme2.detect());
            UiHandler.setInstance(new AppSettings3(window, Platform::exit));
            window.init();
            return window;
        });
        List<BeanInitReport.BusinessError> errors = Launcher.runSplash(app, args, (step, count, key) -> {
        }, model -> model.isSimulated()
                ? new SimulatedEboard(new PreviewBridge(icons), model == EboardModel.SIMULATED)
                : DgtBoardConnection.createDefault());
        return fx(() -> {
            stage.show();
            if (errors != null) {
                ((AppSettings3) UiHandler.getInstance()).showStartupWarnings(errors);
            }
            return errors;
        });
    }

    private static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get();
    }
}
