/*
 * Builds a modal form that either creates an exercise (when exercise is null) or edits one, with a
 * board preview, side-to-move colour, result, name and group. The position lives in the position
 * field and changes only through the set-position button. The preview is redrawn whenever the
 * position or the colour changes. An event filter on OK runs validateForm, which fills per-field
 * error labels and may ask to confirm lost progress. Only when it passes is result stored and the
 * dialog allowed to close, and open returns result only for the OK_DONE button.
 */
package com.sytania;

import com.sytania.ExerciseValidator.ValidationField;
import com.sytania.ExerciseCommands.ExerciseResult;

import it.chesslab.chessboard.CompletePosition;
import it.ghero.commons.StringLib;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Dialog for adding or editing an exercise. */
public final class ExerciseEditDialog {

    private final Exercise exercise;
    private final String[] groups;
    /**
     * Passed through to lostProgressKey, together with the original exercise, to decide whether
     * saving needs a confirmation.
     */
    private final boolean validate;
    private final String defaultGroup;
    private static final double FIELD_WIDTH = 320;

    private final BoardView boardView = new BoardView(false);
    private final ComboBox<String> colorBox = new ComboBox<>();
    private final ComboBox<String> resultBox = new ComboBox<>();
    private final TextField nameField = new TextField();
    private final ComboBox<String> groupBox = new ComboBox<>();
    /**
     * Starts from the exercise's FEN when editing, or a fresh CompletePosition when creating;
     * replaced only by setPosition.
     */
    private CompletePosition position;
    /**
     * One label per field registered through errorField; validateForm updates every entry, so a
     * field without a label never shows an error.
     */
    private final Map<ValidationField, Label> errorLabels = new EnumMap<>(ValidationField.class);

    /**
     * Stays null unless validateForm passes all checks and any confirmation; open returns it as
     * is.
     */
    private ExerciseResult result;

    ExerciseEditDialog(Exercise exercise, boolean validate, String[] groups, String defaultGroup) {
        this.exercise = exercise;
        this.validate = validate;
        this.groups = groups;
        this.defaultGroup = defaultGroup;
        this.position = exercise != null ? new CompletePosition(exercise.getFen()) : new CompletePosition();
    }

    /** Shows the dialog and returns the validated result, or {@code null} if cancelled. */
    public static ExerciseResult open(Exercise exercise, boolean validate, String[] groups,
                                      String defaultGroup, Window owner, java.util.List<String> names) {
        ExerciseEditDialog dialog = new ExerciseEditDialog(exercise, validate, groups, defaultGroup);
        Optional<ButtonType> choice = dialog.buildDialog(owner, names).showAndWait();
        // Closing the window or pressing Cancel gives null even if result was already set by an
        // earlier OK attempt that was then declined.
        if (choice.isEmpty() || choice.get().getButtonData() != ButtonBar.ButtonData.OK_DONE) {
            return null;
        }
        return dialog.result;
    }

    Dialog<ButtonType> buildDialog(Window owner, java.util.List<String> names) {
        Controls.setSquareSize(boardView, 230.0);
        Button setPositionButton = new Button(Messages.get("BUTTON_GAME_DIALOG_SET_POSITION"),
                Icons.createIcon("M2 5C2 3.34315 3.34315 2 5 2h14c1.6569 0 3 1.34315 3 3v14c0 1.6569 -1.3431 3 -3 3H5C3.34315 22 2 20.6569 2 19Zm2 14v-7h8v8H5C4.44772 20 4 19.5523 4 19Z M20 12H12V4h7c.5523 0 1 .44772 1 1z",
                        "panel-icon"));
        setPositionButton.getStyleClass().add("panel-small-button");
        setPositionButton.setMaxWidth(230.0);
        setPositionButton.setOnAction(e -> setPosition());
        VBox boardSide = new VBox(boardView, setPositionButton);
        boardSide.getStyleClass().add("exercise-edit-position");

        colorBox.getItems().setAll(ExerciseValidator.colorLabels());
        resultBox.getItems().setAll(ExerciseValidator.resultLabels());
        groupBox.getItems().setAll(groups);
        groupBox.setEditable(true);
        groupBox.setMaxWidth(Double.MAX_VALUE);
        // Names longer than 50 characters are blocked at input time by the formatter.
        nameField.setTextFormatter(Widgets.maxLengthFormatter(50));

        // Every input column shares the same preferred width, and hint labels are capped at that
        // width so the column stays aligned.
        for (Region field : new Region[] {colorBox, resultBox, nameField, groupBox}) {
            field.setPrefWidth(FIELD_WIDTH);
            field.setMaxWidth(Double.MAX_VALUE);
        }

        GridPane grid = new GridPane();
        grid.getStyleClass().add("form");
        grid.addRow(0, Widgets.formLabel("TABLE_EXERCISES_COLOR"), colorBox);
        grid.addRow(1, Widgets.formLabel("TABLE_EXERCISES_RESULT"), resultBox);
        Label nameLabel = Widgets.formLabel("TABLE_EXERCISES_NAME");
        Label groupLabel = Widgets.formLabel("TABLE_EXERCISES_GROUP");
        GridPane.setValignment(nameLabel, VPos.TOP);
        GridPane.setValignment(groupLabel, VPos.TOP);
        grid.addRow(2, nameLabel,
                new VBox(errorField(nameField, ValidationField.NAME),
                        hintLabel("EXERCISE_EDIT_NAME_HINT")));
        grid.addRow(3, groupLabel,
                new VBox(groupBox, hintLabel("EXERCISE_EDIT_GROUP_HINT")));

        // When editing, the combo selections come from ExerciseValidator's flag helpers, and the
        // group editor text comes from the exercise's site value.
        if (exercise != null) {
            colorBox.getSelectionModel().select(ExerciseValidator.goalColorIndexOf(exercise));
            resultBox.getSelectionModel().select(ExerciseValidator.goalResultIndexOf(exercise));
            groupBox.getEditor().setText(StringLib.safe(exercise.getSite()));
            Widgets.setTextSkippingFormatter(nameField, StringLib.safe(exercise.getCustomName()));
        } else {
            // A new exercise starts on the first colour and result entries and on the supplied
            // default group, with an empty name.
            colorBox.getSelectionModel().select(0);
            resultBox.getSelectionModel().select(0);
            groupBox.getEditor().setText(StringLib.safe(defaultGroup));
        }
        // The listener is attached after the initial selection, so one explicit updatePreview call
        // is needed to draw the starting board.
        colorBox.valueProperty().addListener((obs, o, n) -> updatePreview());
        updatePreview();

        // Typing in the name hides its error label at once, before the user presses OK again.
        nameField.textProperty().addListener((obs, o, n) -> clearError(ValidationField.NAME));

        Dialog<ButtonType> dialog = new Dialog<>();
        DialogScenes.styleDialog(dialog, owner, names);
        dialog.setTitle(Messages.get(exercise == null ? "DIALOG_EXERCISE_NEW_TITLE" : "DIALOG_EXERCISE_EDIT_TITLE"));
        HBox content = new HBox(errorField(boardSide, ValidationField.POSITION), grid);
        content.getStyleClass().add("exercise-edit-columns");
        dialog.getDialogPane().setContent(content);
        ButtonType okType = new ButtonType(Messages.get("DIALOG_OK"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelType = new ButtonType(Messages.get("DIALOG_CANCEL"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(okType, cancelType);
        // Consuming the ACTION event keeps the dialog open on a failed check. Without this filter,
        // OK would close the dialog with result still null.
        dialog.getDialogPane().lookupButton(okType).addEventFilter(ActionEvent.ACTION, e -> {
            if (!validateForm(dialog.getDialogPane().getScene().getWindow(), names)) {
                e.consume();
            }
        });
        return dialog;
    }

    private void setPosition() {
        // A null answer from positionAfter leaves the position, preview and any position error
        // untouched.
        CompletePosition updated = ChessController.getInstance().positionAfter(position, selectedColorIndex());
        if (updated != null) {
            position = updated;
            updatePreview();
            clearError(ValidationField.POSITION);
        }
    }

    private static Label hintLabel(String key) {
        Label label = new Label(Messages.get(key));
        label.getStyleClass().add("panel-note");
        label.setWrapText(true);
        label.setPrefWidth(FIELD_WIDTH);
        label.setMaxWidth(FIELD_WIDTH);
        return label;
    }

    /**
     * Wraps a field with a hidden error label and records that label under key, which makes the
     * field part of validateForm's loop.
     */
    private VBox errorField(Node field, ValidationField key) {
        Label error = new Label();
        error.getStyleClass().add("form-error");
        error.setWrapText(true);
        error.setMaxWidth(Double.MAX_VALUE);
        Widgets.setShown(error, false);
        errorLabels.put(key, error);
        // Zero preferred width lets the label wrap instead of widening the form.
        error.setPrefWidth(0);
        VBox box = new VBox(field, error);
        box.getStyleClass().add("form-field");
        return box;
    }

    private void clearError(ValidationField key) {
        Widgets.setShown(errorLabels.get(key), false);
    }

    private void updatePreview() {
        // The view receives a new CompletePosition built from the current one, plus the colour
        // index; all other state slots are null.
        boardView.applyState(new BoardChange(new CompletePosition(position), null, null, null, null, null, null, 
                selectedColorIndex()));
    }

    private int selectedColorIndex() {
        // Converts the combo box index into the colour index used by the board and validator.
        return ExerciseValidator.colorIndexOf(colorBox.getSelectionModel().getSelectedIndex());
    }

    /**
     * The group is read but never validated. Every registered label is reset on each pass: shown
     * with its message or hidden. Only NAME maps to a focusable control, so a position error shows
     * its label without marking or focusing anything. For example, a bad name with a valid
     * position shows the NAME label, marks nameField, focuses it and returns false, while the
     * POSITION label is hidden.
     */
    private boolean validateForm(Window window, java.util.List<String> names) {
        String group = StringLib.safe(groupBox.getEditor().getText());
        Map<ValidationField, String> invalid = ExerciseValidator.toMessages(
                ExerciseValidator.validate(position, nameField.getText()));
        Control first = null;
        for (Map.Entry<ValidationField, Label> entry : errorLabels.entrySet()) {
            String message = invalid.get(entry.getKey());
            entry.getValue().setText(StringLib.safe(message));
            Widgets.setShown(entry.getValue(), message != null);
            Control control = switch (entry.getKey()) {
                case POSITION -> null;
                case NAME -> nameField;
            };
            if (message != null && control != null) {
                ErrorTracker.markInvalid(control);
                if (first == null) {
                    first = control;
                }
            }
        }
        // Shown or hidden error labels change the content height, so the window is refitted after
        // every pass.
        resizeToScene(window);
        if (!invalid.isEmpty()) {
            if (first != null) {
                first.requestFocus();
            }
            return false;
        }
        // Result index 1 is treated as true everywhere here; the same flag is passed to
        // lostProgressKey and toDraft.
        String lossKey = ExerciseValidator.lostProgressKey(exercise, validate, position, selectedColorIndex(),
                resultBox.getSelectionModel().getSelectedIndex() == 1);
        // The confirmation is created with true as its default; declining keeps the dialog open
        // and leaves result unchanged.
        if (lossKey != null && !DialogScenes.confirmWithDefault(lossKey, null, true, window, names)) {
            return false;
        }
        result = ExerciseValidator.toDraft(position, selectedColorIndex(),
                resultBox.getSelectionModel().getSelectedIndex() == 1, group, nameField.getText());
        return true;
    }

    /**
     * Tolerates a null window, which can occur when no window is available to resize.
     */
    private static void resizeToScene(Window window) {
        if (window != null) {
            window.sizeToScene();
        }
    }
}
