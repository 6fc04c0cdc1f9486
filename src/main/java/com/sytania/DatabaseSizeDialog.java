/*
 * Asks for an optional minimum Elo and reports whether the user confirmed. The text field is
 * pre-filled from the request. Every edit runs the request's validate method, and its result
 * drives the status line, the hint line, their styles and whether OK is enabled. showMinEloDialog
 * blocks until the dialog closes and turns the pressed button into an Answer, parsing the field
 * only on OK.
 */
package com.sytania;

import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Dialog shared by create and add that asks for a minimum Elo: a description label, the
 * minimum-Elo field, a status line, an optional hint line, and an OK button disabled unless
 * the entry is valid.
 */
public final class DatabaseSizeDialog {

    /**
     * Shared wrap limit for the intro, status and hint labels, so their text breaks at the same
     * width.
     */
    private final static double maxWrapWidth = 480.0;

    private final DatabaseActions.Request model;
    private final TextField minEloField = Widgets.digitField(4);
    private final Label errorLabel = new Label();
    private final Label hintLabel = new Label();

    DatabaseSizeDialog(DatabaseActions.Request model) {
        this.model = model;
        Integer minElo = model.getMinElo();
        // A missing minimum Elo shows as an empty field rather than a number.
        Widgets.setTextSkippingFormatter(minEloField, minElo == null ? "" : String.valueOf(minElo));
    }

    /**
     * Shows the dialog and returns whether OK was confirmed, with the minimum Elo parsed
     * from the field.
     */
    public static DatabaseActions.Answer showMinEloDialog(DatabaseActions.Request model, Window owner, List<String> registry) {
        DatabaseSizeDialog dialog = new DatabaseSizeDialog(model);
        Optional<ButtonType> result = dialog.buildDialog(owner, registry).showAndWait();
        if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
            // The field text is parsed only here, after OK; the dialog itself never stores a
            // number.
            return new DatabaseActions.Answer(true, IntParser.parseIntOrNull(dialog.minEloField.getText()));
        }
        // Cancel, or closing the window, gives a declined answer with no Elo.
        return new DatabaseActions.Answer(false, null);
    }

    Dialog<ButtonType> buildDialog(Window owner, List<String> registry) {
        Label intro = new Label(model.getSizeText());
        intro.setWrapText(true);
        intro.setMaxWidth(maxWrapWidth);

        Tooltip eloTooltip = new Tooltip(Messages.get("GAME_DATABASE_SIZE_MIN_ELO_TOOLTIP"));
        eloTooltip.setWrapText(true);
        eloTooltip.setMaxWidth(420.0);
        minEloField.setTooltip(eloTooltip);

        GridPane grid = new GridPane();
        grid.getStyleClass().add("form");
        grid.addRow(0, Widgets.formLabel("GAME_DATABASE_SIZE_MIN_ELO"), minEloField);

        errorLabel.setWrapText(true);
        errorLabel.setMaxWidth(maxWrapWidth);
        // Keeps wrapped text at its full preferred height instead of letting the VBox squeeze it.
        errorLabel.setMinHeight(Region.USE_PREF_SIZE);
        hintLabel.setWrapText(true);
        hintLabel.setMaxWidth(maxWrapWidth);
        hintLabel.setMinHeight(Region.USE_PREF_SIZE);
        VBox box = new VBox(10, intro, grid, errorLabel, hintLabel);

        Dialog<ButtonType> dialog = new Dialog<>();
        DialogScenes.styleDialog(dialog, owner, registry);
        dialog.setTitle(Messages.get(model.isAdding()
                ? "DIALOG_GAME_DATABASE_SIZE_ADD_TITLE" : "DIALOG_GAME_DATABASE_SIZE_CREATE_TITLE"));
        dialog.getDialogPane().setContent(box);

        ButtonType okType = new ButtonType(Messages.get(model.isAdding()
                ? "BUTTON_GAME_DATABASE_SIZE_ADD" : "BUTTON_GAME_DATABASE_SIZE_CREATE"), ButtonBar.ButtonData.OK_DONE);
        ButtonType closeType = new ButtonType(Messages.get("DIALOG_CANCEL"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(okType, closeType);

        Node okButton = dialog.getDialogPane().lookupButton(okType);
        Runnable validate = () -> refreshValidation(okButton);
        minEloField.textProperty().addListener((obs, oldValue, newValue) -> validate.run());
        // Runs once before showing, so the labels and the OK state already match the pre-filled
        // text. After that, the listener repeats it on each edit.
        validate.run();

        dialog.setOnShown(e -> minEloField.requestFocus());
        return dialog;
    }

    private void refreshValidation(Node okButton) {
        DatabaseActions.Validation validation = model.validate(minEloField.getText());
        errorLabel.setText(validation.getText());
        // Classes are removed before being added again, because this runs on every keystroke and
        // would otherwise pile up duplicate classes.
        errorLabel.getStyleClass().removeAll("form-error");
        // When a hint is present, the error style goes on the hint line instead of the status
        // line.
        if (validation.isError() && validation.getHint() == null) {
            errorLabel.getStyleClass().add("form-error");
        }
        hintLabel.setText(validation.getHint() == null ? "" : validation.getHint());
        hintLabel.getStyleClass().removeAll("form-error", "form-hint");
        hintLabel.getStyleClass().add(validation.isError() ? "form-error" : "form-hint");
        // Set unmanaged as well as invisible, so an absent hint takes no space in the layout.
        hintLabel.setManaged(validation.getHint() != null);
        hintLabel.setVisible(validation.getHint() != null);
        okButton.setDisable(!validation.isValid());
    }
}
