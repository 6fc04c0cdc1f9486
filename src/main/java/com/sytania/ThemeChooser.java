/*
 * Lists opening positions in a table and lets the user rename, remove, find games for or focus one
 * position, returning the choice to the caller. OpeningModel holds the selection, the edited name
 * and the modified state. UI events go into the model, then refresh copies the model back into the
 * table selection, name field and button states. reload also replaces the table rows. The
 * suppressEvents flag stops those programmatic updates from feeding back into the listeners. The
 * dialog cannot close while changes are unsaved, and findGames and focusGame end it by filling
 * selectedFiles or selectedEntry.
 */
package com.sytania;

import java.io.File;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Dialog listing the opening positions: rename or remove one, find its games or focus it. */
public final class ThemeChooser {
    /** Preferred size of the position table. */
    private static final double TABLE_WIDTH = 820.0, TABLE_HEIGHT = 380.0;

    /** Minimum width of the name column. */
    private static final double NAME_MIN_WIDTH = 170.0;

    /** Extra space subtracted from the table width when sizing the name column. */
    private static final double COLUMN_PADDING = 20.0;

    /** Preferred and minimum width of the line column. */
    private static final double LINE_PREF_WIDTH = 200.0, LINE_MIN_WIDTH = 100.0;

    /** Fixed widths of the colour, progress and to-review columns. */
    private static final double COLOR_WIDTH = 80.0, COMPLETION_WIDTH = 120.0, REVIEW_WIDTH = 105.0;    

    /** State and operation of the position list. */
    final OpeningModel model = new OpeningModel();

    /** Table of the opening positions. */
    private final TableView<OpeningEntry> positionTable = new TableView<>();
    /**
     * Edits the name of the selected position; every change is pushed into the model at once by
     * the listener set up in buildDialog.
     */
    private final TextField nameField = new TextField();

    /** Operating buttons for removing a position, finding games and CRUD. */
    private Button removeButton, findButton, saveButton, undoButton, okButton;
    /**
     * Set while refresh or reload changes the selection or the field text, so the listeners ignore
     * those changes and do not call back into the model.
     */
    private boolean suppressEvents;
    /**
     * Parent for confirmations and alerts. It starts as the caller's window and becomes the
     * dialog's own window once the dialog is shown.
     */
    private Window owner;
    private List<String> stylesheets;
    private Dialog<ButtonType> dialog;

    /** PGN files of the games found, returned to the caller. */
    private File[] selectedFiles;

    /** Position chosen to focus, returned to the caller. */
    private OpeningEntry selectedEntry;
    private Button focusButton;

    ThemeChooser() {
        // Created through show()
    }


    /**
     * Shows the opening positions dialog and returns the games found or the position chosen.
     *
     * @param owner Parent window of the dialog
     * @param stylesheets Stylesheets for the dialogue window
     * @return Files of the games found and the chosen position; either may be {@code null}
     */
    public static OpeningSelection show(Window owner, List<String> stylesheets) {
        // A fresh instance per call, so selectedFiles and selectedEntry start as null and only one
        // of the closing actions fills them.
        ThemeChooser dialog = new ThemeChooser();
        dialog.buildDialog(owner, stylesheets).showAndWait();
        // Both are null if the user closed with OK; findGames sets only the files and focusGame
        // only the entry.
        return new OpeningSelection(dialog.selectedFiles, dialog.selectedEntry);
    }

    Dialog<ButtonType> buildDialog(Window owner, List<String> stylesheets) {
        this.stylesheets = stylesheets;
        // The name and line columns get their text from the model. The colour column uses a static
        // formatter and draws a chip in its own cell.
        TableColumn<OpeningEntry, String> nameColumn = createColumn("TABLE_OPENING_POSITIONS_NAME", model::labelFor);
        TableColumn<OpeningEntry, String> detailColumn = createColumn("TABLE_OPENING_POSITIONS_LINE", model::detailFor);
        TableColumn<OpeningEntry, String> colorColumn = createColumn("TABLE_OPENING_POSITIONS_COLOR", OpeningModel::colorLabel);
        colorColumn.setCellFactory(tc -> new BarCell());
        TableColumn<OpeningEntry, String> completionColumn = createProgressColumn("TABLE_OPENING_POSITIONS_COMPLETION", false);
        TableColumn<OpeningEntry, String> masteryColumn = createProgressColumn("TABLE_OPENING_POSITIONS_MASTERY", true);
        // To-review text is formatted from the model's statistics for the row, like the two
        // progress columns.
        TableColumn<OpeningEntry, String> reviewColumn = createColumn("TABLE_OPENING_POSITIONS_TO_REVIEW", r -> OpeningFormat.formatToReview(model.entryFor(r)));

        // Widths of the line column and the fixed-width columns
        detailColumn.setPrefWidth(LINE_PREF_WIDTH);
        detailColumn.setMinWidth(LINE_MIN_WIDTH);
        setFixedWidth(colorColumn, COLOR_WIDTH);
        setFixedWidth(completionColumn, COMPLETION_WIDTH);
        setFixedWidth(masteryColumn, COMPLETION_WIDTH);
        setFixedWidth(reviewColumn, REVIEW_WIDTH);

        // The name column receives as much space as available and is not smaller than necessary
        nameColumn.setMinWidth(NAME_MIN_WIDTH);
        List.of(nameColumn, detailColumn, colorColumn, completionColumn, masteryColumn, reviewColumn)
            .forEach(column -> positionTable.getColumns().add(Widgets.sizeColumnToLabel(column)));
        // The name column fills what the other columns leave. With a table of 820 and others at
        // 200+80+120+120+105 plus 20 padding, its preferred width is 820-645 = 175, just above its
        // minimum of 170. The binding follows the live width of the line column.
        nameColumn.prefWidthProperty().bind(positionTable.widthProperty()
            .subtract(detailColumn.widthProperty().add(colorColumn.widthProperty())
                .add(completionColumn.widthProperty()).add(masteryColumn.widthProperty()).add(reviewColumn.widthProperty())
                .add(COLUMN_PADDING)));
        // With the unconstrained policy the widths set above hold as given, and the binding alone
        // lets the name column follow the table width.
        positionTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        positionTable.setPrefSize(TABLE_WIDTH, TABLE_HEIGHT);
        Label emptyLabel = new Label(Messages.get("OPENING_POSITIONS_EMPTY"));
        emptyLabel.setWrapText(true);
        emptyLabel.getStyleClass().add("panel-note");
        emptyLabel.setMaxWidth(TABLE_WIDTH - 60.0);
        positionTable.setPlaceholder(emptyLabel);
        // Only real selections (index 0 or more) reach the model; the -1 that comes with clearing
        // is ignored, as are programmatic changes.
        positionTable.getSelectionModel().selectedIndexProperty().addListener((ob, o, n) -> {
            if (!suppressEvents && n.intValue() >= 0) {
                onRowSelected(n.intValue());
            }
        });
        VBox.setVgrow(positionTable, Priority.ALWAYS);

        removeButton = Widgets.iconButton("M4 7l16 0 M10 11l0 6 M14 11l0 6 M5 7l1 12a2 2 0 0 0 2 2h8a2 2 0 0 0 2 -2l1 "
            + "-12 M9 7v-3a1 1 0 0 1 1 -1h4a1 1 0 0 1 1 1v3", "BUTTON_CRUD_REMOVE", this::removeSelected);
        findButton = Widgets.iconButton("M10 10m-7 0a7 7 0 1 0 14 0a7 7 0 1 0 -14 0 M21 21l-6 -6", "BUTTON_OPENING_POSITIONS_FIND_GAMES", this::findGames);
        focusButton = Widgets.iconButton("M11.5 12a.5 .5 0 1 0 1 0a.5 .5 0 1 0 -1 0 M5 12a7 7 0 1 0 14 0a7 7 0 1 0 "
            + "-14 0 M12 3l0 2 M3 12l2 0 M12 19l0 2 M19 12l2 0", "BUTTON_REPERTOIRE_FOCUS_GO", this::focusGame);
        HBox buttons = new HBox(findButton, focusButton, Widgets.spacer(), removeButton);
        buttons.getStyleClass().add("form-inline");

        // Names are limited to 40 characters by the text formatter.
        nameField.setTextFormatter(Widgets.maxLengthFormatter(40));
        // Each keystroke updates the model's name and then refreshes. Because the field now
        // matches the model, refresh leaves the text alone and only updates the modified state and
        // buttons.
        nameField.textProperty().addListener((ob, o, n) -> {
            if (!suppressEvents) {
                model.setName(n);
                refresh();
            }
        });
        HBox.setHgrow(nameField, Priority.ALWAYS);
        saveButton = Widgets.iconButton("M3 3m0 2a2 2 0 0 1 2 -2h14a2 2 0 0 1 2 2v14a2 2 0 0 1 -2 2h-14a2 2 0 "
            + "0 1 -2 -2z M9 12l2 2l4 -4", "BUTTON_CRUD_SAVE", this::saveEntry);
        undoButton = Widgets.iconButton("M9 11l-4 4l4 4m-4 -4h11a4 4 0 0 0 0 -8h-1", "BUTTON_CRUD_UNDO", this::undoChanges);
        Label nameLabel = Widgets.formLabel("TABLE_OPENING_POSITIONS_NAME");
        nameLabel.setMinWidth(Control.USE_PREF_SIZE);
        HBox nameRow = new HBox(nameLabel, nameField, saveButton, undoButton);
        nameRow.getStyleClass().add("form-inline");

        Label intro = new Label(Messages.get("OPENING_POSITIONS_INTRO"));
        intro.setWrapText(true);
        intro.getStyleClass().add("panel-note");
        intro.setPrefWidth(TABLE_WIDTH);
        intro.setMaxWidth(Double.MAX_VALUE);    // Spread over the width of the dialogue window on resize
        intro.setMinHeight(Control.USE_PREF_SIZE); // Never shrink the label below the height of its text
        VBox content = new VBox(intro, positionTable, buttons, nameRow);
        content.getStyleClass().add("form-with-intro");

        dialog = new Dialog<>();
        DialogScenes.styleDialog(dialog, owner, stylesheets);
        dialog.setTitle(Messages.get("DIALOG_OPENING_POSITIONS_TITLE"));
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(content);
        ButtonType close = new ButtonType(Messages.get("DIALOG_OK"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(close);
        // Kept so refresh can disable OK while changes are unsaved; refresh checks for null
        // because reload runs only after this lookup.
        okButton = (Button) dialog.getDialogPane().lookupButton(close);
        this.owner = owner;
        // Once shown, later alerts and confirmations are parented to the dialog window instead of
        // the caller's window.
        dialog.setOnShown(e -> this.owner = dialog.getDialogPane().getScene().getWindow());
        // If changes are pending, the user is asked to save or discard. Whatever that leaves
        // behind is checked again, and if the model is still modified the close is cancelled by
        // consuming the event.
        dialog.setOnCloseRequest(e -> {
            if (model.isModified()) {
                confirmClose();
            }
            if (model.isModified()) {
                e.consume();
            }
        });
        // Fills the table and sets the initial control states; this must run after every control
        // above exists, because refresh touches them all.
        reload();
        return dialog;
    }


    /**
     * Creates a non-sortable opening/position column.
     *
     * @param titleKey Resource key of the column title
     * @param valueFn Value function for a line
     * @return A non-sortable opening/position column
     */
    private static TableColumn<OpeningEntry, String> createColumn(String titleKey, Function<OpeningEntry, String> valueFn) {
        TableColumn<OpeningEntry, String> column = new TableColumn<>(Messages.get(titleKey));
        // The value is computed by valueFn each time a cell asks for it, so it reflects the model
        // at that moment rather than a stored copy.
        column.setCellValueFactory(features -> new ReadOnlyStringWrapper(valueFn.apply(features.getValue())));
        column.setSortable(false);
        column.setReorderable(false);
        return column;
    }


    /**
     * Creates a progress bar column, either for completion or for mastery.
     *
     * @param titleKey Resource key of the column title
     * @param mastery {@code true} if it is a mastery column
     * @return Created column
     */
    private TableColumn<OpeningEntry, String> createProgressColumn(String titleKey, boolean mastery) {
        TableColumn<OpeningEntry, String> column =
            createColumn(titleKey, r -> {
                OpeningStats statistics = model.entryFor(r);
                return mastery ? OpeningFormat.formatMastery(statistics) : OpeningFormat.formatCompletion(statistics);
            });

        // Progress bar per row, with the value as tooltip
        column.setCellFactory(tc -> new TableCell<OpeningEntry, String>() {
            // One bar per cell, reused as the cell is recycled for other rows; only its progress
            // value changes.
            private final BarFactory.MasteryBar bar = createMasteryBar(mastery);

            protected void setCellValue(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                // The entry comes from the row, not from the item string, because the bar needs
                // the model's statistics for that entry.
                OpeningEntry entry =
                    empty || getTableRow() == null ? null : getTableRow().getItem();
                setAlignment(Pos.CENTER);
                if (entry == null) {
                    setGraphic(null);
                    setTooltip(null);
                } else {
                    OpeningStats statistics = model.entryFor(entry);
                    // The fraction chosen depends on the column: mastery or completion from the
                    // model's OpeningStats for the row.
                    bar.setProgress(mastery ? statistics.masteryFraction() : statistics.completionFraction(), true);
                    setGraphic(bar);
                    // The bar replaces the text, and the formatted value string shows as the
                    // tooltip instead.
                    setTooltip(new Tooltip(item));
                }
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                setCellValue(item, empty);
            }
        });
        return column;
    }


    /**
     * Creates a value bar, styled as mastery bar if requested.
     *
     * @param mastery {@code true} for a mastery bar
     * @return Created bar
     */
    private static BarFactory.MasteryBar createMasteryBar(boolean mastery) {
        BarFactory.MasteryBar bar = new BarFactory.MasteryBar();
        bar.getStyleClass().add("repertoire-value-bar");
        if (mastery) {
            bar.getStyleClass().add("repertoire-mastery-bar");
        }
        return bar;
    }


    /**
     * Gives a column a fixed width that cannot be resized.
     *
     * @param column Column to be changed
     * @param width Fixed width in pixel units
     */
    private static void setFixedWidth(TableColumn<OpeningEntry, String> column, double width) {
        // Equal minimum, preferred and maximum widths, together with setResizable(false), keep the
        // width fixed under any resize policy.
        column.setPrefWidth(width);
        column.setMinWidth(width);
        column.setMaxWidth(width);
        column.setResizable(false);
    }


    /**
     * @param index Row selected by the user
     */
    private void onRowSelected(int index) {
        // The model is updated first; refresh then reapplies the model's selection, which may
        // differ from the clicked row if the model refuses the change.
        model.select(index);
        refresh();
    }

    private void removeSelected() {
        // The user must confirm; the model's values fill the confirmation text, and the final true
        // is passed to confirmWithDefault.
        if (!DialogScenes.confirmWithDefault("OPENING_POSITIONS_REMOVE", model.getValues(), true, owner, stylesheets)) {
            return;
        }
        // The model's result is an error key or null. The table is reloaded before the alert so it
        // reflects the model either way.
        String error = model.save();
        reload();
        showError(error);
    }


    /**
     * Shows an error message, if there is one.
     *
     * @param error Key of the message, or {@code null}
     */
    private void showError(String error) {
        // A null key means success and shows nothing; otherwise the key is the alert message and
        // the model's errors give the details.
        if (error != null) {
            DialogScenes.showAlert(Alert.AlertType.ERROR, error, model.getErrors(), owner, stylesheets);
        }
    }


    /** Saves the edited name of the current position. */
    private void saveEntry() {
        // Same pattern as removal: apply in the model, reload the rows, then report any error key.
        String error = model.update();
        reload();
        showError(error);
    }


    /** Asks whether the unsaved changes are saved or discarded. */
    private void confirmClose() {
        // Choice 0 saves and 1 undoes; any other result changes nothing, so the close handler sees
        // the model still modified and keeps the dialog open.
        int choice = OptionDialogs.showChoiceDialog(owner, dialog.getDialogPane().getScene().getStylesheets(), "OPENING_POSITIONS_CLOSE", null, 2, false, OpeningModel.CLOSE_BUTTONS);
        if (choice == 0) {
            saveEntry();
        } else if (choice == 1) {
            undoChanges();
        }
    }


    /** Undoes unsaved changes to the selected position. */
    private void undoChanges() {
        model.refresh();
        refresh();
    }


    /** Finds the games of the selected position and closes the dialog with their PGN files. */
    private void findGames() {
        // Does nothing without a selection; the button is also disabled then by refresh.
        if (model.getSelectedIndex() < 0) {
            return;
        }
        List<File> files = model.getFiles();
        // With no matching files the user is told so and the dialog stays open.
        if (files.isEmpty()) {
            DialogScenes.showAlert(Alert.AlertType.INFORMATION, "OPENING_POSITIONS_NO_GAMES_FOUND", null, owner, stylesheets);
            return;
        }
        // Storing the files before closing is what makes show return them.
        selectedFiles = files.toArray(new File[0]);
        dialog.close();
    }


    /** Closes the dialog with the selected position as result. */
    private void focusGame() {
        int index = model.getSelectedIndex();
        if (index < 0) {
            return;
        }
        // The index comes from the model, so it addresses the model's list, which reload also
        // copies into the table.
        selectedEntry = model.getPositions().get(index);
        dialog.close();
    }


    /** Reloads the position list, ignoring the selection events this causes. */
    private void reload() {
        // setAll on the items changes the selection, so events are suppressed; the finally block
        // clears the flag even if the copy throws.
        suppressEvents = true;
        try {
            positionTable.getItems().setAll(model.getPositions());
        } finally {
            suppressEvents = false;
        }
        // After new rows are in place, refresh restores the selection the model holds.
        refresh();
    }


    /** Updates everything except the contents of the table (the table contents are handled by reload operations). */
    private void refresh() {
        int index = model.getSelectedIndex();
        suppressEvents = true;
        try {
            // A negative model index means no selection, so the table selection is cleared to
            // match.
            if (index >= 0) {
                positionTable.getSelectionModel().clearAndSelect(index);
            } else {
                positionTable.getSelectionModel().clearSelection();
            }
            // The text is rewritten only when it differs, so the update that follows the user's
            // own typing leaves the field untouched.
            if (!nameField.getText().equals(model.getName())) {
                Widgets.setTextSkippingFormatter(nameField, model.getName());
            }
            nameField.setPromptText(model.getDetail());

        } finally {
            suppressEvents = false;
        }
        boolean modified = model.isModified();
        // While the model does not report itself unmodified, the table ignores mouse and keyboard
        // focus, so the selection cannot move away from an edited row.
        positionTable.setMouseTransparent(!model.isUnmodified());
        positionTable.setFocusTraversable(model.isUnmodified());
        removeButton.setDisable(!model.hasSelection());
        findButton.setDisable(!model.hasSelection());
        // Focus uses a stricter check than remove and find, isSelectionValid instead of
        // hasSelection.
        focusButton.setDisable(!model.isSelectionValid());
        nameField.setDisable(!model.hasIndex());
        // Save and undo appear only while there are unsaved changes, and OK is disabled then, so
        // the user must save or undo first.
        Widgets.setShown(saveButton, modified);
        Widgets.setShown(undoButton, modified);
        if (okButton != null) {
            okButton.setDisable(modified);
        }
    }


    /** Cell showing the colour chip of a position. */
    private static final class BarCell extends TableCell<OpeningEntry, String> {
        protected void setCellValue(String item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            OpeningEntry entry =
                empty || getTableRow() == null ? null : getTableRow().getItem();
            setAlignment(Pos.CENTER);
            if (entry == null) {
                setGraphic(null);
                setTooltip(null);
            } else {
                // The chip variant depends only on whether the entry's level is 0; the colour text
                // goes to the tooltip.
                setGraphic(Widgets.colorChip(entry.getLevel() == 0));
                setTooltip(new Tooltip(item));
            }
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            setCellValue(item, empty);
        }
    }
}
