/*
 * Builds the page that lists game databases in a table beside a column of commands. Each command
 * passes the selected database to a DatabaseActions method together with reloadAndSelect, the
 * callback that reloads the list and selects a database by name. reloadAndSelect queries the
 * database list, picks the row to select and recomputes which commands are enabled. refresh reuses
 * it to keep the current selection.
 */
package com.sytania;

import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

final class GameDatabasesPage extends VBox
{
    private final TableView<GameDatabase> gameTable = new TableView<>();
    /**
     * Assigned in the constructor; the selection listener reads them, so they must exist before
     * any selection is made.
     */
    private Button addButton, renameButton, removeButton, defaultButton;
    private final Consumer<GameDatabase> onSelect;
    private final Button searchButton;
    GameDatabasesPage(Consumer<GameDatabase> onSelect)
    {
        this.onSelect = onSelect;
        TableColumn<GameDatabase, String> nameColumn
            = Controls.createTableColumn("TABLE_GAME_DATABASES_NAME", GameDatabase::getName, false, 300);
        // The name cell marks the default database according to isDefault.
        nameColumn.setCellFactory(TableCellFactories.defaultMarkerFactory(GameDatabase::isDefault));
        gameTable.getColumns().add(nameColumn);
        gameTable.getColumns().add(Controls.fixColumnWidth(
            Controls.createTableColumn("TABLE_GAME_DATABASES_GAMES", GameTexts::getDatabaseDate,
                true, 0), 110));
        gameTable.getColumns().add(Controls.fixColumnWidth(
            Controls.createTableColumn("TABLE_GAME_DATABASES_CREATED", GameTexts::getDatabaseName,
                true, 0), 110));
        gameTable.getColumns().add(Controls.fixColumnWidth(
            Controls.createTableColumn("TABLE_GAME_DATABASES_UPDATED", GameTexts::getDatabaseModifiedDate,
                true, 0), 110));
        gameTable.getColumns().add(Controls.fixColumnWidth(
            Controls.createTableColumn("TABLE_GAME_DATABASES_SPACE", GameTexts::getDatabaseSizeText, true, 0), 100));
        TableColumn<GameDatabase, String> statusColumn = Controls.fixColumnWidth(
            Controls.createTableColumn("TABLE_GAME_DATABASES_STATUS", GameTexts::getDatabaseStatusText, true, 0),
            160);
        // Status cells are marked when the database reports an error.
        statusColumn.setCellFactory(TableCellFactories.statusFactory(GameDatabase::hasError));
        gameTable.getColumns().add(statusColumn);
        gameTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        // Every selection change recomputes which commands are enabled.
        gameTable.getSelectionModel().selectedItemProperty()
            .addListener((value, previous, current) -> updateButtonStates());
        HBox.setHgrow(gameTable, Priority.ALWAYS);
        // Creating needs no selection; the current rows are passed along with the reload callback.
        Button addGameDatabaseButton = Widgets.iconButton(
            "M12 5l0 14 M5 12l14 0",
            "BUTTON_GAME_DATABASES_CREATE",
            () -> DatabaseActions.createDatabase(gameTable.getItems(), this::reloadAndSelect));
        // The placeholder for an empty table offers the same create action.
        gameTable.setPlaceholder(Widgets.emptyStateWithAction(
            "M10 10m-7 0a7 7 0 1 0 14 0a7 7 0 1 0 -14 0 M21 21l-6 -6",
            "GAME_DATABASES_EMPTY",
            "M12 5l0 14 M5 12l14 0", "BUTTON_GAME_DATABASES_EMPTY_CREATE",
            addGameDatabaseButton));
        HBox addButtons = new HBox(addGameDatabaseButton);
        addButtons.getStyleClass().add("page-additions");
        addButton = Widgets.fillWidth(Widgets.iconButton(
            "M14 3v4a1 1 0 0 0 1 1h4 M11.5 21h-4.5a2 2 0 0 1 -2 -2v-14a2 2 0 0 1 2 -2h7l5 5v5"
                + " M16.687 22.031v-6 M19.687 19.031l-3 -3l-3 3",
            "BUTTON_GAME_DATABASES_ADD",
            () -> DatabaseActions.addToDatabase(
                getSelectedDatabase(), this::reloadAndSelect)));
        renameButton = Widgets.fillWidth(Widgets.iconButton(
            "M14 3v4a1 1 0 0 0 1 1h4 M17 21h-10a2 2 0 0 1 -2 -2v-14a2 2 0 0 1 2 -2h7l5 5v11a2 2 0 0 1 -2 2z"
                + " M10 18l5 -5a1.414 1.414 0 0 0 -2 -2l-5 5v2h2z",
            "BUTTON_GAME_DATABASES_RENAME",
            () -> DatabaseActions.rename(getSelectedDatabase(), gameTable.getItems(),
                this::reloadAndSelect)));
        removeButton = Widgets.fillWidth(Widgets.iconButton(
            "M4 7l16 0 M10 11l0 6 M14 11l0 6 M5 7l1 12a2 2 0 0 0 2 2h8a2 2 0 0 0 2 -2l1 -12"
                + " M9 7v-3a1 1 0 0 1 1 -1h4a1 1 0 0 1 1 1v3",
            "BUTTON_GAME_DATABASES_REMOVE",
            () -> DatabaseActions.remove(
                getSelectedDatabase(), this::reloadAndSelect)));
        defaultButton = Widgets.fillWidth(Widgets.iconButton(
            "M12 16.929l-5.29 2.781l1.011 -5.891l-4.286 -4.172l5.914 -0.857l2.645 -5.36l2.645 5.36"
                + "l5.914 0.857l-4.286 4.172l1.011 5.891z",
            "BUTTON_GAME_DATABASES_SET_DEFAULT",
            () -> DatabaseActions.setDefault(
                getSelectedDatabase(), this::reloadAndSelect)));
        // Search hands the selected database to onSelect, and it is also the command triggered by
        // activating a row.
        searchButton = Widgets.fillWidth(Widgets.iconButton(
            "M10 10m-7 0a7 7 0 1 0 14 0a7 7 0 1 0 -14 0 M21 21l-6 -6",
            "BUTTON_GAME_DATABASES_SEARCH",
            () -> DatabaseActions.search(getSelectedDatabase(), this.onSelect)));
        searchButton.getStyleClass().add("tonal-command");
        VBox commandButtons = new VBox(searchButton, addButton, defaultButton, renameButton, removeButton);
        commandButtons.getStyleClass().addAll("management-commands", "centered-commands");
        Widgets.releaseMinWidths(commandButtons);
        Widgets.bindRowActivation(gameTable, searchButton);
        HBox content = new HBox(gameTable, commandButtons);
        content.getStyleClass().add("management-content");
        VBox.setVgrow(content, Priority.ALWAYS);
        getChildren().setAll(addButtons, content);
        getStyleClass().add("own-games-page");
    }
    void refresh()
    {
        // Selects by name because reloading replaces every GameDatabase object; with nothing
        // selected, null is passed as the preferred name.
        GameDatabase selected = getSelectedDatabase();
        reloadAndSelect(selected == null ? null : selected.getName());
    }
    private GameDatabase getSelectedDatabase()
    {
        return gameTable.getSelectionModel().getSelectedItem();
    }
    /**
     * Replaces the rows with a fresh query and selects the index chosen from the names, the
     * default flags and preferredName. A negative index leaves the selection as replacing the
     * items left it.
     */
    private void reloadAndSelect(String preferredName)
    {
        List<GameDatabase> items = EventDispatcher.getInstance().query(new DatabaseListProvider());
        gameTable.getItems().setAll(items);
        int selectedIndex
            = ListSearch.indexOfPreferred(items, GameDatabase::getName, GameDatabase::isDefault, preferredName);
        if(selectedIndex >= 0)
        {
            gameTable.getSelectionModel().clearAndSelect(selectedIndex);
            // Scrolls so that up to three rows above the selection stay visible: index 10 scrolls
            // to row 7, and index 1 to row 0.
            gameTable.scrollTo(Math.max(0, selectedIndex - 3));
        }
        updateButtonStates();
    }
    /**
     * A null selection is passed through to buttonState, which decides the state when nothing is
     * selected.
     */
    private void updateButtonStates()
    {
        DatabaseActions.DatabaseButtonState state = DatabaseActions.buttonState(getSelectedDatabase());
        addButton.setDisable(!state.canAdd());
        renameButton.setDisable(!state.canRename());
        removeButton.setDisable(!state.canRemove());
        defaultButton.setDisable(!state.canSetDefault());
        searchButton.setDisable(!state.canSearch());
    }
}
