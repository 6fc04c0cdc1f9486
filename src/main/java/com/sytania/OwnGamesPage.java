/*
 * The OWN_GAMES page of the library: the user's own games from the index in a sortable table,
 * filtered by source, the user's colour, result, speed and period, beside a column of commands
 * that hand the selected games to LibraryMode's actions (open or add to the analysis, review, copy
 * the PGN, edit the game data, export, delete, time category). The filters and the sort are saved
 * as OWN_GAMES_VIEW and restored once; the statistics page opens it with its own filters.
 */
package com.sytania;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ListChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Pagina delle partite proprie. */
final class OwnGamesPage extends VBox {

    /** Colonne ordinate per numero invece che per testo. */
    private static final Map<GameQueries.GameColumn, Comparator<GameRecord2>> NUMERIC = Map.of(
            GameQueries.GameColumn.DATE, Comparator.comparingInt(GameRecord2::getDate),
            GameQueries.GameColumn.ELO, Comparator.comparingInt(GameQueries::getElo),
            GameQueries.GameColumn.RESULT, Comparator.comparingInt(StatisticsCalc::outcomeOf),
            GameQueries.GameColumn.ACCURACY, Comparator.comparingInt(GameRecord2::getAccuracy),
            GameQueries.GameColumn.MOVES, Comparator.comparingInt(GameRecord2::getPlyCount));

    /**
     * Shows the filtered and sorted subset of games; the rows are replaced as a whole each time
     * showGames runs.
     */
    private final TableView<GameRecord2> table = new TableView<>();
    /**
     * One comparator per table column, filled in the constructor. comparator() looks up each
     * column of the sort order here, so every column added to the table needs an entry.
     */
    private final Map<TableColumn<GameRecord2, ?>, Comparator<GameRecord2>> comparators = new HashMap<>();
    /**
     * Each filter box's selected index is read in selection() as an enum ordinal, so the option
     * arrays must list their entries in the same order as the enums they index.
     */
    private final ComboBox<String> sourceBox = combo(Arrays.stream(GameQueries.GameSource.values())
            .map(FilterOptions::sourceLabel).toArray(String[]::new));
    private final ComboBox<String> colorBox = combo(FilterOptions.colorFilterOptions());
    private final ComboBox<String> resultBox = combo(FilterOptions.resultFilterOptions());
    private final ComboBox<String> speedBox = combo(FilterOptions.speedFilterOptions());
    private final ComboBox<String> periodBox = combo(FilterOptions.periodFilterOptions());
    private final Label matchupLabel = new Label();
    private final Label previewLabel = new Label();
    private final Label updatingLabel = new Label();
    private final List<Button> selectionButtons = new ArrayList<>();
    private final Button timeCategoryButton;
    /**
     * Every game last handed over by refreshGames, unfiltered; showGames always filters from this
     * list, never from the table's current rows.
     */
    private List<GameRecord2> games = List.of();
    /** Vero mentre i filtri si impostano da codice: niente filtraggio né salvataggio intermedi. */
    private boolean applying;
    /**
     * Set by restoreView or selectGames, after which restoreView does nothing, so a saved view
     * can't override filters already chosen.
     */
    private boolean restored;

    OwnGamesPage() {
        // One column per GameColumn. The ordinal picks both the header key and the cell out of the
        // row that FilterOptions.toRow builds for the game.
        for (GameQueries.GameColumn column : GameQueries.GameColumn.values()) {
            int index = column.ordinal();
            TableColumn<GameRecord2, String> tableColumn = new TableColumn<>(
                    Messages.get("TABLE_OWN_GAMES_" + FilterOptions.columnHeaders[index]));
            tableColumn.setCellValueFactory(data -> new ReadOnlyStringWrapper(FilterOptions.toRow(data.getValue())[index]));
            tableColumn.setReorderable(false);
            if (column == GameQueries.GameColumn.DATE || column == GameQueries.GameColumn.OPPONENT) {
                tableColumn.setMinWidth(100);
            }
            // Flipping a column between ascending and descending changes only its sort type, not
            // the sort order list, so it needs its own listener to be saved.
            tableColumn.sortTypeProperty().addListener((value, previous, current) -> saveView());
            switch (column) {
                case COLOR -> tableColumn.setCellFactory(c -> new OwnGamesCells.ColorCell());
                case RESULT -> tableColumn.setCellFactory(c -> new OwnGamesCells.ResultCell());
                case ACCURACY -> tableColumn.setCellFactory(c -> new AccuracyCell());
                default -> { }
            }
            // Columns listed in NUMERIC compare by number; all others compare their row text
            // ignoring case. For example, "apple" sorts before "Bishop", and a numeric column
            // orders 9 before 10, which text comparison would not.
            comparators.put(tableColumn, NUMERIC.getOrDefault(column, Comparator.comparing(
                    (GameRecord2 game) -> FilterOptions.toRow(game)[index], String.CASE_INSENSITIVE_ORDER)));
            table.getColumns().add(Widgets.sizeColumnToLabel(tableColumn));
        }
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setPlaceholder(Widgets.emptyState("M12 12m-9 0a9 9 0 1 0 18 0a9 9 0 1 0 -18 0", "OWN_GAMES_EMPTY"));
        // The sort replaces the rows in the order of the clicked columns, compared by their values.
        table.setSortPolicy(t -> {
            // Sorts the current rows in place with the chained comparator. Returning true reports
            // the sort as done.
            t.getItems().sort(comparator());
            return true;
        });
        // Adding, removing or reordering sort columns saves the view.
        table.getSortOrder().addListener((ListChangeListener<TableColumn<GameRecord2, ?>>) c -> saveView());
        table.getSelectionModel().getSelectedItems().addListener(
                (ListChangeListener<GameRecord2>) c -> updateSelection());
        HBox.setHgrow(table, Priority.ALWAYS);

        // A user change to any filter refilters and saves. While applySelection sets the boxes
        // from code, the applying flag skips both steps.
        for (ComboBox<String> box : List.of(sourceBox, colorBox, resultBox, speedBox, periodBox)) {
            box.valueProperty().addListener((value, previous, current) -> {
                if (!applying) {
                    showGames();
                    saveView();
                }
            });
        }
        FlowPane filters = new FlowPane(filter("OWN_GAMES_FILTER_SOURCE", sourceBox),
                filter("OWN_GAMES_FILTER_COLOR", colorBox), filter("OWN_GAMES_FILTER_RESULT", resultBox),
                filter("OWN_GAMES_FILTER_SPEED", speedBox), filter("OWN_GAMES_FILTER_PERIOD", periodBox),
                updatingLabel);
        filters.getStyleClass().add("own-games-filters");

        // Opening gets every shown row as well as the selected ones. The other commands get only
        // the selection.
        Button openButton = command("M5 12l14 0 M13 18l6 -6 M13 6l6 6", "BUTTON_OWN_GAMES_OPEN",
                selected -> library().placeGames(table.getItems(), selected));
        openButton.getStyleClass().add("tonal-command");
        Button addButton = command("M12 5l0 14 M5 12l14 0", "BUTTON_OWN_GAMES_ADD", games -> library().addToLibrary(games));
        Button reviewButton = command("M3 12h4l3 8l4 -16l3 8h4", "BUTTON_OWN_GAMES_REVIEW",
                games -> library().addAndRefresh(games));
        Button copyButton = command("M8 8h12v12h-12z M16 8v-4h-12v12h4", "BUTTON_OWN_GAMES_COPY",
                games -> library().copyGamePgn(games));
        Button dataButton = command("M4 20h4l10.5 -10.5a2.828 2.828 0 1 0 -4 -4l-10.5 10.5v4", "BUTTON_OWN_GAMES_DATA",
                games -> library().saveGameData(games));
        Button exportButton = command("M4 17v2a2 2 0 0 0 2 2h12a2 2 0 0 0 2 -2v-2 M7 11l5 5l5 -5 M12 4l0 12",
                "BUTTON_OWN_GAMES_EXPORT", games -> library().exportGames(games));
        // Kept in a field because updateSelection disables it by its own rule, on top of the one
        // shared by all commands.
        timeCategoryButton = command("M12 12m-9 0a9 9 0 1 0 18 0a9 9 0 1 0 -18 0 M12 7v5l3 3",
                "BUTTON_OWN_GAMES_TIME_CATEGORY", games -> library().setTimeCategory(games));
        Button deleteButton = command("M4 7l16 0 M10 11l0 6 M14 11l0 6 M5 7l1 12a2 2 0 0 0 2 2h8a2 2 0 0 0 2 -2l1 -12"
                + " M9 7v-3a1 1 0 0 1 1 -1h4a1 1 0 0 1 1 1v3", "BUTTON_OWN_GAMES_DELETE", games -> library().deleteGames(games));
        VBox commands = new VBox(openButton, addButton, reviewButton, copyButton, dataButton, exportButton,
                timeCategoryButton, deleteButton);
        commands.getStyleClass().add("management-commands");
        Widgets.releaseMinWidths(commands);
        Widgets.bindRowActivation(table, openButton);
        Widgets.bindDeleteKey(table, deleteButton);
        HBox content = new HBox(table, commands);
        content.getStyleClass().add("management-content");
        VBox.setVgrow(content, Priority.ALWAYS);

        HBox preview = new HBox(matchupLabel, previewLabel);
        preview.getStyleClass().add("own-games-preview");
        getChildren().setAll(filters, content, preview);
        getStyleClass().add("own-games-page");
        // Runs last, after every command button exists. With nothing selected yet, it starts all
        // the commands disabled.
        updateSelection();
    }

    /** La modalità libreria, che esegue le azioni sulle partite. */
    private static LibraryMode library() {
        // The actions run in the library mode. The cast assumes the mode registered under
        // LIBRARY_NAME is a LibraryMode.
        return (LibraryMode) ModeManager.getInstance().getMode(LibraryMode.LIBRARY_NAME);
    }

    private static ComboBox<String> combo(String[] items) {
        ComboBox<String> box = new ComboBox<>();
        box.getItems().setAll(items);
        // Starting on the first option means selection() and the result filter never meet an index
        // of -1 from a fresh box.
        box.getSelectionModel().selectFirst();
        return box;
    }

    private static VBox filter(String titleKey, ComboBox<String> box) {
        VBox filter = new VBox(Widgets.formLabel(titleKey), box);
        filter.getStyleClass().add("statistics-filter");
        return filter;
    }

    /** Un comando sulle partite selezionate, attivo quando ce n'è almeno una. */
    private Button command(String icon, String key, Consumer<List<GameRecord2>> action) {
        // The selection is copied when the button is pressed, so the action keeps a fixed list
        // even if the table is refiltered while it runs.
        Button button = Widgets.fillWidth(Widgets.iconButton(icon, key,
                () -> action.accept(List.copyOf(table.getSelectionModel().getSelectedItems()))));
        selectionButtons.add(button);
        return button;
    }

    /** Le partite dell'indice e se l'indice si sta aggiornando. */
    void refreshGames(List<GameRecord2> games, boolean updating) {
        // The updating label is refreshed on every call, but rows are rebuilt only when the list
        // differs by equals. An identical refresh therefore keeps the sort and the selection
        // untouched.
        updatingLabel.setText(FilterOptions.updatingLabel(updating));
        if (!games.equals(this.games)) {
            this.games = games;
            showGames();
        }
    }

    /** Riprende una volta i filtri e l'ordine salvati. */
    void restoreView(String view) {
        // An empty view leaves restored false, so a later call can still restore. Any non-empty
        // view, even one that is malformed, uses up the single restore.
        if (restored || view.isEmpty()) {
            return;
        }
        restored = true;
        // The -1 limit keeps empty fields, so the count check below sees exactly the seven fields
        // that saveView writes: source, source filter, colour filter, period filter, result index,
        // sort column header and sort type.
        String[] parts = view.split(",", -1);
        if (parts.length != 7) {
            return;
        }
        try {
            // An unknown enum name makes valueOf throw IllegalArgumentException. A non-numeric
            // result index throws NumberFormatException, which is a subclass. Both end in the
            // catch below, with the filters possibly half applied.
            applySelection(new StatisticsCalc.Selection(GameQueries.GameSource.valueOf(parts[0]),
                    GameQueries.SourceFilter.valueOf(parts[1]), GameQueries.ColorFilter.valueOf(parts[2]),
                    GameQueries.PeriodFilter.valueOf(parts[3])), Integer.parseInt(parts[4]));
            // The sort column is found by its header text. When no header matches, as with the
            // empty text saved when nothing was sorted, the table keeps its current order. These
            // calls fire the sort listeners, so saveView runs again with the restored values.
            for (TableColumn<GameRecord2, ?> column : table.getColumns()) {
                if (column.getText().equals(parts[5])) {
                    column.setSortType(TableColumn.SortType.valueOf(parts[6]));
                    table.getSortOrder().setAll(List.of(column));
                }
            }
        } catch (IllegalArgumentException e) {
            if (Log.isDebugEnabled()) {
                Log.debug("Scelte della pagina Partite non valide nello stato: " + view);
            }
        }
    }

    /** Mostra le partite con i filtri della pagina Statistiche, di qualsiasi risultato. */
    void selectGames(StatisticsCalc.Selection selection) {
        // Marking the page restored first stops a saved view from replacing the statistics filters
        // later. A result index of 0 shows every result.
        restored = true;
        applySelection(selection, 0);
        saveView();
    }

    /**
     * The applying flag keeps the five box listeners from refiltering and saving once per box. A
     * single showGames runs at the end. Callers decide whether to save.
     */
    private void applySelection(StatisticsCalc.Selection selection, int result) {
        applying = true;
        sourceBox.getSelectionModel().select(selection.getSource().ordinal());
        colorBox.getSelectionModel().select(selection.getSourceFilter().ordinal());
        speedBox.getSelectionModel().select(selection.getColorFilter().ordinal());
        periodBox.getSelectionModel().select(selection.getPeriodFilter().ordinal());
        resultBox.getSelectionModel().select(result);
        applying = false;
        showGames();
    }

    private StatisticsCalc.Selection selection() {
        return new StatisticsCalc.Selection(
                GameQueries.GameSource.values()[sourceBox.getSelectionModel().getSelectedIndex()],
                GameQueries.SourceFilter.values()[colorBox.getSelectionModel().getSelectedIndex()],
                GameQueries.ColorFilter.values()[speedBox.getSelectionModel().getSelectedIndex()],
                GameQueries.PeriodFilter.values()[periodBox.getSelectionModel().getSelectedIndex()]);
    }

    /** Filtra e ordina le partite, mantenendo selezionate quelle che restano. */
    private void showGames() {
        // Copied before the rows are replaced, since replacing the items drops the table's
        // selection.
        List<GameRecord2> selected = List.copyOf(table.getSelectionModel().getSelectedItems());
        StatisticsCalc.Selection selection = selection();
        // Index 0, or -1 when nothing is selected, keeps every result. Any other index n keeps the
        // games whose outcome is n - 1; for example, index 2 keeps outcome 1.
        int result = resultBox.getSelectionModel().getSelectedIndex();
        // Read once, so every game is checked against the same day by the period filter.
        LocalDate today = LocalDate.now();
        List<GameRecord2> shown = new ArrayList<>(games.stream()
                .filter(game -> selection.matches(game, today))
                .filter(game -> result <= 0 || StatisticsCalc.outcomeOf(game) == result - 1)
                .toList());
        // Sorted here with the same comparator the sort policy uses, so the filtered rows come in
        // the current column order.
        shown.sort(comparator());
        table.getItems().setAll(shown);
        // Games are found again by indexOf, which uses equals. A selected game that the new
        // filters hide loses its selection.
        for (GameRecord2 game : selected) {
            int index = shown.indexOf(game);
            if (index >= 0) {
                table.getSelectionModel().select(index);
            }
        }
        updateSelection();
    }

    /** L'ordine delle colonne scelte; senza colonne, dalla partita più recente. */
    private Comparator<GameRecord2> comparator() {
        Comparator<GameRecord2> order = null;
        // Columns are chained in sort order: the first one decides, and each later one only breaks
        // its ties. A descending column reverses just its own comparator.
        for (TableColumn<GameRecord2, ?> column : table.getSortOrder()) {
            Comparator<GameRecord2> next = comparators.get(column);
            if (column.getSortType() == TableColumn.SortType.DESCENDING) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        // With no sort column, the newest date comes first.
        return order == null ? Comparator.comparingInt(GameRecord2::getDate).reversed() : order;
    }

    private void updateSelection() {
        List<GameRecord2> selected = table.getSelectionModel().getSelectedItems();
        selectionButtons.forEach(button -> button.setDisable(selected.isEmpty()));
        // Runs after the shared rule so that it can override it. Time category stays disabled
        // unless at least one selected game has the format "OTB", which includes an empty
        // selection.
        timeCategoryButton.setDisable(selected.stream().noneMatch(game -> "OTB".equals(game.format())));
        matchupLabel.setText(FilterOptions.matchupLabel(selected));
        previewLabel.setText(FilterOptions.previewText(selected, GameQueries.preview(selected)));
    }

    private void saveView() {
        // While applySelection is changing the boxes, the view is half updated, so it is not
        // saved.
        if (applying) {
            return;
        }
        StatisticsCalc.Selection selection = selection();
        // Only the first sort column is saved; secondary sort columns are lost on restore.
        TableColumn<GameRecord2, ?> sorted = table.getSortOrder().isEmpty() ? null : table.getSortOrder().getFirst();
        // The fields are written in the order restoreView reads them. With no sort column, the
        // header is empty and the type is DESCENDING.
        String view = String.join(",", selection.getSource().name(), selection.getSourceFilter().name(),
                selection.getColorFilter().name(), selection.getPeriodFilter().name(),
                String.valueOf(resultBox.getSelectionModel().getSelectedIndex()),
                sorted == null ? "" : sorted.getText(),
                (sorted == null ? TableColumn.SortType.DESCENDING : sorted.getSortType()).name());
        try {
            // A failed save is only logged; the page keeps its current filters.
            EventDispatcher.getInstance().dispatch(new SaveSettingTask(LibraryController.OWN_GAMES_VIEW_KEY, view));
        } catch (IOException failure) {
            if (Log.isWarnEnabled()) {
                Log.warn("Scelte della pagina Partite non salvate: " + failure);
            }
        }
    }

    /** L'accuratezza, con la classe di stile della sua fascia. */
    private static final class AccuracyCell extends TableCell<GameRecord2, String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty ? null : item);
            // Cells are reused across rows, so the band class of the previous game must be removed
            // before the new one is added. With no band found, the cell is left without one.
            getStyleClass().removeIf(style -> style.startsWith("accuracy-band-"));
            GameRecord2 game = empty || getTableRow() == null ? null : getTableRow().getItem();
            MoveRefs.MoveRef ref = game == null ? null : FilterOptions.moveRef(game);
            if (ref != null) {
                getStyleClass().add(ref.styleClass());
            }
        }
    }
}
