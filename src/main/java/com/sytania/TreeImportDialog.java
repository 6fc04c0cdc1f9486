/*
 * The form that creates an opening tree from PGN: the tree's name, the PGN source (also zip, 7z,
 * gz, zst), the folder of the new .cot file, and the limits of the build (plies per game, games,
 * minimum Elo). OK is enabled only while the name is accepted and the source is an existing file;
 * show returns the choices, or null when the form is cancelled.
 */
package com.sytania;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/** Dialog for creating an opening tree from PGN files. */
public final class TreeImportDialog {

    /** Plies per game proposed for a new tree. */
    private static final int DEFAULT_MAX_PLY = 24;

    /** Limits of the build: plies per game, games ({@code null} for all), minimum Elo ({@code null} for none). */
    public record BuildOptions(int maxPly, Integer maxGames, Integer minElo) {
    }

    /** What the form chose: the PGN source, the new file, its folder, the tree name and the limits. */
    public static final class ImportChoice {
        private final File source;
        private final File book;
        private final String name;
        private final BuildOptions options;

        ImportChoice(File source, File book, String name, BuildOptions options) {
            this.source = source;
            this.book = book;
            this.name = name;
            this.options = options;
        }

        public File getSource() {
            return source;
        }

        /** The new tree's file: the name with the tree extension, in the chosen folder. */
        public File getTarget() {
            return new File(book, name + OpeningTree2.EXTENSION);
        }

        /** The folder of the new tree. */
        public File getBook() {
            return book;
        }

        public String getName() {
            return name;
        }

        public BuildOptions getOptions() {
            return options;
        }
    }

    private final TextField nameField = new TextField();
    private final TextField sourceField = new TextField();
    private final TextField folderField = new TextField(AppPaths.getDataDirectory().getAbsolutePath());
    private final Spinner<Integer> plySpinner = new Spinner<>(1, 200, DEFAULT_MAX_PLY);
    private final TextField gamesField = new TextField();
    private final TextField eloField = new TextField();
    private Window owner;

    private TreeImportDialog() {
    }

    /**
     * Shows the form.
     *
     * @param nameOk accepts a tree name not already in use
     * @return the choices, or {@code null} when cancelled
     */
    public static ImportChoice show(Predicate<String> nameOk, Window owner, List<String> stylesheets) {
        TreeImportDialog form = new TreeImportDialog();
        form.owner = owner;
        Optional<ButtonType> result = form.buildDialog(nameOk, owner, stylesheets).showAndWait();
        if (result.isEmpty() || result.get().getButtonData() != ButtonBar.ButtonData.OK_DONE) {
            return null;
        }
        return new ImportChoice(new File(form.sourceField.getText().trim()), new File(form.folderField.getText().trim()),
            form.nameField.getText().trim(),
            new BuildOptions(form.plySpinner.getValue(), parse(form.gamesField.getText()), parse(form.eloField.getText())));
    }

    private Dialog<ButtonType> buildDialog(Predicate<String> nameOk, Window owner, List<String> stylesheets) {
        nameField.setPrefColumnCount(30);
        HBox.setHgrow(sourceField, Priority.ALWAYS);
        HBox.setHgrow(folderField, Priority.ALWAYS);
        sourceField.setPrefColumnCount(36);
        gamesField.setTextFormatter(Widgets.maxLengthFormatter(9));
        eloField.setTextFormatter(Widgets.maxLengthFormatter(4));
        Button browseSource = new Button(Messages.get("BUTTON_OPENING_TREES_CREATE_BROWSE"));
        browseSource.setOnAction(event -> chooseSource());
        Button browseFolder = new Button(Messages.get("BUTTON_OPENING_TREES_CREATE_BROWSE"));
        browseFolder.setOnAction(event -> chooseFolder());

        GridPane grid = new GridPane();
        grid.getStyleClass().add("form");
        grid.addRow(0, Widgets.formLabel("OPENING_TREES_CREATE_NAME"), nameField);
        grid.addRow(1, Widgets.formLabel("OPENING_TREES_CREATE_SOURCE"), new HBox(sourceField, browseSource));
        grid.addRow(2, Widgets.formLabel("OPENING_TREES_CREATE_FOLDER"), new HBox(folderField, browseFolder));
        grid.addRow(3, Widgets.formLabel("OPENING_TREES_CREATE_MAX_PLY"), plySpinner);
        grid.addRow(4, Widgets.formLabel("OPENING_TREES_CREATE_MAX_GAMES"), gamesField);
        grid.addRow(5, Widgets.formLabel("OPENING_TREES_CREATE_MIN_ELO"), eloField);

        Dialog<ButtonType> dialog = new Dialog<>();
        DialogScenes.styleDialog(dialog, owner, stylesheets);
        dialog.setTitle(Messages.get("DIALOG_OPENING_TREES_CREATE_TITLE"));
        dialog.getDialogPane().setContent(grid);
        ButtonType okType = new ButtonType(Messages.get("DIALOG_OK"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(okType,
            new ButtonType(Messages.get("DIALOG_CANCEL"), ButtonBar.ButtonData.CANCEL_CLOSE));
        Node okButton = dialog.getDialogPane().lookupButton(okType);
        // A name is accepted only when it can be a file name and no other tree has it.
        okButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            String name = nameField.getText().trim();
            return name.isEmpty() || !name.matches("[^\\\\/:*?\"<>|]+") || !nameOk.test(name)
                || !new File(sourceField.getText().trim()).isFile() || folderField.getText().isBlank()
                || (!gamesField.getText().isBlank() && parse(gamesField.getText()) == null)
                || (!eloField.getText().isBlank() && parse(eloField.getText()) == null);
        }, nameField.textProperty(), sourceField.textProperty(), folderField.textProperty(), gamesField.textProperty(),
            eloField.textProperty()));
        dialog.setOnShown(event -> this.owner = dialog.getDialogPane().getScene().getWindow());
        return dialog;
    }

    private void chooseSource() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Messages.get("DIALOG_OPENING_TREES_CREATE_CHOOSE_SOURCE_TITLE"));
        chooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter(Messages.get("OPENING_TREES_PGN_FILES"), "*.pgn", "*.zip", "*.7z", "*.gz", "*.zst"),
            new FileChooser.ExtensionFilter(Messages.get("OPENING_TREES_ALL_FILES"), "*.*"));
        File file = chooser.showOpenDialog(owner);
        if (file != null) {
            sourceField.setText(file.getAbsolutePath());
            if (nameField.getText().isBlank()) {
                nameField.setText(file.getName().replaceFirst("\\.[^.]*$", ""));
            }
        }
    }

    private void chooseFolder() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(Messages.get("DIALOG_OPENING_TREES_CREATE_CHOOSE_FOLDER_TITLE"));
        File folder = new File(folderField.getText().trim());
        if (folder.isDirectory()) {
            chooser.setInitialDirectory(folder);
        }
        File chosen = chooser.showDialog(owner);
        if (chosen != null) {
            folderField.setText(chosen.getAbsolutePath());
        }
    }

    /** A positive whole number, or {@code null}. */
    private static Integer parse(String text) {
        try {
            int value = Integer.parseInt(text.trim());
            return value > 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
