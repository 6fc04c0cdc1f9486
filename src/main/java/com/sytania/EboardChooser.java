/*
 * Shows a modal dialog with one card row per eboard model and returns the model the user chose.
 * Each row has a radio button in a shared toggle group, a preview icon and a wrapped name and
 * description. The `selected` field starts as the preselected model and is changed only by
 * `select`. Both radio actions and row clicks go through `select`, which keeps the field, the
 * radio group and the Choose button in step. `choose` reads the field after the dialog closes, but
 * only if the OK_DONE button closed it.
 */
package com.sytania;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Dialog for choosing the eboard model: a {@link ToggleGroup} with one row per
 * model showing a preview and description. The pre-selected model gets
 * a pre-selected radio button.
 */
public final class EboardChooser {

    /**
     * Side length passed to the preview icon; the description width below fixes where the
     * description text wraps.
     */
    private static final double ICON_SIZE = 64;
    private static final double DESCRIPTION_WIDTH = 380;

    private final List<EboardModel> boards;
    /**
     * Kept parallel to `boards` because `createRow` appends in board order, so
     * `boards.indexOf(board)` finds that board's radio button; this holds only if `buildDialog`
     * runs once per instance.
     */
    private final List<RadioButton> radioButtons = new ArrayList<>();
    private final ToggleGroup toggleGroup = new ToggleGroup();

    /**
     * May be null when nothing is preselected; stays null until a row or radio is used.
     */
    private EboardModel selected;

    private EboardChooser(EboardModel selected, List<EboardModel> boards) {
        this.boards = boards;
        this.selected = selected;
    }

    /**
     * Shows the chooser and returns the chosen model, or null if the dialog is cancelled.
     */
    public static EboardModel choose(EboardModel selected, List<EboardModel> boards,
            Window owner, List<String> stylesheets) {
        EboardChooser chooser = new EboardChooser(selected, boards);
        // `showAndWait` yields an Optional button type; cancelling or closing the window yields
        // CANCEL_CLOSE or empty, so `filter` drops it and the result is null.
        return chooser.buildDialog(owner, stylesheets).showAndWait()
                .filter(result -> result.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                .map(ignored -> chooser.selected)
                .orElse(null);
    }

    Dialog<ButtonType> buildDialog(Window owner, List<String> stylesheets) {
        Label hint = new Label(Messages.get("EBOARD_CHOOSER_INTRO"));
        hint.setWrapText(true);
        // A fixed preferred width with the minimum height tied to the preferred size lets the
        // wrapped intro take its full height instead of being clipped.
        hint.setPrefWidth(540);
        hint.setMinHeight(Region.USE_PREF_SIZE);
        VBox content = new VBox(hint);
        content.getStyleClass().add("eboard-chooser");

        Dialog<ButtonType> dialog = new Dialog<>();
        DialogScenes.styleDialog(dialog, owner, stylesheets);
        dialog.setTitle(Messages.get("DIALOG_EBOARD_CHOOSER_TITLE"));
        ButtonType chooseType = new ButtonType(
                Messages.get("BUTTON_EBOARD_CHOOSER_CHOOSE"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(chooseType,
                new ButtonType(Messages.get("DIALOG_CANCEL"), ButtonBar.ButtonData.CANCEL_CLOSE));

        // Looked up after the button types are set, because the pane creates its buttons only for
        // registered types.
        Button chooseButton = (Button) dialog.getDialogPane().lookupButton(chooseType);
        for (EboardModel board : boards) {
            content.getChildren().add(createRow(board, chooseButton));
        }
        // Tests only for null, so a preselected model missing from `boards` still enables the
        // button with no radio selected.
        chooseButton.setDisable(selected == null);

        dialog.getDialogPane().setContent(content);
        DialogScenes.runAfterShown(dialog, () -> {
            // Focus the radio button of the selected model,
            // or the choose button when nothing is selected
            int selectedIndex = boards.indexOf(selected);
            (selectedIndex >= 0 ? radioButtons.get(selectedIndex) : chooseButton).requestFocus();
        });
        return dialog;
    }

    private Node createRow(EboardModel board, Button chooseButton) {
        RadioButton radio = new RadioButton();
        radio.setToggleGroup(toggleGroup);
        // Identity comparison: only the exact preselected instance starts checked, and the toggle
        // group keeps at most one radio checked.
        radio.setSelected(board == selected);
        // Keyboard and mouse activation of the radio both route through `select`, so the field and
        // button never fall behind the radio state.
        radio.setOnAction(event -> select(board, chooseButton));
        radioButtons.add(radio);

        Label name = new Label(Messages.get(board.getDialogKey()));
        name.getStyleClass().add("eboard-chooser-name");
        Label description = new Label(Messages.get(board.getDescriptionKey()));
        description.getStyleClass().add("settings-description");
        description.setWrapText(true);
        description.setPrefWidth(DESCRIPTION_WIDTH);
        description.setMinHeight(Region.USE_PREF_SIZE);
        VBox texts = new VBox(name, description);
        texts.getStyleClass().add("eboard-chooser-texts");
        // Only the text column grows, so the radio and the preview keep their natural widths.
        HBox.setHgrow(texts, Priority.ALWAYS);

        Node preview = Widgets.iconImage(board.getModelKey(), ICON_SIZE);
        HBox row = new HBox(radio, preview, texts);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().addAll("panel-card", "eboard-chooser-card");
        row.setOnMouseClicked(event -> {
            // Secondary and middle clicks are ignored and leave the selection as it is.
            if (event.getButton() != MouseButton.PRIMARY) {
                return;
            }
            select(board, chooseButton);
            // A double click sends a count-1 event and then a count-2 event; both select this
            // board, and the second fires Choose, so the dialog closes with OK_DONE and `choose`
            // returns this board.
            if (event.getClickCount() == 2) {
                chooseButton.fire();
            }
        });
        return row;
    }

    private void select(EboardModel board, Button chooseButton) {
        selected = board;
        // `indexOf` uses `equals`, so if the same model appears twice, the first matching row's
        // radio gets checked.
        radioButtons.get(boards.indexOf(board)).setSelected(true);
        // Once a model is picked the button is never disabled again.
        chooseButton.setDisable(false);
    }
}
