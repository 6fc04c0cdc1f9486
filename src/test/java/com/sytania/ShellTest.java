/*
 * Shared JavaFX helpers for the UI tests, plus tests of the main window. startToolkit starts the
 * FX platform once; fx runs a supplier on the FX thread and blocks for its result; await and
 * awaitNode poll every 50 ms; progressShownAfter runs a job inside the real progress dialog and
 * reports its bar. window builds a bean context over a temporary folder, starts it through
 * EventDispatcher and opens the main window, on which the tests switch modes, run the guided tour,
 * change a setting, restart from the settings dialog and zip the logs.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window and the shell's own jobs, as MainApp joins them. */
class ShellTest {

    /**
     * The settings file and the logs folder live in this per-test folder.
     */
    @TempDir
    Path dir;

    /** A mode with nothing to configure. */
    static final class Mode extends BaseComponent {
        Mode(String name) {
            super(name);
        }

        @Override
        public void configure(Map<String, Object> rawArguments) {
        }
    }

    @BeforeAll
    static void startToolkit() {
        // Platform.startup throws IllegalStateException once the toolkit is running, so any test
        // class may call this first.
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // another test class started it
        }
        // Keeps the FX runtime alive when the last window closes, since tests hide windows and
        // later tests still need the FX thread.
        Platform.setImplicitExit(false);
    }

    /** A progress listener that is never cancelled and shows nothing. */
    static final ProgressListener PROGRESS = new ProgressListener() {
        public boolean isCancelled() { return false; }
        public void setProgress(int progress) { }
        public void setMaximum(int total) { }
        public void advance(int amount) { }
        public void setMessage(String text) { }
        public void setTitle(String text) { }
        public void finish() { }
    };

    /** The main window as MainApp builds it, over the container already started. */
    static AppIcons openWindow() throws Exception {
        // Other test classes call this without this class's setup, so the toolkit is started here
        // too.
        startToolkit();
        return fx(() -> {
            AppIcons icons = new AppIcons(new Stage(), Theme2.detect());
            // The restart callback does nothing here; one test swaps in a callback that records
            // the open windows.
            UiHandler.setInstance(new AppSettings3(icons, () -> {
            }));
            icons.init();
            return icons;
        });
    }

    /** The beans the main window's panels read. */
    static void registerWindowBeans(BeanContext context) {
        context.register(new PositionBuilder());
        context.register(new ScoresheetGameState());
        context.register(new EngineStatus());
        context.register(new EngineStatus2());
        context.register(new OpeningTreeState());
        context.register(new SessionState());
        context.register(new EboardService());
        context.register(new LibraryState());
        context.register(new StudyState());
        context.register(new GameSession());
        context.register(new ClockState2());
        context.register(new ClockState());
        context.register(new LichessActions());
        context.register(new RepertoireTrainer());
    }

    static void await(BooleanSupplier condition, int tries) throws InterruptedException {
        // Checks up to tries times with a 50 ms sleep between, then asserts once more; for example
        // 400 tries wait at most about twenty seconds, and a condition already true returns at
        // once.
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static <T> T fx(Supplier<T> action) throws Exception {
        // task.get blocks until the FX thread has run the supplier and rethrows its failure
        // wrapped in ExecutionException; called on the FX thread itself it would wait forever on
        // work queued behind it.
        FutureTask<T> task = new FutureTask<>(action::get);
        Platform.runLater(task);
        return task.get();
    }

    /** The first node of the type in a shown window other than the main one, once it appears. */
    static <T extends Node> T awaitNode(Class<T> type, String text) throws Exception {
        // Up to 100 attempts 50 ms apart, about five seconds, before the AssertionError.
        for (int i = 0; i < 100; i++) {
            T found = fx(() -> {
                // The window list is copied because showing or closing a window while scanning
                // would change it.
                for (Window window : new ArrayList<>(Window.getWindows())) {
                    for (Node node : window.getScene().getRoot().lookupAll("*")) {
                        // A null text matches any node of the type; otherwise the node must be a
                        // Labeled whose text is equal.
                        if (type.isInstance(node) && (text == null
                                || node instanceof javafx.scene.control.Labeled l && text.equals(l.getText()))) {
                            return type.cast(node);
                        }
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + type.getSimpleName() + " " + text);
    }

    /**
     * Lets a job throw checked exceptions, which are passed to the future.
     */
    interface ProgressJob {
        void run(ProgressListener listener) throws Exception;
    }

    /** Runs the job in the program's progress dialog, as UiHandler.runOperation does, and gives its bar once the job is done. */
    static double progressShownAfter(ProgressJob job) throws Exception {
        startToolkit();
        // Completed from the operation's thread, either with the bar's value or with the job's
        // failure.
        CompletableFuture<Double> shown = new CompletableFuture<>();
        AbstractOperation operation = new AbstractOperation(AbstractOperation.REQUIRED, true) {
            @Override
            public OperationResult run(ProgressListener listener) {
                try {
                    job.run(listener);
                    // Once the job has finished, the application-modal stage's progress bar is
                    // read on the FX thread; orElseThrow fails when no such dialog is open.
                    shown.complete(fx(() -> Window.getWindows().stream()
                            .filter(window -> window instanceof Stage stage && stage.getModality() == Modality.APPLICATION_MODAL)
                            .map(window -> (ProgressBar) window.getScene().getRoot().lookup(".progress-bar"))
                            .findFirst().orElseThrow().getProgress()));
                } catch (Exception e) {
                    shown.completeExceptionally(e);
                }
                // Success is returned in every case so the dialog closes normally; a failure
                // reaches the test through the future instead.
                return OperationResult.success();
            }
        };
        // The dialog is started on the FX thread with callbacks that do nothing, so only the
        // operation's effects matter.
        Platform.runLater(() -> ProgressDialog.run(operation, null, List.of(), (key, values) -> { }, error -> { }, () -> { }));
        // Waits up to two minutes for the job and the read of the bar.
        return shown.get(120, TimeUnit.SECONDS);
    }

    /** The window as MainApp builds it, over a container with the messages, the options and the state file. */
    private AppIcons window(Object... beans) throws Exception {
        BeanContext context = new BeanContext() {
        };
        // Messages follow the primary language; the options come from the settings file in the
        // test folder.
        context.register(new PropertiesConfig(AppLanguage.getPrimary().getMessageResourcePaths(),
                new File[] {dir.resolve("sytania.properties").toFile()}));
        registerWindowBeans(context);
        for (Object bean : beans) {
            context.register(bean);
        }
        EventDispatcher.getInstance().setContext(context);
        EventDispatcher.getInstance().startContext();
        return openWindow();
    }

    @Test
    void switchingModesSwapsThePanelAndTheTitle() throws Exception {
        AppIcons icons = window();
        ModeManager modes = ModeManager.getInstance();
        List<KeyHandler.KeyAction> keys = new ArrayList<>();
        // Named ANALYZE so switching to that mode makes it the key handler; onKey records each
        // action and returns the list's add result, true.
        final class KeyMode extends BaseComponent implements KeyHandler {
            KeyMode() {
                super("ANALYZE");
            }

            @Override
            public void configure(Map<String, Object> rawArguments) {
            }

            @Override
            public boolean onKey(KeyAction action) {
                return keys.add(action);
            }
        }
        modes.register(new KeyMode());
        modes.register(new Mode("LIBRARY"));
        Button analysisPanel = new Button("analysis");
        Label libraryPage = new Label("library");
        fx(() -> {
            icons.setPanel("ANALYZE", analysisPanel);
            icons.setPage("LIBRARY", libraryPage);
            return null;
        });

        // Off the FX thread, as the start and the modes switch.
        modes.switchMode("ANALYZE", new HashMap<>());
        // An empty task queued after the switch returns only once every FX task queued before it
        // has run, so the title is read after the switch's work.
        fx(() -> null);
        // Expects the window title for the analysis mode in the primary language.
        assertEquals("Sytania - Analisi", icons.getStage().getTitle());
        assertSame(icons.getRoot().getScene(), analysisPanel.getScene());
        // An arrow goes to the mode even while a button has the focus (a button moves the focus with it).
        fx(() -> {
            analysisPanel.applyCss();
            analysisPanel.requestFocus();
            javafx.event.Event.fireEvent(analysisPanel, new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED,
                    "", "", javafx.scene.input.KeyCode.RIGHT, false, false, false, false));
            return null;
        });
        // Exactly one action reached the mode, so the button did not consume the arrow.
        assertEquals(List.of(KeyHandler.KeyAction.ARROW_RIGHT), keys);

        // The rail's tile, as the View menu does.
        fx(() -> {
            icons.showScreen("LIBRARY");
            return null;
        });
        assertEquals(WindowTitle.fullTitle("LIBRARY"), icons.getStage().getTitle());
        // The analysis panel is removed from the scene when the library page replaces it.
        assertNull(analysisPanel.getParent());
        assertSame(icons.getRoot().getScene(), libraryPage.getScene());
        // Closing the mode leaves ModeManager clean for the next test.
        modes.closeMode(true);
    }

    @Test
    void theTourInvitationAndTheTourMarkTheStepsSeen() throws Exception {
        GuidedTourTracker tracker = new GuidedTourTracker();
        // The state file backs the tracker, so the tour steps it marks as seen are stored.
        AppIcons icons = window(new ExternalSettings(dir.resolve("state.properties").toFile()), tracker);
        Label evaluationBar = new Label("bar");
        fx(() -> {
            icons.setBoard(evaluationBar, null);
            // Only the evaluation bar is given a node; every other tour part gets an empty list.
            icons.addTourParts(part -> part == HelpActions.ChessBoardPart.EVALUATION_BAR
                    ? List.of(evaluationBar) : List.of());
            icons.getStage().show();
            HelpActions.showStartupHelp();
            return null;
        });
        assertTrue(TourInvitePopup.isShowing());

        // "Yes" starts the tour on the one part that is shown; it runs until Esc.
        Platform.runLater(() -> HelpActions.answerInvite(HelpActions.InviteAnswer.YES));
        awaitNode(Label.class, Messages.get("TOUR_EVALUATION_BAR_TITLE"));
        assertFalse(TourInvitePopup.isShowing());
        assertTrue(tracker.hasSeenTour("EVALUATION_BAR"));
        assertFalse(tracker.hasSeenTour("PLAY_START"));
        // Esc is consumed by the tour and ends it.
        assertTrue(fx(() -> TourOverlay.handleKey(KeyHandler.KeyAction.ESC)));
        assertFalse(fx(TourOverlay::isActive));

        // Still unseen steps bring the invitation back; "no" marks them all.
        fx(() -> {
            // Showing the startup help again after NO must not bring the invitation back.
            HelpActions.showStartupHelp();
            HelpActions.answerInvite(HelpActions.InviteAnswer.NO);
            HelpActions.showStartupHelp();
            return null;
        });
        assertTrue(tracker.hasSeenTour("PLAY_START"));
        assertFalse(TourInvitePopup.isShowing());
        fx(() -> {
            icons.getStage().hide();
            return null;
        });
    }

    @Test
    void theSettingsDialogStoresAnOptionThatTheProgramReads() throws Exception {
        window();
        // The update check starts enabled.
        assertTrue(Settings.isUpdateCheck());
        Platform.runLater(Settings::show);
        Label title = awaitNode(Label.class, SettingsRegistry.UPDATE_CHECK.getLabel());
        fx(() -> {
            ((CheckBox) title.getParent().getParent().lookup(".check-box")).fire();
            return null;
        });
        assertFalse(Settings.isUpdateCheck());
        // A fresh configuration with no message bundles rereads the settings file, proving the
        // change was written to disk.
        assertEquals("false", new PropertiesConfig(new String[0],
                new File[] {dir.resolve("sytania.properties").toFile()}).getString("UPDATE_CHECK"));
        fx(() -> {
            title.getScene().getWindow().hide();
            return null;
        });
    }

    @Test
    void theRestartFromTheSettingsDialogClosesTheDialogFirst() throws Exception {
        AppIcons icons = window();
        AtomicReference<List<Window>> showing = new AtomicReference<>();
        fx(() -> {
            // The restart callback records which windows are still open at the moment of the
            // restart.
            UiHandler.setInstance(new AppSettings3(icons, () -> showing.set(List.copyOf(Window.getWindows()))));
            return null;
        });
        Platform.runLater(Settings::show);
        // The settings dialog's window, found through the label of its update-check option.
        Window settings = fx(awaitNode(Label.class, SettingsRegistry.UPDATE_CHECK.getLabel()).getScene()::getWindow);
        // From inside the dialog's showAndWait, as the change of the data folder restarts.
        fx(() -> {
            UiHandler.getInstance().restartApplication();
            return null;
        });
        // The dialog had already closed when the restart ran.
        assertFalse(showing.get().contains(settings));
    }

    @Test
    void savingTheLogsZipsTheLogsFolder() throws Exception {
        window();
        Files.createDirectories(dir.resolve("logs"));
        Files.writeString(dir.resolve("logs/sytania0.log"), "avvio\n");
        File zip = dir.resolve("logs.zip").toFile();
        // The log saving reads install.path, so it is set only for the save and cleared in
        // finally.
        System.setProperty("install.path", dir.toString());
        try {
            // Saved on its own thread so the test thread is free to find and press OK on the
            // message the save shows.
            Thread save = new Thread(() -> HelpFiles.saveLogs(zip, List.of("Schermo 1"), "0.12", "aiuto@sytania",
                    folder -> true));
            save.start();
            // The done message offers to open the folder; OK closes it.
            Button ok = awaitNode(Button.class, Messages.get("DIALOG_OK"));
            fx(() -> {
                ok.fire();
                return null;
            });
            // Waits at most five seconds for the save to finish before the zip is opened.
            save.join(5000);
        } finally {
            System.clearProperty("install.path");
        }
        try (ZipFile entries = new ZipFile(zip)) {
            // The archive holds the log under its logs folder path plus a separate information
            // file.
            assertTrue(entries.getEntry("logs/sytania0.log") != null);
            assertTrue(entries.getEntry("informazioni.txt") != null);
        }
    }
}
