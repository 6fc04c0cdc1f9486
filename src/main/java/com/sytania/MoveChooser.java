/*
 * Lets the user pick which game or format to import from a PGN source, shows its description and
 * returns the choice. buildDialog fills the combo box from PgnImportActions and selects the default
 * index. Each selection change runs updateSelection, which recomputes the game, its description
 * and whether OK is enabled. showImportDialog returns that game only if the dialog ended with the
 * OK button.
 */
package com.sytania;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Dialog for choosing what is imported from PGN data. */
public final class MoveChooser {
    /** Source of the PGN data to import. */
    private final PgnImporter.MoveRequest source;

    /** Description of the game for the current choice. */
    private final Label descriptionLabel = new Label();

    /** OK button, disabled while the current choice cannot be imported. */
    private Node okButton;
    /** Game for the current choice. */
    private PgnImporter.MoveResult result;




    /**
     * Shows the dialog and returns the chosen game.
     *
     * @param source PGN data to import
     * @param owner Parent window of the dialog
     * @param stylesheets Stylesheets for the dialogue window
     * @return Imported game or {@code null} for cancellation
     */
    public static PgnImporter.MoveResult showImportDialog(PgnImporter.MoveRequest source, Window owner, List<String> stylesheets) {
        MoveChooser dialog = new MoveChooser(source);
        Optional<ButtonType> response = dialog.buildDialog(owner, stylesheets).showAndWait();
        // Cancel or closing the window gives an empty or CANCEL_CLOSE result, and both return
        // null.
        return response.isPresent() && response.get().getButtonData() == ButtonBar.ButtonData.OK_DONE
            ? dialog.result
            : null;
    }


    Dialog<ButtonType> buildDialog(Window owner, List<String> stylesheets) {
        // The combo box is a field initialized at declaration, so it exists before buildDialog
        // runs even though it is declared at the end of the class.
        formatCombo.getItems().setAll(PgnImportActions.nameItems(source));
        HBox formatRow = new HBox(Widgets.formLabel("PGN_IMPORT_NAME"), formatCombo);
        formatRow.getStyleClass().add("form-inline");

        descriptionLabel.setWrapText(true);
        descriptionLabel.setMinHeight(120.0);
        descriptionLabel.setAlignment(Pos.TOP_LEFT);

        VBox content = new VBox(12, new Label(PgnImportActions.heading(source)), formatRow, descriptionLabel);
        content.setPrefWidth(460.0);

        Dialog<ButtonType> dialog = new Dialog<>();
        DialogScenes.styleDialog(dialog, owner, stylesheets);
        dialog.setTitle(Messages.get("DIALOG_PGN_IMPORT_TITLE"));
        dialog.getDialogPane().setContent(content);

        ButtonType importButton = new ButtonType(Messages.get("BUTTON_PGN_IMPORT_OK"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType(Messages.get("DIALOG_CANCEL"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(importButton, cancelButton);
        // Looked up before updateSelection runs, because updateSelection disables it.
        okButton = dialog.getDialogPane().lookupButton(importButton);

        // The first updateSelection is called directly, so the default choice already fills the
        // result, description and OK state before the listener is added.
        formatCombo.getSelectionModel().select(PgnImportActions.countGames(source));
        updateSelection();
        // Later changes are handled with Platform.runLater, so the update runs after the combo box
        // has finished changing its selection.
        formatCombo.valueProperty().addListener((ob, o, n) -> Platform.runLater(this::updateSelection));
        return dialog;
    }

    private void updateSelection() {
        result = PgnImportActions.loadGame(source, formatCombo.getSelectionModel().getSelectedIndex());
        descriptionLabel.setText(result == null ? "" : PgnImportActions.summarize(result));
        // A null or non-importable game disables OK, so showImportDialog can only return a game
        // that PgnImportActions reports as importable.
        okButton.setDisable(!PgnImportActions.hasNewGames(result));
    }

    private final ComboBox<String> formatCombo = new ComboBox<>();

    private MoveChooser(PgnImporter.MoveRequest source) {
        this.source = source;
    }
}
