/*
 * Builds the page that lists game collections in a table beside a column of command buttons. Each
 * command acts on the selected row through withSelected. Commands that change collections go
 * through runThenRefresh, which reloads the rows and reselects the same collection. Selection
 * changes feed updateButtonStates, which enables each button from the state CollectionService
 * computes for the selection. Search hands the collection's GameDatabase to the onSelect callback
 * supplied by the owner.
 */
package com.sytania;

import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

final class CollectionsPage extends VBox
{
    /**
     * Receives the GameDatabase that CollectionService.databaseFor returns for the selected
     * collection when Search is pressed.
     */
    private final Consumer<GameDatabase> onSelect;
    private final TableView<CollectionService.CollectionRow> collectionTable = new TableView<>();
    private final Button openButton;
    private final Button renameButton;
    private final Button relocateButton;
    private final Button removeButton;
    private final Button searchButton;
    private final Button createButton;
    CollectionsPage(Consumer<GameDatabase> onSelect)
    {
        this.onSelect = onSelect;
        TableColumn<CollectionService.CollectionRow, String> nameColumn
            = Controls.createTableColumn("TABLE_COLLECTIONS_NAME",
                row -> row.getCollection().getName(), false, 600);
        // The name column draws the name and folder path together, so its cell reads the whole row
        // rather than just the column's string value.
        nameColumn.setCellFactory(column -> new CollectionNameCell());
        collectionTable.getColumns().add(nameColumn);
        collectionTable.getColumns().add(Controls.fixColumnWidth(
            Controls.createTableColumn("TABLE_COLLECTIONS_GAMES",
                CollectionService.CollectionRow::getGames, true, 0), 90));
        collectionTable.getColumns().add(Controls.fixColumnWidth(
            Controls.createTableColumn("TABLE_COLLECTIONS_MODIFIED",
                CollectionService.CollectionRow::getModified, true, 0), 110));
        TableColumn<CollectionService.CollectionRow, String> statusColumn = Controls.fixColumnWidth(
            Controls.createTableColumn("TABLE_COLLECTIONS_STATUS",
                CollectionService.CollectionRow::getStatus, true, 0),
            140);
        // Status cells are marked when the predicate is true, that is, when the collection is not
        // available.
        statusColumn.setCellFactory(TableCellFactories.<CollectionService.CollectionRow>statusFactory(
            row -> !row.getCollection().isAvailable()));
        collectionTable.getColumns().add(statusColumn);
        collectionTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        // Any selection change, including clearing the selection, recomputes which buttons are
        // enabled.
        collectionTable.getSelectionModel().selectedItemProperty()
            .addListener((value, previous, current) -> updateButtonStates());
        HBox.setHgrow(collectionTable, Priority.ALWAYS);
        // Open and Create act without refreshing the table, unlike Rename, Relocate and Remove.
        openButton = Widgets.fillWidth(Widgets.iconButton(
            "M17 7l-10 10 M8 7l9 0l0 9", "BUTTON_COLLECTIONS_OPEN",
            () -> withSelected(CollectionService::open)));
        openButton.getStyleClass().add("tonal-command");
        // Adding files or a folder needs no selection and always refreshes afterwards.
        Button addFilesButton = Widgets.iconButton(
            "M12 5l0 14 M5 12l14 0", "BUTTON_COLLECTIONS_ADD_FILES",
            () -> runThenRefresh(CollectionService::addFiles));
        Button addFolderButton = Widgets.iconButton(
            "M5 4h4l3 3h7a2 2 0 0 1 2 2v8a2 2 0 0 1 -2 2h-14a2 2 0 0 1 -2 -2v-11a2 2 0 0 1 2 -2",
            "BUTTON_COLLECTIONS_ADD_FOLDER", () ->
            runThenRefresh(CollectionService::addFolder));
        // When the table is empty, the placeholder offers the add-files action.
        collectionTable.setPlaceholder(Widgets.emptyStateWithAction(
            "M5 4h4l3 3h7a2 2 0 0 1 2 2v8a2 2 0 0 1 -2 2h-14a2 2 0 0 1 -2 -2v-11a2 2 0 0 1 2 -2",
            "COLLECTIONS_EMPTY",
            "M12 5l0 14 M5 12l14 0", "BUTTON_COLLECTIONS_EMPTY_ADD", addFilesButton));
        renameButton = Widgets.fillWidth(Widgets.iconButton(
            "M14 3v4a1 1 0 0 0 1 1h4 M17 21h-10a2 2 0 0 1 -2 -2v-14a2 2 0 0 1 2 -2h7l5 5v11a2 2 0 0 1 -2 2z"
                + " M10 18l5 -5a1.414 1.414 0 0 0 -2 -2l-5 5v2h2z",
            "BUTTON_COLLECTIONS_RENAME", () -> withSelected(
                collection -> runThenRefresh(() -> CollectionService.rename(collection)))));
        relocateButton = Widgets.fillWidth(Widgets.iconButton(
            "M7 10h14l-4 -4 M17 14h-14l4 4", "BUTTON_COLLECTIONS_RELOCATE",
            () -> withSelected(collection -> runThenRefresh(
                () -> CollectionService.relocate(collection)))));
        removeButton = Widgets.fillWidth(Widgets.iconButton(
            "M4 7l16 0 M10 11l0 6 M14 11l0 6 M5 7l1 12a2 2 0 0 0 2 2h8a2 2 0 0 0 2 -2l1 -12"
                + " M9 7v-3a1 1 0 0 1 1 -1h4a1 1 0 0 1 1 1v3",
            "BUTTON_COLLECTIONS_REMOVE",
            () -> withSelected(collection -> runThenRefresh(
                () -> CollectionService.remove(collection)))));
        searchButton = Widgets.fillWidth(Widgets.iconButton(
            "M10 10m-7 0a7 7 0 1 0 14 0a7 7 0 1 0 -14 0 M21 21l-6 -6",
            "BUTTON_COLLECTIONS_SEARCH",
            () -> withSelected(collection -> onSelect.accept(
                CollectionService.databaseFor(collection)))));
        createButton = Widgets.fillWidth(Widgets.iconButton(
            "M14 3v4a1 1 0 0 0 1 1h4 M11.5 21h-4.5a2 2 0 0 1 -2 -2v-14a2 2 0 0 1 2 -2h7l5 5v5 M16.687 22.031v-6 M19.687 19.031l-3 -3l-3 3",
            "BUTTON_COLLECTIONS_CREATE_DATABASE",
            () -> withSelected(CollectionService::createDatabase)));
        HBox addButtons = new HBox(addFilesButton, addFolderButton);
        addButtons.getStyleClass().add("page-additions");
        VBox commandButtons = new VBox(openButton, searchButton, createButton, renameButton,
            relocateButton, removeButton);
        commandButtons.getStyleClass().addAll("management-commands", "centered-commands");
        Widgets.releaseMinWidths(commandButtons);
        // Activating a row is wired to Open, and the Delete key to Remove.
        Widgets.bindRowActivation(collectionTable, openButton);
        Widgets.bindDeleteKey(collectionTable, removeButton);
        HBox content = new HBox(collectionTable, commandButtons);
        content.getStyleClass().add("management-content");
        VBox.setVgrow(content, Priority.ALWAYS);
        getChildren().setAll(addButtons, content);
        getStyleClass().add("own-games-page");
        // Sets the button states for the initial empty selection before the first refresh.
        updateButtonStates();
    }
    void refresh()
    {
        // The selection is captured before the items are replaced, because replacing them can
        // change it. It is then restored by finding the same collection in the new rows.
        CollectionRegistry.GameCollection selected = getSelectedCollection();
        List<CollectionService.CollectionRow> collections = CollectionService.listRows();
        collectionTable.getItems().setAll(collections);
        collectionTable.getSelectionModel().clearAndSelect(
            CollectionService.indexOf(collections, selected));
        updateButtonStates();
    }
    /**
     * The refresh runs only after the action returns, so the table shows whatever the action
     * changed before returning.
     */
    private void runThenRefresh(Runnable action)
    {
        action.run();
        refresh();
    }
    /**
     * Does nothing when no row is selected, which guards the bound row and key actions as well as
     * the buttons.
     */
    private void withSelected(Consumer<CollectionRegistry.GameCollection> action)
    {
        CollectionRegistry.GameCollection selected = getSelectedCollection();
        if(selected != null)
            action.accept(selected);
    }
    private CollectionRegistry.GameCollection getSelectedCollection()
    {
        CollectionService.CollectionRow row = collectionTable.getSelectionModel().getSelectedItem();
        return row == null ? null : row.getCollection();
    }
    /**
     * All six selection-dependent buttons follow one state object; the add buttons are never
     * disabled here.
     */
    private void updateButtonStates()
    {
        CollectionService.CollectionButtonState state = CollectionService.buttonState(getSelectedCollection());
        openButton.setDisable(!state.canOpen());
        renameButton.setDisable(!state.canRename());
        relocateButton.setDisable(!state.canRelocate());
        removeButton.setDisable(!state.canRemove());
        searchButton.setDisable(!state.canSearch());
        createButton.setDisable(!state.canCreateDatabase());
    }
    /**
     * A two-line cell that shows the collection name above its folder path, each label with its
     * own style class.
     */
    private static final class CollectionNameCell extends TableCell<CollectionService.CollectionRow, String>
    {
        private final Label nameLabel = new Label();
        private final Label pathLabel = new Label();
        private final VBox cellBox = new VBox(nameLabel, pathLabel);
        CollectionNameCell()
        {
            nameLabel.getStyleClass().add("collection-name");
            pathLabel.getStyleClass().add("panel-note");
            cellBox.setMaxWidth(Double.MAX_VALUE);
        }
        @Override
        protected void updateItem(String item, boolean empty)
        {
            super.updateItem(item, empty);
            // Empty cells and cells not yet attached to a row clear their graphic, so a reused
            // cell never shows a previous collection.
            CollectionService.CollectionRow row = empty || getTableRow() == null ? null : getTableRow().getItem();
            if(row == null)
            {
                setGraphic(null);
                return;
            }
            nameLabel.setText(row.getCollection().getName());
            pathLabel.setText(row.getCollection().getFolder().getPath());
            setGraphic(cellBox);
        }
    }
}
