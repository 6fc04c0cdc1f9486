/*
 * Modal form of one engine: name (editable only when adding, checked by the caller's name checker),
 * the executable (read only), threads and hash. Threads and hash may be left empty, which keeps the
 * engine's own value; otherwise they must be whole numbers from 1 to the given maximum, and a
 * maximum of 0 means the engine lacks the option. OK stays disabled until the form is valid.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/** Dialogo dei dati di un motore: nome, programma, thread e hash. */
public final class EngineEditDialog {

    public record EngineFormResult(String name, Integer threads, Integer hash) {
    }

    private EngineEditDialog() {
    }

    /**
     * @return the values entered, null if the dialog was cancelled
     */
    public static EngineFormResult open(String titleKey, String name, boolean nameEditable, Function<String, String> nameChecker,
            String path, Integer threads, int maxThreads, Integer hash, int maxHash, Window owner, List<String> css) {
        TextField nameField = new TextField(name);
        nameField.setEditable(nameEditable);
        nameField.setPrefColumnCount(36);
        TextField pathField = new TextField(path);
        pathField.setEditable(false);
        pathField.getStyleClass().add("form-readonly");
        TextField threadsField = numberField(threads, maxThreads);
        TextField hashField = numberField(hash, maxHash);
        Label nameError = new Label();
        nameError.textProperty().bind(Bindings.createStringBinding(
                () -> nameChecker == null ? "" : StringLib.safe(nameChecker.apply(nameField.getText())), nameField.textProperty()));

        GridPane grid = new GridPane();
        grid.getStyleClass().add("form");
        grid.addRow(0, Widgets.formLabel("ENGINE_EDIT_NAME"), nameField);
        grid.add(nameError, 1, 1);
        grid.addRow(2, Widgets.formLabel("ENGINE_EDIT_PATH"), pathField);
        grid.addRow(3, Widgets.formLabel("ENGINE_EDIT_THREADS"), threadsField, rangeLabel(maxThreads));
        grid.addRow(4, Widgets.formLabel("ENGINE_EDIT_HASH"), hashField, rangeLabel(maxHash));

        Dialog<ButtonType> dialog = new Dialog<>();
        DialogScenes.styleDialog(dialog, owner, css);
        dialog.setTitle(Messages.get(titleKey));
        dialog.getDialogPane().setContent(grid);
        ButtonType okType = new ButtonType(Messages.get("DIALOG_OK"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(okType,
                new ButtonType(Messages.get("DIALOG_CANCEL"), ButtonBar.ButtonData.CANCEL_CLOSE));
        dialog.getDialogPane().lookupButton(okType).disableProperty().bind(Bindings.createBooleanBinding(
                () -> !nameError.getText().isEmpty() || nameField.getText().isBlank()
                        || !isValid(threadsField.getText(), maxThreads) || !isValid(hashField.getText(), maxHash),
                nameError.textProperty(), nameField.textProperty(), threadsField.textProperty(), hashField.textProperty()));

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isEmpty() || result.get() != okType) {
            return null;
        }
        return new EngineFormResult(nameField.getText().trim(), parse(threadsField.getText()), parse(hashField.getText()));
    }

    private static TextField numberField(Integer value, int max) {
        TextField field = new TextField(value == null || max == 0 ? "" : String.valueOf(value));
        field.setPrefColumnCount(8);
        field.setDisable(max == 0);
        return field;
    }

    private static Label rangeLabel(int max) {
        return new Label(max == 0 ? Messages.get("ENGINE_EDIT_OPTION_NOT_SUPPORTED")
                : Messages.getWithParams("ENGINE_EDIT_OPTION_RANGE", Map.of("MIN", "1", "MAX", String.valueOf(max))));
    }

    private static boolean isValid(String text, int max) {
        if (text.isBlank()) {
            return true;
        }
        Integer value = parse(text);
        return value != null && value >= 1 && value <= max;
    }

    private static Integer parse(String text) {
        try {
            return text.isBlank() ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException exc) {
            return null;
        }
    }
}
