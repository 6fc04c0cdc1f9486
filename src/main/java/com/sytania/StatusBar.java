/*
 * Bottom status bar with three items that show and hide independently (the outcome icon with its
 * message, and two mode texts), plus an update area on the right. Outcome calls replace each
 * other: every showStatus variant first clears the attached log list and action, and the With
 * variants then attach one. Clicking an attached button runs it and clears the outcome. Mode texts
 * are stored per mode key, and refreshLabels shows only those of the current mode. Every
 * visibility change goes through setItemVisible, which recomputes which separators are shown.
 */
package com.sytania;

import static com.sytania.Widgets.setShown;

import it.ghero.commons.StringLib;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.shape.SVGPath;

/**
 * Barra di stato in fondo alla finestra: a sinistra l'indicatore di esito e gli
 * indicatori di modalità, a destra il pulsante di aggiornamento e la versione.
 *
 * <p>Ogni “punto” della status bar (icona+messaggio, indicatori di modalità) è un elemento
 * a visibilità indipendente, con il proprio separatore a sinistra. Il separatore del primo
 * elemento visibile viene nascosto, così non restano mai linee superflue.
 */
final class StatusBar extends HBox {

    /** Gravità dell'esito mostrato nell'indicatore di stato. */
    enum Severity {
        INFO,
        WARNING,
        ERROR
    }

    private final HBox iconGroup;
    private final SVGPath statusIcon = new SVGPath();
    private final Label statusLabel = new Label();
    private final Button exceptionButton;
    private final Button saveLogsButton;

    private final HBox updateBox;
    private final Button updateButton;
    private final Label updateLabel = new Label();
    private final ProgressBar updateProgress = new ProgressBar(0);
    private final Button updateCancelButton;
    /**
     * Run by the update button and by the balloon. It is null while progress is shown, so clicks
     * then do nothing.
     */
    private Runnable primaryAction;
    /**
     * Run by the cancel button, and set only while progress is shown.
     */
    private Runnable cancelAction;
    /** Cosa fa il pulsante {@code saveLogsButton} dell'esito corrente. */
    private Runnable saveLogsAction;

    private final HBox primaryBox;
    private final Label primaryLabel = new Label();
    private final HBox secondaryBox;
    private final Label secondaryLabel = new Label();

    /** Voci da mostrare per l'ultimo esito segnalato: null se assenti. */
    private java.util.List<String> logFiles;

    private final Map<String, String> primaryTexts = new HashMap<>();
    private final Map<String, String> secondaryTexts = new HashMap<>();
    /**
     * Key into primaryTexts and secondaryTexts. It is null until setMode is called, which keeps
     * both mode items hidden.
     */
    private String mode;

    StatusBar() {
        statusIcon.getStyleClass().add("status-icon");
        exceptionButton = createIconButton(
                "M9 9v-1a3 3 0 0 1 6 0v1 M8 9h8a6 6 0 0 1 1 3v3a5 5 0 0 1 -10 0v-3a6 6 0 0 1 1 -3 M3 13l4 0 M17 13l4 0 M12 20l0 -6 M4 19l3.35 -2 M20 19l-3.35 -2 M4 7l3.75 2.4 M20 7l-3.75 2.4",
                "BUTTON_STATUS_LINE_SHOW_EXCEPTION_TOOLTIP", this::showLogs);
        saveLogsButton = createIconButton(
                "M4 17v2a2 2 0 0 0 2 2h12a2 2 0 0 0 2 -2v-2 M7 11l5 5l5 -5 M12 4l0 12",
                "BUTTON_STATUS_LINE_SAVE_LOGS_TOOLTIP", this::runSaveLogsAction);
        // createStatusItem always puts a separator as the first child, and setItemVisible relies
        // on that.
        iconGroup = createStatusItem(statusIcon, statusLabel, exceptionButton, saveLogsButton);

        primaryBox = createStatusItem(
                Icons.createIcon("M5 5m0 1a1 1 0 0 1 1 -1h12a1 1 0 0 1 1 1v12a1 1 0 0 1 -1 1h-12a1 1 0 0 1 -1 -1z M9 9h6v6h-6z M3 10h2 M3 14h2 M10 3v2 M14 3v2 M21 10h-2 M21 14h-2 M14 21v-2 M10 21v-2",
                        "status-icon"),
                primaryLabel);
        secondaryBox = createStatusItem(
                Icons.createIcon("M19 4v16h-12a2 2 0 0 1 -2 -2v-12a2 2 0 0 1 2 -2h12z M19 16h-12a2 2 0 0 0 -2 2 M9 8h6",
                        "status-icon"),
                secondaryLabel);

        updateButton = new Button(null, Icons.createIcon(
                "M4 17v2a2 2 0 0 0 2 2h12a2 2 0 0 0 2 -2v-2 M7 11l5 5l5 -5 M12 4l0 12", "status-icon"));
        updateButton.getStyleClass().addAll("status-button", "status-update-link");
        updateButton.setFocusTraversable(false);
        // Goes through runPrimaryAction so that a click uses whatever action is current at click
        // time.
        updateButton.setOnAction(e -> runPrimaryAction());

        updateProgress.getStyleClass().add("status-update-progress");
        updateCancelButton = createIconButton(
                "M18 6l-12 12 M6 6l12 12", "BUTTON_STATUS_LINE_UPDATE_CANCEL_TOOLTIP", this::runCancelAction);
        updateBox = new HBox(updateButton, updateLabel, updateProgress, updateCancelButton, new Separator(Orientation.VERTICAL));
        updateBox.getStyleClass().addAll("status-item", "status-update");
        // Hidden until one of the update methods is called. No method of this class hides it
        // again.
        setShown(updateBox, false);

        // Spinge a destra aggiornamento e versione.
        Region spacer = Widgets.spacer();

        getChildren().addAll(iconGroup, primaryBox, secondaryBox, spacer, updateBox, new Label(Messages.get("WINDOW_TITLE") + " v. 0.12"));
        getStyleClass().add("status-bar");
        // Hides the outcome item and clears its attachments. The following refreshLabels hides
        // both mode items, because mode is still null.
        showStatus((Severity) null, null);
        refreshLabels();
    }

    /**
     * Mostra un esito per la sessione corrente. Un messaggio null azzera l'indicatore:
     * usalo quando l'esito precedente non è più allineato alla situazione della scheda.
     */
    void showStatus(Severity severity, String message) {
        // Cleared on every call, so an outcome never keeps the logs or the action of a previous
        // one.
        logFiles = null;
        saveLogsAction = null;
        setShown(exceptionButton, false);
        setShown(saveLogsButton, false);
        boolean show = message != null;
        // With a null message the severity is ignored. With a non-null message the severity must
        // be non-null, because the switch below dereferences it.
        if (!show) {
            setItemVisible(iconGroup, false);
            return;
        }
        statusLabel.setText(Messages.get("STATUS_LINE_" + message));
        statusIcon.setContent(switch (severity) {
            case INFO -> "M3 12a9 9 0 1 0 18 0a9 9 0 0 0 -18 0 M12 9h.01 M11 12h1v4h1";
            case WARNING ->
                    "M12 9v4 M10.363 3.591l-8.106 13.534a1.914 1.914 0 0 0 1.636 2.871h16.214a1.914 1.914 0 0 0 1.636 -2.87l-8.106 -13.536a1.914 1.914 0 0 0 -3.274 0z M12 16h.01";
            case ERROR -> "M12 12m-9 0a9 9 0 1 0 18 0a9 9 0 1 0 -18 0 M10 10l4 4m0 -4l-4 4";
        });
        // Removing all three classes first leaves exactly one severity class. For example, WARNING
        // ends up with only status-icon-warning.
        statusIcon.getStyleClass().removeAll("status-icon-info", "status-icon-warning", "status-icon-error");
        statusIcon.getStyleClass().add("status-icon-" + severity.name().toLowerCase());
        setItemVisible(iconGroup, show);
    }

    /** Come {@link #showStatus(Severity, String)}, aggiungendo l'accesso alle voci dell'esito: al clic le mostra via {@link MessagesDialog}. */
    void showStatusWithLogs(Severity severity, String message, List<String> logFiles) {
        // showStatus must run first, because it clears logFiles.
        showStatus(severity, message);
        // List.copyOf snapshots the entries and throws NullPointerException on a null list or null
        // elements. Later changes to the caller's list are not seen.
        this.logFiles = List.copyOf(logFiles);
        setShown(exceptionButton, true);
    }

    /** Come {@link #showStatus(Severity, String)}, con un pulsante (disco) che esegue {@code action} al clic. */
    void showStatusWithAction(Severity severity, String message, Runnable action) {
        // showStatus must run first, because it clears saveLogsAction.
        showStatus(severity, message);
        this.saveLogsAction = action;
        setShown(saveLogsButton, true);
    }

    private void runSaveLogsAction() {
        if (saveLogsAction != null) {
            saveLogsAction.run();
            // Clearing the status also drops the action, so the button works once per outcome.
            showStatus((Severity) null, null);
        }
    }

    private void showLogs() {
        if (logFiles != null) {
            // Requires the bar to be in a scene with a window. The dialog gets the scene's
            // stylesheets so it matches the current theme.
            MessagesDialog.showMessages(logFiles, getScene().getWindow(), getScene().getStylesheets());
            showStatus((Severity) null, null);
        }
    }

    /** Mostra l'aggiornamento come pulsante e, se c'è {@code hint}, un balloon sopra di esso. */
    void showUpdateWithHint(String message, Runnable action, String hint) {
        setUpdateButton(message, action);
        if (hint != null) {
            // The balloon calls runPrimaryAction rather than the given action, so a click after a
            // later state change follows the new state.
            Balloon.show(updateButton, hint, this::runPrimaryAction);
        }
    }

    /** Mostra l'aggiornamento in corso con barra di avanzamento e pulsante di annullamento. */
    void showUpdateProgress(String message, double progress, Runnable action) {
        // With primaryAction cleared, the balloon and the hidden update button do nothing while
        // progress is shown.
        primaryAction = null;
        cancelAction = action;
        updateLabel.setText(message);
        updateProgress.setProgress(progress);
        setShown(updateButton, false);
        setShown(updateLabel, true);
        setShown(updateProgress, true);
        setShown(updateCancelButton, true);
        setShown(updateBox, true);
    }

    /** Mostra l'aggiornamento come pulsante cliccabile. */
    void showUpdate(String message, Runnable action) {
        // Same as showUpdateWithHint with a null hint.
        setUpdateButton(message, action);
    }

    private void setUpdateButton(String message, Runnable action) {
        primaryAction = action;
        // Dropping cancelAction keeps the hidden cancel button from acting on an earlier progress
        // state.
        cancelAction = null;
        updateButton.setText(message);
        setShown(updateButton, true);
        setShown(updateLabel, false);
        setShown(updateProgress, false);
        setShown(updateCancelButton, false);
        setShown(updateBox, true);
    }

    private void runPrimaryAction() {
        if (primaryAction != null) primaryAction.run();
    }

    private void runCancelAction() {
        if (cancelAction != null) cancelAction.run();
    }

    /** Imposta la modalità attiva e aggiorna l'area modalità in base ai testi già ricevuti. */
    void setMode(String mode) {
        this.mode = mode;
        refreshLabels();
    }

    void setAnalyzeText(String text) {
        primaryTexts.put("ANALYZE", text);
        refreshLabels();
    }

    void setAnalyzeDetail(String text) {
        secondaryTexts.put("ANALYZE", text);
        refreshLabels();
    }

    /**
     * Imposta le due informazioni di sintesi per le modalità gioco, allenamento e test di repertorio.
     * Con {@code error} segnala anche il mancato avvio del motore.
     */
    void setModeTexts(String primaryText, String secondaryText, boolean error) {
        // The same pair is stored under all three keys, so switching among these modes keeps the
        // texts, while ANALYZE keeps its own.
        primaryTexts.put("GAME", primaryText);
        secondaryTexts.put("GAME", secondaryText);
        primaryTexts.put("TRAINING", primaryText);
        secondaryTexts.put("TRAINING", secondaryText);
        primaryTexts.put("REPERTOIRE_TEST", primaryText);
        secondaryTexts.put("REPERTOIRE_TEST", secondaryText);
        refreshLabels();
        // The labels are refreshed first. The error outcome then replaces any current outcome
        // together with its attachments.
        if (error) {
            showStatus(Severity.ERROR, "GAME_ENGINE_START_FAILED");
            UiHandler.getInstance().logError("GAME_ENGINE_START_FAILED", null);
        }
    }

    /** Aggiorna gli indicatori con i testi della modalità attiva, nascondendo quelli vuoti. */
    private void refreshLabels() {
        // HashMap accepts a null key, so with no mode set both lookups return null.
        String primary = primaryTexts.get(mode);
        String secondary = secondaryTexts.get(mode);
        primaryLabel.setText(StringLib.safe(primary));
        secondaryLabel.setText(StringLib.safe(secondary));
        // A missing or blank text hides its item instead of showing an empty box.
        setItemVisible(primaryBox, !StringLib.isBlank(primary));
        setItemVisible(secondaryBox, !StringLib.isBlank(secondary));
    }

    private static HBox createStatusItem(Node... nodes) {
        // The separator goes in first, because setItemVisible toggles getChildren().getFirst().
        var separator = new Separator(Orientation.VERTICAL);
        var item = new HBox(separator);
        item.getChildren().addAll(nodes);
        item.getStyleClass().add("status-item");
        return item;
    }

    /**
     * Mostra/nasconde un elemento della status bar e aggiorna il separatore: quello del primo elemento
     * visibile si nasconde, di tutti gli altri elementi visibili resta. Così la barra non mostra mai
     * separatori superflui, indipendentemente da quali elementi sono attualmente visibili.
     */
    private void setItemVisible(HBox item, boolean visible) {
        setShown(item, visible);
        // Walks the items in display order, and only the first visible one loses its separator.
        // Example: with the outcome hidden and both mode items visible, primaryBox hides its
        // separator and secondaryBox keeps it.
        boolean first = true;
        for (HBox it : new HBox[]{iconGroup, primaryBox, secondaryBox}) {
            if (it != null && it.isVisible()) {
                setShown(it.getChildren().getFirst(), !first);
                first = false;
            }
        }
    }

    /** Pulsante-icona della status bar: stile e tooltip comuni a ogni bottone senza etichetta. */
    private static Button createIconButton(String iconPath, String tooltipKey, Runnable action) {
        Button button = new Button(null, Icons.createIcon(iconPath, "status-icon"));
        button.getStyleClass().add("status-button");
        button.setTooltip(new Tooltip(Messages.get(tooltipKey)));
        // Kept out of keyboard focus traversal, like every status button.
        button.setFocusTraversable(false);
        button.setOnAction(e -> action.run());
        return button;
    }
}
