/*
 * Builds and runs a modal form that collects a database name, a set of PGN files, or both,
 * depending on which fields the query options ask for. showCreateDialog creates the instance,
 * builds the dialog and blocks in showAndWait. The OK button is enabled only while options.isValid
 * accepts the current name and file count. Pressing OK runs validateAndSave from an event filter.
 * That call either consumes the click to keep the form open, or stores the QueryResult that
 * showCreateDialog then returns. The browse button replaces selectedFiles and copies a summary
 * into the read-only path field, and that text change re-triggers the OK binding.
 */
package com.sytania;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Dialog for creating a game database: an optional name field, an optional PGN path field
 * with a browse button, and OK/Cancel buttons (OK disabled until the entry is valid).
 */
public final class CreateDatabaseDialog {

    private final DatabaseActions.Query options;
    private final Predicate<String> nameValidator;
    private final TextField nameField = new TextField();
    private final TextField pathField = new TextField();
    /**
     * Files picked in the chooser. It starts empty and is only ever replaced, never appended to,
     * so it always holds the latest successful selection.
     */
    private List<File> selectedFiles = List.of();
    /**
     * Parent for the file chooser and the error display. It is set to the caller's window during
     * build and replaced by the dialog's own window once the dialog is shown.
     */
    private Window owner;
    /**
     * Assigned by validateAndSave only after validation passes, and stays null when the dialog is
     * cancelled.
     */
    private DatabaseActions.QueryResult result;

    CreateDatabaseDialog(DatabaseActions.Query options, String initialName, Predicate<String> nameValidator) {
        this.options = options;
        this.nameValidator = nameValidator;
        Widgets.setTextSkippingFormatter(nameField, initialName == null ? "" : initialName);
    }

    public static DatabaseActions.QueryResult showCreateDialog(DatabaseActions.Query options, String initialName,
                                                                      Predicate<String> nameValidator, Window owner,
                                                                      List<String> registry) {
        CreateDatabaseDialog dialog = new CreateDatabaseDialog(options, initialName, nameValidator);
        Optional<ButtonType> result = dialog.buildDialog(owner, registry).showAndWait();
        // Any close other than OK gives null, including the window close box, which yields an
        // empty Optional.
        return result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE
                ? dialog.result : null;
    }

    Dialog<ButtonType> buildDialog(Window owner, List<String> registry) {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("form");

        int row = 0;
        if (options.needsName()) {
            nameField.setPrefColumnCount(36);
            nameField.setTextFormatter(Widgets.maxLengthFormatter(60));
            nameField.setTooltip(new Tooltip(Messages.getWithParams("GAME_DATABASE_CREATE_NAME_TOOLTIP",
                    Map.of("MAX", String.valueOf(60)))));
            // row++ puts the path row on the second row only when the name row was added;
            // otherwise the path row takes row 0.
            grid.addRow(row++, Widgets.formLabel("GAME_DATABASE_CREATE_NAME"), nameField);
        }
        if (options.needsPath()) {
            // Not editable, so its text changes only through choosePgnFiles and always summarises
            // selectedFiles.
            pathField.setEditable(false);
            pathField.getStyleClass().add("form-readonly");
            pathField.setPrefColumnCount(48);
            HBox.setHgrow(pathField, Priority.ALWAYS);
            Button browse = new Button(Messages.get("BUTTON_GAME_DATABASE_CREATE_BROWSE_PGN"));
            browse.getStyleClass().add("panel-small-button");
            browse.setTooltip(new Tooltip(Messages.get("BUTTON_GAME_DATABASE_CREATE_BROWSE_PGN_TOOLTIP")));
            browse.setOnAction(e -> choosePgnFiles());
            HBox pathRow = new HBox(pathField, browse);
            pathRow.getStyleClass().add("form-path-row");
            grid.addRow(row, Widgets.formLabel("GAME_DATABASE_CREATE_PGN"), pathRow);
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        DialogScenes.styleDialog(dialog, owner, registry);
        dialog.setTitle(Messages.get(options.titleKey()));
        dialog.getDialogPane().setContent(grid);

        ButtonType okType = new ButtonType(Messages.get("DIALOG_OK"), ButtonBar.ButtonData.OK_DONE);
        ButtonType closeType = new ButtonType(Messages.get("DIALOG_CANCEL"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(okType, closeType);

        Node okButton = dialog.getDialogPane().lookupButton(okType);
        // selectedFiles is not observable, so the binding listens to the path text instead. An
        // empty path counts as zero files even if a list is held.
        okButton.disableProperty().bind(Bindings.createBooleanBinding(() ->
                !options.isValid(nameField.getText(),
                        pathField.getText().isEmpty() ? 0 : selectedFiles.size()),
                nameField.textProperty(), pathField.textProperty()));
        // Consuming the action in a filter stops the dialog from closing, so invalid input leaves
        // the form open with its errors shown.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validateAndSave(registry)) {
                event.consume();
            }
        });

        this.owner = owner;
        // After this, later choosers and error popups are parented to this dialog instead of the
        // window beneath it.
        dialog.setOnShown(e -> this.owner = dialog.getDialogPane().getScene().getWindow());
        return dialog;
    }

    private void choosePgnFiles() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Messages.get("DIALOG_GAME_DATABASE_CREATE_CHOOSE_PGN_TITLE"));
        // Reopens in the folder of the first previous pick, but only when that folder still exists
        // as a directory.
        if (!selectedFiles.isEmpty() && selectedFiles.get(0).getParentFile() != null
                && selectedFiles.get(0).getParentFile().isDirectory()) {
            chooser.setInitialDirectory(selectedFiles.get(0).getParentFile());
        }
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(Messages.get("GAME_DATABASE_CREATE_PGN_FILES"),
                        PgnSource.supportedPatterns),
                new FileChooser.ExtensionFilter(Messages.get("GAME_DATABASES_ALL_FILES"), "*.*"));
        List<File> chosen = chooser.showOpenMultipleDialog(owner);
        // Cancelling the chooser returns null or an empty list, which leaves the earlier selection
        // and both fields untouched.
        if (chosen != null && !chosen.isEmpty()) {
            // Assigned before the path text is set, because that text change re-evaluates the OK
            // binding, and the binding must then see the new file count.
            selectedFiles = new ArrayList<>(chosen);
            pathField.setText(GameTexts.getPgnFilesSummary(selectedFiles));
            // A name the user has already typed is kept. Only an empty name is filled from a
            // preview of the first chosen file.
            if (options.isNameEmpty(nameField.getText())) {
                nameField.setText(GameTexts.getFilePreview(selectedFiles.get(0)));
            }
        }
    }

    private boolean validateAndSave(List<String> registry) {
        ErrorTracker errors = new ErrorTracker();
        for (FieldCondition condition : DatabaseActions.conditionsFor(
                options.needsName() ? nameField.getText() : null, nameValidator)) {
            errors.addError(nameField, false, condition.messageKey(), condition.messageParams());
        }
        if (!errors.showErrors(owner, registry)) {
            return false;
        }
        // The stored name is trimmed, and the file list is the one the chooser last produced.
        result = new DatabaseActions.QueryResult(nameField.getText().trim(), selectedFiles);
        return true;
    }
}
