/*
 * The interface seen by the rest of the program: the UiHandler and ChessController set by MainApp.
 * Callers may be on any thread (ModeManager runs modes off the FX thread), so every dialog runs on
 * the FX thread through onFx, which waits for its answer, while status-line messages are only
 * queued there. The name of a mode that ModeManager has just activated switches the main window's
 * content; any other logged text goes to the status line and to its messages list. Dialogs are
 * owned by the main stage and take its stylesheets.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Position;
import it.chesslab.scoresheet.Scoresheet;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * L'interfaccia grafica vista dal resto del programma.
 */
final class AppSettings3 extends ChessController {

    /**
     * The main window gives this class the stage that owns every dialog, the status bar for
     * messages and update notices, the root node that refreshUi lays out again, and the board
     * listener.
     */
    private final AppIcons appIcons;
    /** Chiude il programma chiedendone il riavvio. */
    private final Runnable restart;
    /** I messaggi registrati in questa sessione, mostrati dalla barra di stato. */
    private final List<String> messages = new ArrayList<>();

    /**
     * The restart action is not run here. restartApplication runs it on the FX thread, after every
     * other window has been hidden.
     */
    AppSettings3(AppIcons appIcons, Runnable restart) {
        this.appIcons = appIcons;
        this.restart = restart;
    }

    /** La finestra principale dell'interfaccia in uso. */
    static AppIcons mainWindow() {
        // This works only while the installed UiHandler instance is an AppSettings3. With any
        // other implementation, the cast throws ClassCastException.
        return ((AppSettings3) UiHandler.getInstance()).appIcons;
    }

    /** Gli avvisi non fatali dell'avvio, in un solo dialogo. */
    void showStartupWarnings(List<BeanInitReport.BusinessError> errors) {
        // An empty list shows nothing. Otherwise the messages are joined into the single MESSAGES
        // parameter. For example, two errors with messages "a" and "b" become "a\nb" in one
        // warning.
        if (!errors.isEmpty()) {
            showWarning("STARTUP_WARNINGS", Map.of("MESSAGES",
                    String.join("\n", errors.stream().map(BeanInitReport.BusinessError::message).toList())));
        }
    }

    /**
     * Unlike later(), this always queues the dialog, even on the FX thread. The caller returns at
     * once, and the dialog opens only after the current event has been handled.
     */
    void showInfoLater(String key, Map<String, String> params) {
        Platform.runLater(() -> showInfo(key, params));
    }

    void showWarningLater(String key, Map<String, String> params) {
        Platform.runLater(() -> showWarning(key, params));
    }

    /**
     * Every dialog and chooser in this class takes the main stage as owner, so it stays above the
     * main window.
     */
    private Window owner() {
        return appIcons.getStage();
    }

    private List<String> stylesheets() {
        return Theme2.stylesheets();
    }

    /** Esegue sul thread dell'interfaccia e ne attende il risultato. */
    private static <T> T onFx(Supplier<T> action) {
        // On the FX thread the action runs in place. Queueing it and then waiting on task.get()
        // from that same thread would block forever.
        if (Platform.isFxApplicationThread()) {
            return action.get();
        }
        // The FutureTask carries both the result and any exception from the FX thread back to the
        // waiting caller.
        FutureTask<T> task = new FutureTask<>(action::get);
        Platform.runLater(task);
        try {
            // The caller blocks here until the FX thread has run the action. For a dialog, that
            // means until the dialog's code has returned.
            return task.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the wrapping exception is thrown, so code
            // higher up can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            // A RuntimeException thrown by the action reaches the caller unchanged, with its
            // original type. A checked exception or an Error is wrapped in IllegalStateException.
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Lambdas with a void body, such as the clipboard copy, resolve to this overload. The action's
     * result is null, so the caller only waits for it to finish.
     */
    private static void onFx(Runnable action) {
        onFx(() -> {
            action.run();
            return null;
        });
    }

    /**
     * On the FX thread the action runs at once, in order with the work already under way. From any
     * other thread it is queued and the caller does not wait. This is the difference from onFx.
     */
    private static void later(Runnable action) {
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * The alert runs inside OptionDialogs.withModal, the wrapper most dialogs here use. Through
     * onFx, the caller waits until showAlert returns.
     */
    private void alert(Alert.AlertType type, String key, Map<String, String> params) {
        onFx(() -> OptionDialogs.withModal(() -> {
            DialogScenes.showAlert(type, key, params, owner(), stylesheets());
            return null;
        }));
    }

    /** Registra il testo e lo segnala nella barra di stato, con l'elenco dei messaggi. */
    private void status(StatusBar.Severity severity, String message) {
        // The lock is needed because log calls come from any thread. The snapshot is taken inside
        // the lock, so the FX task gets a fixed list that later additions cannot change. The list
        // is never trimmed, so it grows for the whole session.
        List<String> shown;
        synchronized (messages) {
            messages.add(message);
            shown = List.copyOf(messages);
        }
        // The severity's name serves as the status text key. The full message list goes with it,
        // so the status bar can show every message logged so far.
        later(() -> appIcons.getStatusBar().showStatusWithLogs(severity, severity.name(), shown));
    }

    // --- UiHandler

    @Override
    public void logInfo(String message) {
        // ModeManager reports each activated mode by its name.
        if (ModeManager.getInstance().getMode(message) != null) {
            // A mode name only switches the window's content. It is not written to the log and not
            // added to the messages list. Any text equal to a registered mode name therefore never
            // reaches the status line.
            later(() -> appIcons.modeShown(message));
            return;
        }
        // The level check comes first, so nothing is written when info logging is off. The status
        // line gets the message in either case.
        if (Log.isInfoEnabled()) {
            Log.info(message);
        }
        status(StatusBar.Severity.INFO, message);
    }

    @Override
    public void logWarning(String message) {
        if (Log.isWarnEnabled()) {
            Log.warn(message);
        }
        status(StatusBar.Severity.WARNING, message);
    }

    @Override
    public void logError(String message) {
        if (Log.isErrorEnabled()) {
            Log.error(message);
        }
        status(StatusBar.Severity.ERROR, message);
    }

    /**
     * Only the fixed UNEXPECTED_ERROR key is shown. Its action opens the log-saving dialog owned
     * by the main stage.
     */
    @Override
    public void logErrors(List<? extends Throwable> childs) {
        // The errors are already in the log (BaseComponent.reportErrors): the status line offers
        // to save it for support.
        later(() -> appIcons.getStatusBar().showStatusWithAction(StatusBar.Severity.ERROR, "UNEXPECTED_ERROR",
                () -> Dialogs.saveLogs(appIcons.getStage())));
    }

    @Override
    public void logDebug(String message) {
        if (Log.isDebugEnabled()) {
            Log.debug(message);
        }
    }

    @Override
    public void runOperation(Operation child) {
        // The progress dialog runs on the FX thread while the caller waits. Errors that carry a
        // message id go to showErrorDetails. Other throwables go through logErrors to the status
        // line's save-log action.
        onFx(() -> ProgressDialog.run(child, owner(), stylesheets(),
                this::showErrorDetails,
                error -> logErrors(List.of(error)),
                null));
    }

    /** L'unico chiamante (AnalysisMode.pasteFromClipboard) vi legge il testo degli appunti. */
    @Override
    public String getAppName() {
        // JavaFX's getString returns null when the clipboard holds no text, so callers receive
        // null in that case.
        return onFx(() -> Clipboard.getSystemClipboard().getString());
    }

    @Override
    public void copyToClipboard(String text) {
        onFx(() -> {
            // The new content holds only the string, so anything else on the system clipboard is
            // replaced.
            ClipboardContent content = new ClipboardContent();
            content.putString(text);
            Clipboard.getSystemClipboard().setContent(content);
        });
    }

    @Override
    public void showError(String message) {
        alert(Alert.AlertType.ERROR, message, null);
    }

    @Override
    public void showErrorDetails(String messageId, Map<String, String> params) {
        alert(Alert.AlertType.ERROR, messageId, params);
    }

    @Override
    public void showMessage(String key, Map<String, String> params) {
        alert(Alert.AlertType.INFORMATION, key, params);
    }

    @Override
    public void showWarning(String key, Map<String, String> params) {
        alert(Alert.AlertType.WARNING, key, params);
    }

    /**
     * showMessage, showInfo and showNotice all produce the same information alert. showDialog
     * produces a warning alert, just like showWarning.
     */
    @Override
    public void showInfo(String key, Map<String, String> params) {
        alert(Alert.AlertType.INFORMATION, key, params);
    }

    @Override
    public void showNotice(String key, Map<String, String> params) {
        alert(Alert.AlertType.INFORMATION, key, params);
    }

    @Override
    public void showDialog(String string, Map<String, String> hashMap) {
        alert(Alert.AlertType.WARNING, string, hashMap);
    }

    @Override
    public void showText(String key, String string) {
        // Only the text is shown, as a one-item list in the messages dialog, with the caller
        // waiting until it returns.
        onFx(() -> OptionDialogs.withModal(() -> {
            MessagesDialog.showMessages(List.of(string), owner(), stylesheets());
            return null;
        }));
    }

    @Override
    public boolean askYesNo(String key, Map<String, String> params, boolean defaultValue) {
        return onFx(() -> OptionDialogs.withModal(() ->
                DialogScenes.confirmWithDefault(key, params, !defaultValue, owner(), stylesheets())));
    }

    @Override
    public int showChoice(String key, Map<String, String> params, int defaultChoice, boolean cancelable,
            String... choices) {
        // The index returned is whatever showChoiceDialog produces. The caller's thread is blocked
        // until the user answers.
        return onFx(() -> OptionDialogs.showChoiceDialog(owner(), stylesheets(), key, params, defaultChoice,
                cancelable, choices));
    }

    @Override
    public String askText(String key, String value, int enFilterNum) {
        return onFx(() -> {
            // The filter returns null to reject any edit that would make the text longer than the
            // limit. For example, with a limit of 3, typing a fourth character after "abc" is
            // ignored.
            TextField field = new TextField(value);
            // The number is the longest text accepted.
            field.setTextFormatter(new TextFormatter<String>(change ->
                    change.getControlNewText().length() <= enFilterNum ? change : null));
            Dialog<ButtonType> dialog = new Dialog<>();
            DialogScenes.styleDialog(dialog, owner(), stylesheets());
            // The title comes from the DIALOG_<key>_TITLE message when it exists, and is empty
            // otherwise. The body label always uses DIALOG_<key>.
            dialog.setTitle(Messages.hasMessage("DIALOG_" + key + "_TITLE") ? Messages.get("DIALOG_" + key + "_TITLE") : "");
            dialog.getDialogPane().setContent(new VBox(new Label(Messages.get("DIALOG_" + key)), field));
            dialog.getDialogPane().getButtonTypes().setAll(
                    new ButtonType(Messages.get("DIALOG_OK"), ButtonBar.ButtonData.OK_DONE),
                    new ButtonType(Messages.get("DIALOG_CANCEL"), ButtonBar.ButtonData.CANCEL_CLOSE));
            // Focus is requested once the dialog is on screen, so the user can type straight away.
            DialogScenes.runAfterShown(dialog, field::requestFocus);
            // The field's text is returned only for the OK button. Cancel, or closing the window,
            // gives null.
            return OptionDialogs.withModal(() -> dialog.showAndWait()
                    .filter(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                    .map(b -> field.getText()).orElse(null));
        });
    }

    @Override
    public boolean[] chooseOptions(String key, String[] choiceLabels, boolean[] choices, boolean[] stateEnables,
            boolean byPose) {
        return onFx(() -> {
            VBox content = new VBox(new Label(Messages.get("DIALOG_" + key)));
            List<CheckBox> boxes = new ArrayList<>();
            // choices and stateEnables must be at least as long as choiceLabels, or indexing
            // throws ArrayIndexOutOfBoundsException. Any extra entries are ignored.
            for (int i = 0; i < choiceLabels.length; i++) {
                CheckBox box = new CheckBox(choiceLabels[i]);
                box.setSelected(choices[i]);
                // A disabled box cannot be changed by the user, but its state is still included in
                // the result.
                box.setDisable(!stateEnables[i]);
                boxes.add(box);
                content.getChildren().add(box);
            }
            Dialog<ButtonType> dialog = new Dialog<>();
            DialogScenes.styleDialog(dialog, owner(), stylesheets());
            dialog.setTitle(Messages.hasMessage("DIALOG_" + key + "_TITLE") ? Messages.get("DIALOG_" + key + "_TITLE") : "");
            dialog.getDialogPane().setContent(content);
            dialog.getDialogPane().getButtonTypes().setAll(
                    new ButtonType(Messages.get("DIALOG_OK"), ButtonBar.ButtonData.OK_DONE),
                    new ButtonType(Messages.get("DIALOG_CANCEL"), ButtonBar.ButtonData.CANCEL_CLOSE));
            // On OK the result has one entry per label, in label order. Cancel, or closing the
            // window, gives null.
            return OptionDialogs.withModal(() -> dialog.showAndWait()
                    .filter(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                    .map(b -> {
                        boolean[] chosen = new boolean[boxes.size()];
                        for (int i = 0; i < chosen.length; i++) {
                            chosen[i] = boxes.get(i).isSelected();
                        }
                        return chosen;
                    }).orElse(null));
        });
    }

    private static FileChooser fileChooser(String key, String parent, String[] choiceExt, String[] choiceDesc) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Messages.get(key));
        // The starting folder is set only when parent names an existing directory. Otherwise the
        // chooser keeps its platform default.
        if (parent != null && new File(parent).isDirectory()) {
            chooser.setInitialDirectory(new File(parent));
        }
        // Extensions and descriptions are paired by index, one pattern per filter. choiceDesc must
        // be at least as long as choiceExt.
        for (int i = 0; i < choiceExt.length; i++) {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(choiceDesc[i], choiceExt[i]));
        }
        return chooser;
    }

    @Override
    public File chooseFile(String key, String parent, String[] choiceExt, String[] choiceDescManaging) {
        return onFx(() -> OptionDialogs.withModal(() ->
                fileChooser(key, parent, choiceExt, choiceDescManaging).showOpenDialog(owner())));
    }

    @Override
    public File[] chooseFiles(String key, String parent, String[] choiceExt, String[] choiceDescManaging) {
        List<File> files = onFx(() -> OptionDialogs.withModal(() ->
                fileChooser(key, parent, choiceExt, choiceDescManaging).showOpenMultipleDialog(owner())));
        // JavaFX returns null when no file is chosen, and that null is passed on instead of an
        // empty array.
        return files == null ? null : files.toArray(new File[0]);
    }

    @Override
    public File saveFile(String key, String parent, String[] choiceExt, String[] choiceDescManaging) {
        return onFx(() -> OptionDialogs.withModal(() ->
                fileChooser(key, parent, choiceExt, choiceDescManaging).showSaveDialog(owner())));
    }

    @Override
    public File chooseFolder(String message, String parent) {
        return onFx(() -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(Messages.get(message));
            // The same rule as for files applies: a parent that is not an existing directory is
            // ignored.
            if (parent != null && new File(parent).isDirectory()) {
                chooser.setInitialDirectory(new File(parent));
            }
            return OptionDialogs.withModal(() -> chooser.showDialog(owner()));
        });
    }

    @Override
    public void refreshUi() {
        // This only asks the root to lay itself out again on the next pulse. Nothing is rebuilt.
        later(() -> appIcons.getRoot().requestLayout());
    }

    @Override
    public boolean isCloseAllowed() {
        // Closing is allowed when no mode is active, or when the active mode reports itself
        // enabled.
        BaseComponent mode = ModeManager.getActiveMode();
        return mode == null || mode.isEnabled();
    }

    @Override
    public boolean isShowing() {
        // The stage is read on the caller's thread, not through onFx.
        return appIcons.getStage().isShowing();
    }

    @Override
    public void restartApplication() {
        // The dialogs still open (Settings, in its showAndWait) close first: JavaFX exiting with a
        // dialog open ends the process with SIGSEGV in the GTK window close.
        later(() -> {
            // The window list is copied before any window is hidden, because hiding a window
            // removes it from the list being streamed. The main stage stays open, and the restart
            // action runs only after the other windows have been hidden.
            List.copyOf(Window.getWindows()).stream().filter(w -> w != appIcons.getStage()).forEach(Window::hide);
            restart.run();
        });
    }

    @Override
    public boolean hasOpenDialog() {
        return OptionDialogs.hasOpenDialog();
    }

    // --- ChessController

    @Override
    public BoardListener listener() {
        // The board listener belongs to the main window, so events go to the board it shows.
        return appIcons.getBoardListener();
    }

    @Override
    public void runLater(Runnable action) {
        // Unlike later(), the action is always queued, even when called on the FX thread.
        Platform.runLater(action);
    }

    /** UpdateChecker.installUpdate: the accepted update installs as the program closes, if it closes. */
    @Override
    public boolean isBusy() {
        // The result is whatever appIcons.exit returns, computed on the FX thread while the caller
        // waits.
        return onFx(() -> appIcons.exit());
    }

    @Override
    public String askText(String title, String initial) {
        // The note of a repertoire move: the title is the move, the text its note.
        return onFx(() -> OptionDialogs.withModal(() -> RepertoireNoteDialog.editNote(title, initial, owner(), stylesheets())));
    }

    @Override
    public CompletePosition positionAfter(CompletePosition start, int moveIndex) {
        // The second argument is the colour at the bottom of the editor's board.
        return onFx(() -> OptionDialogs.withModal(() -> PositionEditorDialog.editPosition(start, moveIndex, owner(), stylesheets())));
    }

    @Override
    public int nextIndex(int currentIndex) {
        // The piece for a promotion of the colour given, -1 if none is chosen.
        return onFx(() -> OptionDialogs.withModal(() -> PromotionDialog.choosePromotion(currentIndex, owner(), stylesheets())));
    }

    @Override
    public void setPositionSource(BooleanSupplier mark, Supplier<Position> position) {
        // The connection dialog runs the connection check and then follows the board's position.
        onFx(() -> OptionDialogs.withModal(() -> {
            EboardConnectionDialog.showWithBoard(mark, position, owner(), stylesheets());
            return null;
        }));
    }

    @Override
    public void clearGame() {
        // After a disconnection the dialog only says so.
        onFx(() -> OptionDialogs.withModal(() -> {
            EboardConnectionDialog.showMessage(owner(), stylesheets());
            return null;
        }));
    }

    @Override
    public EboardModel choose(EboardModel model, List<EboardModel> models) {
        // The model returned is the one EboardChooser gives back for the current model and the
        // list offered.
        return onFx(() -> OptionDialogs.withModal(() -> EboardChooser.choose(model, models, owner(), stylesheets())));
    }

    @Override
    public void saveGame() {
        // The comment dialog joins here (analysis).
    }

    @Override
    public boolean isValidScoresheet(Scoresheet scoresheet, String text) {
        return onFx(() -> OptionDialogs.withModal(() -> ScoresheetTagsDialog.edit(scoresheet, text, owner(), stylesheets())));
    }

    @Override
    public void showScoresheet(Scoresheet scoresheet) {
        onFx(() -> OptionDialogs.withModal(() -> {
            ScoresheetTagsDialog.view(scoresheet, owner(), stylesheets());
            return null;
        }));
    }

    @Override
    public File getScoresheetFile() {
        // No starting folder is given, and the only filter is *.pgn with its translated
        // description. fileChooser looks up the title key OPEN_PGN_FILE through Messages.get.
        return chooseFile("OPEN_PGN_FILE", null, new String[] {"*.pgn"},
                new String[] {Messages.get("FILE_FILTER_PGN")});
    }

    @Override
    public CompletePosition positionOf(Scoresheet scoresheet, String text) {
        return onFx(() -> OptionDialogs.withModal(() -> ScoresheetTagsDialog.editPosition(scoresheet, text, owner(), stylesheets())));
    }

    @Override
    public DatabaseActions.QueryResult askInput(DatabaseActions.Query query, String def, Predicate<String> validator) {
        // This dialog runs on the FX thread directly, without OptionDialogs.withModal. Its result
        // goes back to the waiting caller. The same holds for the two methods below.
        return onFx(() -> CreateDatabaseDialog.showCreateDialog(query, def, validator, owner(), stylesheets()));
    }

    @Override
    public DatabaseActions.Answer askChoice(DatabaseActions.Request request) {
        return onFx(() -> DatabaseSizeDialog.showMinEloDialog(request, owner(), stylesheets()));
    }

    @Override
    public PgnImporter.MoveResult requestMove(PgnImporter.MoveRequest request) {
        return onFx(() -> MoveChooser.showImportDialog(request, owner(), stylesheets()));
    }

    @Override
    public void newGame() {
        // The analysis panel's "games of the file": a new game added to the open file.
        Widgets.withService(AnalysisMode.class, AnalysisMode::addNewGameToFile);
    }

    @Override
    public OpeningSelection getEngine() {
        // The opening positions dialog.
        return onFx(() -> OptionDialogs.withModal(() -> ThemeChooser.show(owner(), stylesheets())));
    }

    @Override
    public RepertoireMistakesResult buildTree(List<Option> sessionOptions) {
        // List.copyOf gives the dialog an unmodifiable copy. It throws NullPointerException if
        // sessionOptions or any of its elements is null.
        return onFx(() -> RepertoireMistakesDialog.showMistakes(owner(), stylesheets(), List.<MistakeFields>copyOf(sessionOptions)));
    }

    @Override
    public boolean request(EngineProcess process) {
        return false;
    }

    @Override
    public boolean confirmChanges(List<PendingChanges.Change> changes) {
        return false;
    }

    @Override
    public void undo() {
        // The undo command joins here (analysis).
    }

    @Override
    public void redo() {
        // The redo command joins here (analysis).
    }

    @Override
    public void showRelease(Release release, boolean askUser) {
        // The version text is built on the calling thread before the status bar update is queued.
        String version = release.version().toString();
        later(() -> {
            // The balloon text is passed only when askUser is true. Clicking the hint starts
            // promptUpdate, which gets openPage for the release page and runLater for later steps.
            appIcons.getStatusBar().showUpdateWithHint(UpdateStatus.updateAvailableText(version),
                    () -> UpdateChecker.promptUpdate(release, AppSettings3::openPage, this::runLater),
                    askUser ? UpdateStatus.balloonText(version) : null);
            // The balloon is marked as shown on the FX thread, in the same task that showed it.
            if (askUser) {
                UpdateChecker.markBalloonShown(release);
            }
        });
    }

    @Override
    public void showProgress(Release release, long done, long total) {
        // The text and the fraction are computed from done and total at the time of the call. Only
        // the status bar change waits for the FX thread. The action offered cancels the download.
        String text = UpdateStatus.downloadingText(release.version().toString(), done, total);
        later(() -> appIcons.getStatusBar().showUpdateProgress(text, UpdateStatus.progressFraction(done, total),
                UpdateChecker::cancelDownload));
    }

    @Override
    public void notifyUpdate(Release release) {
        // The action attached to the ready notice starts installUpdate for this release.
        later(() -> appIcons.getStatusBar().showUpdate(UpdateStatus.readyText(release.version().toString()),
                () -> UpdateChecker.installUpdate(release)));
    }

    /** Apre la pagina nel browser del sistema; {@code false} se non si riesce. */
    private static boolean openPage(String url) {
        try {
            // This returns false without trying when the desktop or its BROWSE action is
            // unsupported.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return true;
            }
        } catch (IOException | RuntimeException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Impossibile aprire " + url, e);
            }
        }
        return false;
    }
}
