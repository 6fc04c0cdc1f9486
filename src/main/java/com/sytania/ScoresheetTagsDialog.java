/*
 * Shows a scoresheet's tags in a modal dialog, either for editing or read-only, and for editing
 * writes the tags back only when OK closes it. The static entry points each make a fresh instance,
 * so the controls held in fields belong to one dialog opening. buildDialog fills the controls from
 * the scoresheet and lays them out. runDialog waits for the dialog to close and then reads the
 * same controls to save. With the position section shown, the position field carries the chosen
 * position out to editPosition after the dialog closes.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.scoresheet.Scoresheet;
import it.ghero.commons.StringLib;

import java.util.List;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * Modal dialog for viewing and editing the tags of a {@link Scoresheet}.
 * <p>
 * When a source name is given, a button next to each player field fills that field with it.
 */
public final class ScoresheetTagsDialog {

    /**
     * Name-like fields accept at most 40 characters (site 30), and Elo fields accept at most 4
     * digits, through the formatters installed by createField.
     */
    private final TextField whitePlayerField = createNameField(40);
    private final TextField whiteEloField = createEloField(4);

    private final TextField blackPlayerField = createNameField(40);
    private final TextField blackEloField = createEloField(4);

    private final TextField eventField = createNameField(40);

    /**
     * Items and value are set in buildDialog from the scoresheet's current round.
     */
    private final ComboBox<String> roundCombo = new ComboBox<>();

    private final TextField siteField = createNameField(30);

    /**
     * Holds raw time-category values; the converter set in buildDialog turns each one into its
     * display label.
     */
    private final ComboBox<String> timeCategoryCombo = new ComboBox<>();

    private final DatePicker datePicker = DatePickers.create();

    private final ComboBox<String> resultCombo = new ComboBox<>();

    /** The position chosen on the dialog, used only when the position section is shown. */
    private CompletePosition position;
    /**
     * Created only when show_position is set, so choosePosition and refreshBoard are reachable
     * only from that branch.
     */
    private BoardView boardView;

    ScoresheetTagsDialog() {
    }

    /**
     * Opens the edit dialog for the tags of a scoresheet, saving the changes into the scoresheet when the OK
     * action is triggered.
     *
     * @param scoresheet      The edited scoresheet
     * @param sourceName      The name offered to fill the player fields, or {@code null} for no such button
     * @param window          The owner window
     * @param styleSheets     The style sheets applied to the dialog
     * @return whether the OK action has been triggered
     */
    public static boolean edit(Scoresheet scoresheet, String sourceName, Window window, List<String> styleSheets) {
        // Runs without the position section; true means the scoresheet now holds the edited tags.
        return new ScoresheetTagsDialog().runDialog(scoresheet, sourceName, false, window, styleSheets);
    }

    /**
     * Opens the read-only view dialog for the tags of a scoresheet: the controls are marked with the
     * "form-readonly" style class and the only button is the "Close" one.
     *
     * @param scoresheet      The scoresheet to view
     * @param window          The owner window
     * @param styleSheets     The style sheets applied to the dialog
     */
    public static void view(Scoresheet scoresheet, Window window, List<String> styleSheets) {
        // Read-only with sourceName null, so no name buttons appear; the result is ignored and
        // runDialog is never called, so nothing is saved.
        new ScoresheetTagsDialog().buildDialog(scoresheet, null, false, true, window, styleSheets).showAndWait();
    }

    /**
     * Opens the edit dialog together with a read-only chess board view and a button used to set the position,
     * saving the tags into the scoresheet and returning the chosen position (or {@code null} when the OK
     * action has not been triggered).
     *
     * @param scoresheet      The edited scoresheet
     * @param sourceName      The name offered to fill the player fields, or {@code null} for no such button
     * @param window          The owner window
     * @param styleSheets     The style sheets applied to the dialog
     * @return the chosen position, {@code null} when the OK action has not been triggered
     */
    public static CompletePosition editPosition(Scoresheet scoresheet, String sourceName, Window window,
                                                List<String> styleSheets) {
        // The instance is kept because its position field is read after the dialog has closed.
        ScoresheetTagsDialog scoresheetTagsDialog = new ScoresheetTagsDialog();
        // Returns whatever choosePosition last stored, or the new CompletePosition made in
        // buildDialog if the button was never used.
        return scoresheetTagsDialog.runDialog(scoresheet, sourceName, true, window, styleSheets)
                ? scoresheetTagsDialog.position : null;
    }

    /** Runs the edit dialog, saving the tags in the scoresheet and returning whether OK has been triggered. */
    private boolean runDialog(Scoresheet scoresheet, String sourceName, boolean show_position, Window window,
                              List<String> styleSheets) {
        Optional<ButtonType> result = buildDialog(scoresheet, sourceName, show_position, false, window,
                styleSheets).showAndWait();
        // The OK button's event filter consumes the action when validation fails, so the dialog
        // only closes through OK after validate passed; any other outcome leaves the scoresheet
        // untouched.
        if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
            // Values are read from the live controls after the dialog closed; the argument order
            // must match the TagValues constructor, and only the time category goes through
            // StringLib.safe.
            new ScoresheetTags.TagValues(whitePlayerField.getText(), whiteEloField.getText(),
                    blackPlayerField.getText(), blackEloField.getText(), eventField.getText(), siteField.getText(),
                    roundCombo.getValue(), DatePickers.getPgnDate(datePicker), resultCombo.getValue(),
                    StringLib.safe(timeCategoryCombo.getValue()))
                    .save(scoresheet);
            return true;
        }
        return false;
    }

    /**
     * Builds the dialog showing (and, when not {@code read_only}, editing) the tags of a scoresheet,
     * with the "Close" button when {@code read_only} and with OK and Cancel buttons otherwise, where OK
     * validates the entered values.
     *
     * @param show_position When set, the read-only chess board view together with the button used to set the
     *                      position is added on the right of the tags section, and {@link #position} retains
     *                      it for the caller
     */
    Dialog<ButtonType> buildDialog(Scoresheet scoresheet, String sourceName, boolean show_position,
                                   boolean read_only, Window window, List<String> styleSheets) {
        // Every control is filled from these values before layout, so an edit dialog always starts
        // from the scoresheet's stored tags.
        ScoresheetTags.TagValues values = ScoresheetTags.TagValues.fromScoresheet(scoresheet);

        Widgets.setTextSkippingFormatter(whitePlayerField, values.whitePlayer());
        Widgets.setTextSkippingFormatter(whiteEloField, values.whiteElo());
        Widgets.setTextSkippingFormatter(blackPlayerField, values.blackPlayer());
        Widgets.setTextSkippingFormatter(blackEloField, values.blackElo());
        Widgets.setTextSkippingFormatter(eventField, values.event());
        Widgets.setTextSkippingFormatter(siteField, values.site());

        // The choice list is computed from the current round before the value is selected.
        roundCombo.getItems().setAll(ScoresheetTags.roundsFor(values.round()));
        roundCombo.setValue(values.round());

        DatePickers.setDate(datePicker, values.date());

        timeCategoryCombo.getItems().setAll(ScoresheetTags.TIME_CATEGORIES);
        timeCategoryCombo.setValue(values.timeCategory());

        // The combo keeps raw values while showing speedLabelForRaw labels; fromString returns its
        // input unchanged.
        timeCategoryCombo.setConverter(new StringConverter<>() {

            @Override
            public String toString(String raw) {
                return FilterOptions.speedLabelForRaw(raw);
            }

            @Override
            public String fromString(String raw) {
                return raw;
            }
        });

        resultCombo.getItems().setAll(ScoresheetTags.RESULTS);
        // An empty result tag falls back to the first entry of RESULTS, so the combo never starts
        // blank.
        resultCombo.setValue(values.result().isEmpty() ? ScoresheetTags.RESULTS[0] : values.result());

        GridPane gridPane = new GridPane();
        gridPane.getStyleClass().add("form");
        // Row counter: two player rows and then one row per tag, so the result lands on row 7; the
        // last addRow uses i without incrementing.
        int i = 0;
        addPlayerRow(gridPane, i++, "COLOR_WHITE", whitePlayerField, "SCORESHEET_WHITE_ELO", whiteEloField,
                sourceName);
        addPlayerRow(gridPane, i++, "COLOR_BLACK", blackPlayerField, "SCORESHEET_BLACK_ELO", blackEloField,
                sourceName);
        gridPane.addRow(i++, Widgets.formLabel("SCORESHEET_EVENT"), eventField);
        // Spanning Integer.MAX_VALUE lets the field cover every column right of its label, across
        // the button and Elo columns of the player rows.
        GridPane.setColumnSpan(eventField, Integer.MAX_VALUE);
        gridPane.addRow(i++, Widgets.formLabel("SCORESHEET_ROUND"), roundCombo);
        gridPane.addRow(i++, Widgets.formLabel("SCORESHEET_SITE"), siteField);
        GridPane.setColumnSpan(siteField, Integer.MAX_VALUE);
        gridPane.addRow(i++, Widgets.formLabel("SCORESHEET_TIME_CATEGORY"), timeCategoryCombo);
        gridPane.addRow(i++, Widgets.formLabel("SCORESHEET_DATE"), datePicker);
        gridPane.addRow(i, Widgets.formLabel("SCORESHEET_RESULT"), resultCombo);

        Node dialogContent = gridPane;
        // The position is reset to a new CompletePosition on every build, so a cancelled earlier
        // choice never carries over.
        if (show_position) {
            position = new CompletePosition();
            boardView = new BoardView(false);
            Controls.setSquareSize(boardView, 230.);
            refreshBoard();

            String setPositionIcon = "M2 5C2 3.34315 3.34315 2 5 2h14c1.6569 0 3 1.34315 3 3v14c0 1.6569 -1.3431 3 -3 3H5C3.34315 22" +
                    " 2 20.6569 2 19Zm2 14v-7h8v8H5C4.44772 20 4 19.5523 4 19Z M20 12H12V4h7c.5523 0 1 .44772 1 1z";
            Button setPositionButton = new Button(Messages.get("BUTTON_GAME_DIALOG_SET_POSITION"),
                    Icons.createIcon(setPositionIcon, "panel-icon"));
            setPositionButton.getStyleClass().add("panel-small-button");
            setPositionButton.setMaxWidth(Double.MAX_VALUE);
            // The handler replaces position and redraws the board only when a position is actually
            // chosen.
            setPositionButton.setOnAction(_ -> choosePosition());

            VBox boardArea = new VBox(boardView, setPositionButton);
            boardArea.getStyleClass().add("form-side");
            // Grid on the left and board column on the right; the grid itself is unchanged.
            HBox dialogContentLR = new HBox(gridPane, boardArea);
            dialogContentLR.getStyleClass().add("form-with-side");
            dialogContent = dialogContentLR;
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        DialogScenes.styleDialog(dialog, window, styleSheets);
        dialog.setTitle(Messages.get("DIALOG_SCORESHEET_TAGS_TITLE"));
        dialog.getDialogPane().setContent(dialogContent);

        // Only the grid's children are changed, and labels are skipped so they keep their normal
        // style.
        if (read_only) {
            for (Node node : gridPane.getChildren()) {
                if (node instanceof Label) {
                    continue;
                }
                node.getStyleClass().add("form-readonly");
                // Text fields stay focusable but reject edits; combos and the date picker ignore
                // the mouse and are skipped by focus traversal, so their popups cannot be opened.
                if (node instanceof TextField field) {
                    field.setEditable(false);
                } else {
                    node.setMouseTransparent(true);
                    node.setFocusTraversable(false);
                }
            }

            ButtonType closeButtonType = new ButtonType(Messages.get("BUTTON_SCORESHEET_TAGS_CLOSE"),
                    ButtonBar.ButtonData.CANCEL_CLOSE);
            // The single close button is CANCEL_CLOSE and is made the default button, so the view
            // dialog offers no OK path.
            dialog.getDialogPane().getButtonTypes().setAll(closeButtonType);
            ((Button) dialog.getDialogPane().lookupButton(closeButtonType)).setDefaultButton(true);
        } else {
            ButtonType okButtonType = new ButtonType(Messages.get("DIALOG_OK"), ButtonBar.ButtonData.OK_DONE);
            ButtonType cancelButtonType = new ButtonType(Messages.get("DIALOG_CANCEL"), ButtonBar.ButtonData.CANCEL_CLOSE);
            dialog.getDialogPane().getButtonTypes().setAll(okButtonType, cancelButtonType);

            Button okButton = (Button) dialog.getDialogPane().lookupButton(okButtonType);
            // An event filter runs before the button's own handler closes the dialog; consuming
            // the event on failed validation keeps the dialog open with the entered values. Errors
            // are shown over the dialog's own window.
            okButton.addEventFilter(ActionEvent.ACTION, event -> {
                if (!validate(dialog.getDialogPane().getScene().getWindow(), styleSheets)) {
                    event.consume();
                }
            });
        }

        return dialog;
    }

    /**
     * Adds a player row with the color label, the player name field, the optional button filling the name
     * field with {@code sourceName}, the Elo label and field.
     */
    private void addPlayerRow(GridPane gridPane, int row, String colorLabelKey, TextField playerField,
                              String eloLabelKey, TextField eloField, String sourceName) {
        // Column layout: label 0, name field 1, optional name button 2, then the Elo label and
        // field. With sourceName the Elo label is at column 3 and the field at 4; without it they
        // are at 2 and 3.
        gridPane.add(Widgets.formLabel(colorLabelKey), 0, row);
        gridPane.add(playerField, 1, row);

        int col = 2;
        if (sourceName != null) {
            Button assignButton = new Button(Messages.get("BUTTON_SCORESHEET_PLAYER_NAME"));
            assignButton.getStyleClass().add("panel-small-button");
            assignButton.setTooltip(new Tooltip(Messages.get("BUTTON_SCORESHEET_PLAYER_NAME_TOOLTIP")));
            // Overwrites whatever the name field holds with sourceName.
            assignButton.setOnAction(_ -> Widgets.setTextSkippingFormatter(playerField, sourceName));
            gridPane.add(assignButton, col++, row);
        }

        Label eloLabel = Widgets.formLabel(eloLabelKey);
        eloLabel.getStyleClass().add("form-label-indent");
        gridPane.add(eloLabel, col++, row);
        gridPane.add(eloField, col, row);
    }

    /** Lets the user choose the position through {@link ChessController#positionAfter(CompletePosition, int)},
     * refreshing the board when one is chosen.
     */
    private void choosePosition() {
        // A null result means nothing was chosen, so position and the board keep their previous
        // state.
        CompletePosition selectedPosition = ChessController.getInstance().positionAfter(position, 0);
        if (selectedPosition != null) {
            position = selectedPosition;
            refreshBoard();
        }
    }

    /** Refreshes the board view with a copy of the current position. */
    private void refreshBoard() {
        // The board receives a new CompletePosition built from position rather than the field
        // itself; the remaining state arguments are null and 0.
        boardView.enqueueState(new BoardChange(new CompletePosition(position), null, null, null, null, null, null, 0));
    }

    /** Validates the entered field values, showing the errors and returning whether everything is valid. */
    private boolean validate(Window window, List<String> styleSheets) {
        // Each condition from ScoresheetTags.check names a tag field; the switch maps it to its
        // control so the error is attached to that control.
        ErrorTracker errors = new ErrorTracker();
        for (FieldCondition<ScoresheetTags.TagField> condition : ScoresheetTags.check(whitePlayerField.getText(),
                whiteEloField.getText(), blackPlayerField.getText(), blackEloField.getText(), eventField.getText(),
                roundCombo.getValue(), DatePickers.getCheckedText(datePicker))) {
            Node node = switch (condition.field()) {
                case WHITE_ELO -> whiteEloField;
                case BLACK_ELO -> blackEloField;
                case EVENT -> eventField;
                case DATE -> datePicker;
            };
            errors.addError((Control) node, false, condition.messageKey(), condition.messageParams());
        }
        // Shows any collected errors; true only when there were none.
        return errors.showErrors(window, styleSheets);
    }

    private static TextField createNameField(int max) {
        return createField(Widgets.maxLengthFormatter(max), max);
    }

    private static TextField createEloField(int max) {
        return createField(Widgets.digitsOnlyFormatter(max), max);
    }

    private static TextField createField(TextFormatter<String> textFormatter, int max) {
        TextField textField = new TextField();
        textField.setTextFormatter(textFormatter);
        // Caps the visible width: the 40- and 30-character fields get 24 columns, and the 4-digit
        // Elo fields get 4.
        textField.setPrefColumnCount(Math.min(max, 24));
        return textField;
    }
}
