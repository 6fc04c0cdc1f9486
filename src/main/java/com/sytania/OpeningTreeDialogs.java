/*
 * Manages the opening trees: a table lists them, and buttons create a tree through the import
 * dialog, add an existing file, remove one or make one the default. Each action runs a tree task
 * through the EventDispatcher. refresh then reloads the whole list with ListOpeningTreesTask and
 * reselects a tree by name. updateButtons enables remove and default and shows the file path for
 * the current selection. owner is replaced by the window the dialog helper reports, so messages
 * appear over this dialog.
 */
package com.sytania;

import java.io.File;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/** Dialog for creating, adding and removing opening trees and for choosing the default tree. */
public final class OpeningTreeDialogs {
    /** Table of the opening trees. */
    private final TableView<OpeningTree> treeTable = new TableView<>();

    /** Full path of the selected tree's file. */
    private final Label pathLabel = new Label();

    /** Buttons enabled depending on the selected tree. */
    private Button removeButton, defaultButton;

    /** Parent window for the messages shown by the dialog. */
    private Window owner;

    /** Stylesheets for the dialog and its messages. */
    private List<String> stylesheets;

    OpeningTreeDialogs() {
        // Created through show()
    }


    /**
     * Shows the opening trees dialog.
     *
     * @param owner Parent window of the dialog
     * @param stylesheets Stylesheets for the dialogue window
     */
    public static void show(Window owner, List<String> stylesheets) {
        // A new instance per call, so table and buttons never carry over between openings.
        new OpeningTreeDialogs().buildDialog(owner, stylesheets).showAndWait();
    }


    Dialog<ButtonType> buildDialog(Window owner, List<String> stylesheets) {
        this.stylesheets = stylesheets;
        TableColumn<OpeningTree, String> nameColumn = Controls.createTableColumn("TABLE_OPENING_TREES_NAME", OpeningTree::getName, false, 300.0);
        // The name cell marks the row whose OpeningTree reports isDefault.
        nameColumn.setCellFactory(TableCellFactories.defaultMarkerFactory(OpeningTree::isDefault));
        treeTable.getColumns().add(nameColumn);
        treeTable.getColumns().add(Controls.fixColumnWidth(Controls.createTableColumn("TABLE_OPENING_TREES_TYPE", OpeningTreeTexts::getTreeTypeText, true, 0.0), 95.0));
        // A negative depth is shown as an empty cell instead of a number.
        treeTable.getColumns().add(Controls.fixColumnWidth(
            Controls.createTableColumn("TABLE_OPENING_TREES_DEPTH", t -> t.getDepth() < 0 ? "" : String.valueOf(t.getDepth()), true, 0.0), 100.0));
        TableColumn<OpeningTree, String> statusColumn = Controls.fixColumnWidth(
            Controls.createTableColumn("TABLE_OPENING_TREES_STATUS", OpeningTreeTexts::getTreeStatusText, true, 0.0), 190.0);
        statusColumn.setCellFactory(TableCellFactories.statusFactory(OpeningTree::hasError));
        treeTable.getColumns().add(statusColumn);
        // The table calls updateButtons when the selection changes, so buttons and path follow the
        // selected row.
        Controls.configureTable(treeTable, this::updateButtons);

        Button createButton = Widgets.fillWidth(Widgets.iconButton("M12 5l0 14 M5 12l14 0",
            "BUTTON_OPENING_TREES_CREATE", this::importTree));
        Button addButton = Widgets.fillWidth(Widgets.iconButton("M14 3v4a1 1 0 0 0 1 1h4 M11.5 21h-4.5a2 2 "
            + "0 0 1 -2 -2v-14a2 2 0 0 1 2 -2h7l5 5v5 M16.687 22.031v-6 M19.687 19.031l-3 -3l-3 3",
            "BUTTON_OPENING_TREES_ADD", this::openFile));
        removeButton = Widgets.fillWidth(Widgets.iconButton("M4 7l16 0 M10 11l0 6 M14 11l0 6 M5 7l1 12a2 2 0 0 0 2 "
            + "2h8a2 2 0 0 0 2 -2l1 -12 M9 7v-3a1 1 0 0 1 1 -1h4a1 1 0 0 1 1 1v3", "BUTTON_OPENING_TREES_REMOVE", this::removeSelected));
        defaultButton = Widgets.fillWidth(Widgets.iconButton("M12 16.929l-5.29 2.781l1.011 -5.891l-4.286 -4.172"
            + "l5.914 -0.857l2.645 -5.36l2.645 5.36l5.914 0.857l-4.286 4.172l1.011 5.891z", "BUTTON_OPENING_TREES_SET_DEFAULT", this::setDefault));

        HBox content = Controls.buildManagementLayout(treeTable, pathLabel, createButton, addButton, removeButton, defaultButton);
        // The list is loaded before the dialog exists. With a null focus, ListSearch.indexOfPreferred
        // decides which row is selected, possibly using the default flag.
        refresh(null);
        // The last argument stores the window the helper passes in as owner, so later messages and
        // the file chooser use it as parent.
        return Controls.createDialog(owner, stylesheets, "DIALOG_OPENING_TREES_TITLE", "BUTTON_OPENING_TREES_CLOSE",
            content, w -> this.owner = w);
    }


    /** Creates a new tree from the choices made in the import dialog and opens it. */
    private void importTree() {
        // The lambda lets the import dialog check a proposed name against the trees in the table;
        // a null choice means cancel.
        TreeImportDialog.ImportChoice choice = TreeImportDialog.show(name -> TreeOps.canImport(treeTable.getItems(), name), owner, stylesheets);
        if (choice == null) {
            return;
        }
        File sourceFile = choice.getSource();
        File targetFile = choice.getTarget();
        // Name of the tree to select afterwards
        String name = OpeningTree2.nameOf(targetFile);
        // A second check with the files, book, name and options chosen; if it fails nothing is run
        // and the list is not reloaded.
        if (!TreeOps.canImport(sourceFile, targetFile, choice.getBook(), choice.getName(), choice.getOptions())) {
            return;
        }

        EventDispatcher dispatcher = EventDispatcher.getInstance();
        try {
            // The new target file is opened as a tree. The list is reloaded with its name on
            // success and also after an error, since the tree may have been partly created.
            dispatcher.dispatch(new AddOpeningTreeTask(targetFile));
            refresh(name);
        } catch (OpeningTreeException2 ex) {
            DialogScenes.showAlertForResult(TreeOps.errorMessage(ex, sourceFile, targetFile), owner, stylesheets);
            refresh(name);
        }
    }


    /** Lets the user choose an existing tree file and adds it. */
    private void openFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.get("DIALOG_OPENING_TREES_CHOOSE_FILE_TITLE"));
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter(Messages.get("OPENING_TREES_FILES"), "*.cot"),
            new FileChooser.ExtensionFilter(Messages.get("OPENING_TREES_ALL_FILES"), "*.*"));
        File file = fileChooser.showOpenDialog(owner);
        // A null file means the chooser was cancelled.
        if (file != null) {
            // Name of the tree to select afterwards
            String name = OpeningTree2.nameOf(file);
            // The list is reloaded here only on success; on failure runTask has already refreshed.
            if (runTask(new AddOpeningTreeTask(file), name, file)) {
                refresh(name);
            }
        }
    }


    /** Removes the selected tree. Removing the default tree must be confirmed. */
    private void removeSelected() {
        OpeningTree selected = treeTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        // Only removing the default tree needs a confirmation, with the tree name filled in as
        // BOOK.
        if (selected.isDefault()
            && !DialogScenes.confirm("OPENING_TREES_REMOVE_DEFAULT_CONFIRM",
                Map.of("BOOK", selected.getName()), owner, stylesheets)) {
            return;
        }
        // After deleting, no name is given, so the selection falls back to what
        // ListSearch.indexOfPreferred chooses.
        if (runTask(new RemoveOpeningTreeTask(selected), selected.getName(), selected.getFile())) {
            refresh(null);
        }
    }


    /** Makes the selected tree the default one. */
    private void setDefault() {
        OpeningTree selected = treeTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        // On success the same tree stays selected, now shown with the default marker.
        if (runTask(new SetDefaultOpeningTreeTask(selected.getName()), selected.getName(), selected.getFile())) {
            refresh(selected.getName());
        }
    }


    /**
     * Runs a task and shows its error, if any.
     *
     * @param task Activity to be performed
     * @param name Name of the tree (for error messages)
     * @param file File of the tree (for error messages)
     * @return {@code true} if the task succeeded, otherwise {@code false}
     */
    private boolean runTask(ErrorAwareEvent<Void, OpeningTreeException2> task, String name, File file) {
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        try {
            // Runs on the dispatcher; a TreeException is the only failure handled here, and other
            // exceptions pass to the caller.
            dispatcher.dispatch(task);
            return true;
        } catch (OpeningTreeException2 ex) {
            // After the alert the list is reloaded and focused on the tree concerned, then false
            // tells the caller not to refresh again.
            DialogScenes.showAlertForResult(TreeOps.errorMessage(ex, name, file), owner, stylesheets);
            refresh(name);
            return false;
        }
    }


    /**
     * Reloads the tree list and selects a tree.
     *
     * @param focus Name of the tree to select, or {@code null}
     */
    private void refresh(String focus) {
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        // The whole list is reloaded from the dispatcher each time, so the table always reflects
        // the current stored trees.
        List<OpeningTree> entries = dispatcher.query(new ListOpeningTreesTask());
        treeTable.getItems().setAll(entries);
        // The index comes from ListSearch.indexOfPreferred using names, the default flag and the focus
        // name; it is then selected and scrolled into view.
        Controls.selectAndScrollTo(treeTable, ListSearch.indexOfPreferred(entries, OpeningTree::getName, OpeningTree::isDefault, focus));
        updateButtons();
    }


    /** Updates the buttons and the path label for the selected tree. */
    private void updateButtons() {
        TreeOps.ButtonState state = TreeOps.buttonState(treeTable.getSelectionModel().getSelectedItem());
        removeButton.setDisable(!state.canRemove());
        defaultButton.setDisable(!state.canSetDefault());
        // Full path of the selected tree's file
        OpeningTree selected = treeTable.getSelectionModel().getSelectedItem();
        // With nothing selected the path label is empty.
        pathLabel.setText(selected != null ? selected.getFile().getAbsolutePath() : "");
    }
}
