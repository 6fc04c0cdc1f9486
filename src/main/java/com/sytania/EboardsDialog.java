/*
 * Builds a modal summary of the eboard setup as a column of rows, each a fixed 300-wide title and
 * description cell beside a growing control cell. The rows, in order, are the model with a Change
 * button, the connection status with a command button, one combo box or check box per setting
 * item, and then the gesture hints. `refreshLabels` reads the engine session to set the connection
 * label and button text. It runs once while the dialog is built, after each button action, and
 * every 500 ms through a timeline that runs only between shown and hidden.
 */
package com.sytania;

import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Dialog with the eboard settings summary:
 * model, connection status, eboard settings and gestures.
 *
 * <p>The connection status refreshes while the dialog is open.</p>
 */
public final class EboardsDialog {

    /**
     * Preferred width of the model and connection labels, so they wrap instead of widening the
     * dialog.
     */
    private static final double LABEL_WIDTH = 220;
    /**
     * Preferred width of each gesture hint line.
     */
    private static final double GESTURES_WIDTH = 560;

    /** Label with the model, refreshed after the change command. */
    private final Label modelLabel = new Label();
    /** Connection status, refreshed while the dialog is open. */
    private final Label connectionLabel = new Label();
    private final Button connectionButton = new Button();

    /**
     * Only `show` creates instances, and each dialog owns its own labels and button.
     */
    private EboardsDialog() { }

    /**
     * Shows the settings summary for the application eboard as a modal dialog.
     */
    public static void show(Window owner, List<String> stylesheets) {
        new EboardsDialog().buildDialog(owner, stylesheets).showAndWait();
    }

    /**
     * The labels are fields, so this must run once per instance.
     */
    Dialog<ButtonType> buildDialog(Window owner, List<String> stylesheets) {
        VBox rows = new VBox();
        rows.getStyleClass().add("eboards-rows");

        // model, changed by the Change command
        modelLabel.setText(EboardFacade.getEboardModelLabel());
        styleLabel(modelLabel);
        Button changeButton = new Button(Messages.get("BUTTON_EBOARDS_DIALOG_CHANGE"));
        changeButton.getStyleClass().add("panel-small-button");
        changeButton.setOnAction(event -> {
            // refresh the labels only when the model was changed
            if (EboardFacade.detectEboardModel()) {
                modelLabel.setText(EboardFacade.getEboardModelLabel());
                refreshLabels();
            }
        });
        // `addRow` returns the growing control cell, so the label and Change button sit on the
        // right side of the row.
        addRow(rows, Messages.get("EBOARDS_DIALOG_MODEL"), Messages.get("EBOARDS_DIALOG_MODEL_DESC"))
                .getChildren().add(labelWithButton(modelLabel, changeButton));

        // connection status with its command button
        styleLabel(connectionLabel);
        connectionButton.getStyleClass().add("panel-small-button");
        connectionButton.setOnAction(event -> {
            EboardFacade.updateEboardPosition();
            refreshLabels();
        });
        // A null description key adds only the title to the text cell.
        addRow(rows, Messages.get("EBOARDS_DIALOG_CONNECTION"), null)
                .getChildren().add(labelWithButton(connectionLabel, connectionButton));

        // eboard settings
        for (SettingsRegistry.SettingItem item : EboardFacade.getEboardModels()) {
            VBox control = addRow(rows, item.getLabel(), item.getDescription());
            switch (item.getType()) {
                case CHOICE -> Controls.addComboBox(control, item, null);
                case BOOLEAN -> Controls.addCheckBox(control, item);
                default -> throw new IllegalStateException(item.getKey());
            }
        }

        Label gestures = new Label(Messages.get("EBOARDS_DIALOG_GESTURES"));
        gestures.getStyleClass().add("settings-row-title");
        // `addRow` adds separators only between its own rows, so the gestures section adds its
        // separator itself.
        rows.getChildren().addAll(new Separator(), gestures);

        for (String hint : EboardTexts.getGestureHint()) {
            Label hintLabel = Controls.createSettingsLabel(hint);
            hintLabel.setPrefWidth(GESTURES_WIDTH);
            rows.getChildren().add(hintLabel);
        }

        // Filled before the dialog shows, so the connection label and button are never blank on
        // the first frame.
        refreshLabels();
        Dialog<ButtonType> dialog = new Dialog<>();
        DialogScenes.styleDialog(dialog, owner, stylesheets);
        dialog.setTitle(Messages.get("DIALOG_EBOARDS_TITLE"));
        dialog.getDialogPane().setContent(rows);
        dialog.getDialogPane().getButtonTypes().setAll(
                new ButtonType(Messages.get("BUTTON_SETTINGS_CLOSE"),
                        ButtonBar.ButtonData.CANCEL_CLOSE));
        // Polls every 500 ms indefinitely; started on shown and stopped on hidden, so it never
        // outlives the open dialog.
        Timeline statusTimeline = new Timeline(new KeyFrame(
                Duration.millis(500),
                event -> refreshLabels()));
        statusTimeline.setCycleCount(Timeline.INDEFINITE);
        dialog.setOnShown(event -> statusTimeline.play());
        dialog.setOnHidden(event -> statusTimeline.stop());
        return dialog;
    }

    private static VBox addRow(VBox rows, String labelKey, String infoKey) {
        // The given string is used as the label text as it stands; no lookup is done here.
        Label titleLabel = new Label(labelKey);
        titleLabel.getStyleClass().add("settings-row-title");
        VBox texts = new VBox(titleLabel);
        if (infoKey != null) {
            texts.getChildren().add(Controls.createSettingsLabel(infoKey));
        }
        texts.getStyleClass().add("settings-row-texts");
        // fixed width and not growing, only the control cell is growing
        texts.setMinWidth(300);
        texts.setPrefWidth(300);
        texts.setMaxWidth(300);

        VBox control = new VBox();
        control.getStyleClass().add("settings-row-control");
        HBox.setHgrow(control, Priority.ALWAYS);

        HBox row = new HBox(texts, control);
        row.getStyleClass().add("settings-row");
        // A separator goes before every row except the first, giving separators only between rows.
        if (!rows.getChildren().isEmpty()) {
            rows.getChildren().add(new Separator());
        }
        rows.getChildren().add(row);
        return control;
    }

    private static void styleLabel(Label label) {
        label.setWrapText(true);
        label.setPrefWidth(LABEL_WIDTH);
        // The minimum height tracks the preferred height, so wrapped text is shown in full rather
        // than cut to one line.
        label.setMinHeight(Region.USE_PREF_SIZE);
    }

    private static HBox labelWithButton(Label label, Button button) {
        HBox row = new HBox(label, button);
        row.getStyleClass().add("form-path-row");
        return row;
    }

    private void refreshLabels() {
        // The session is looked up on every refresh, so the labels follow whichever
        // `EngineStatus2` the context holds at that moment.
        EngineStatus2 session = EventDispatcher.getInstance().getContext()
                .getBean(EngineStatus2.class);
        connectionLabel.setText(EboardTexts.getEboardsDialogState(
                session.getEngine(),
                session.isConnectionLost()));
        // The button text follows the session's support value, so the same button can change its
        // label between refreshes.
        connectionButton.setText(EboardTexts.getEboardsDialogButton(session.getEngine()));
    }

}
