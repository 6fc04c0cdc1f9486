/*
 * Builds a JavaFX page of statistics about the user's games. It has segmented filter and tab bars
 * that drive a StatisticsState model, a coverage card, and a scrolling column of statistic blocks.
 * Each segment press runs a model setter through runAndRefresh, which saves the settings and
 * rebuilds the view from the StatisticsData descriptions of the current tab. segmentRows keeps the
 * buttons in the same row order as the model's index array, so syncSelectedButtons can restore
 * selections after settings load. refreshGames only stores games, and reloadGames recomputes and
 * redraws. The block builders turn each section record into labels, grids, tables, meters and
 * charts.
 */
package com.sytania;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.css.PseudoClass;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Statistics view for the user's own games: filter bars, tabs, a coverage card and the
 * statistics blocks of the selected tab.
 */
public final class OwnGamesStatisticsPane extends VBox {
    // Preferred width of the coverage card while coverage is incomplete.
    private static final double WIDE_PANE_WIDTH = 520;
    /**
     * Switched on analyzedLabel whenever coverage is complete, so the stylesheet can style the
     * ":complete" state; updateCoverage recomputes it on every refresh.
     */
    private static final PseudoClass COMPLETE_PSEUDO_CLASS = PseudoClass.getPseudoClass("complete");

    // Commonly used component constants.
    private static final double CHART_HEIGHT = 110;
    /**
     * Lower bound for a win/draw/loss bar, so a narrow layout still leaves room for its count
     * labels.
     */
    private static final double BAR_MIN_WIDTH = 160;
    private static final double WIDE_CHART_WIDTH = 560;
    /**
     * Full width of a percentage meter; a 100 percent value fills exactly this width.
     */
    private static final double METER_WIDTH = 200;
    private static final double BALANCE_LIMIT = 50;
    // Game table geometry: content cell height and table breathing room.
    private static final double TABLE_ROW_HEIGHT = 32;
    private static final double TABLE_PADDING = 4;
    /**
     * Fixed width of the lost-at link column; it is used as min, pref and max together, so the
     * column never resizes.
     */
    private static final double LOST_AT_COLUMN_WIDTH = 170;
    private static final double MIN_BALANCE_WIDTH = 2;
    private static final double BALANCE_WIDTH = 200;

    /**
     * Single source of filter state, tab, games and computed statistics; every view update reads
     * from it.
     */
    private final StatisticsState model = new StatisticsState();

    /**
     * Built once by createCoverageBox and then only updated, so its children and tooltip are
     * installed a single time.
     */
    private final HBox coverageCard = new HBox();
    private final Label coverageNumberLabel = new Label();
    private final Label coverageDetailLabel = new Label();
    private final Label analyzedLabel = new Label();
    private final Label remainderLabel = new Label();
    private final ProgressBar coverageProgressBar = new ProgressBar();
    /**
     * The progress box inside the coverage card, kept so updateCoverage can switch its horizontal
     * growth when coverage completes.
     */
    private final VBox coverageBox;
    private final Button statisticsButton;
    private final Label topNote = new Label();
    private final Label bottomNote = new Label();
    private final VBox blocksBox = new VBox();
    private final ScrollPane blocksScroll = new ScrollPane(blocksBox);
    /** The toggle buttons of each segmented bar, in the model's selection order. */
    private final List<ToggleButton[]> segmentRows = new ArrayList<>();

    /** Whether the saved settings have already been restored. */
    private boolean loaded;
    /** The last games handed to the model. */
    private List<GameRecord2> games;

    /**
     * @param selectGames receives the model's current selection when the statistics games
     *     button is used
     */
    OwnGamesStatisticsPane(Consumer<StatisticsCalc.Selection> selectGames) {
        // The icon path string is passed through as-is; the button's action reads the model's
        // selection at click time, so it always reflects the current filters and tab.
        statisticsButton = Widgets.iconButton(
                "M9 6l11 0 M9 12l11 0 M9 18l11 0 M5 6l0 .01 M5 12l0 .01 M5 18l0 .01",
                "BUTTON_STATISTICS_GAMES",
                () -> selectGames.accept(model.getSelection()));
        // Labels and the action both come from StatisticsState.SOURCES, so segment i always
        // selects the i-th entry of that list.
        HBox sourceBar = createSegmentedBar(StatisticsState.SOURCES.stream()
                        .map(FilterOptions::sourceLabel)
                        .toArray(String[]::new),
                index -> runAndRefresh(() ->
                        model.setSource(StatisticsState.SOURCES.get(index))));
        HBox colorBar = createSegmentedBar(FilterOptions.colorFilterOptions(),
                index -> runAndRefresh(() ->
                        model.setColor(GameQueries.SourceFilter.values()[index])));
        HBox categoryBar = createSegmentedBar(FilterOptions.speedFilterOptions(),
                index -> runAndRefresh(() ->
                        model.setSpeed(GameQueries.ColorFilter.values()[index])));
        HBox periodBar = createSegmentedBar(FilterOptions.periodFilterOptions(),
                index -> runAndRefresh(() ->
                        model.setPeriod(GameQueries.PeriodFilter.values()[index])));
        FlowPane filterPane = new FlowPane(
                createFilterSection("STATISTICS_FILTER_SOURCE", sourceBar),
                createFilterSection("STATISTICS_FILTER_COLOR", colorBar),
                createFilterSection("STATISTICS_FILTER_CATEGORY", categoryBar),
                createFilterSection("STATISTICS_FILTER_PERIOD", periodBar));
        filterPane.getStyleClass().add("statistics-filters");
        // Captured by the tab lambda below, so segment index i selects tabs[i] in enum declaration
        // order.
        StatisticsState.StatisticsTab[] tabs = StatisticsState.StatisticsTab.values();
        HBox tabBar = createSegmentedBar(
                Arrays.stream(tabs).map(StatisticsData::tabLabel).toArray(String[]::new),
                index -> {
                    // Another tab starts at its top.
                    blocksScroll.setVvalue(0);
                    runAndRefresh(() -> model.setTab(tabs[index]));
                });
        // The tab bar is created last but comes first in the selection order.
        segmentRows.addFirst(segmentRows.removeLast());
        coverageBox = createCoverageBox();

        // Keeps the tab bar from shrinking below its preferred width, so tab labels are not
        // truncated when the coverage card takes space.
        tabBar.setMinWidth(Region.USE_PREF_SIZE);
        // The spacer absorbs the free width and pushes the coverage card to the right edge.
        HBox filterRow = new HBox(tabBar, Widgets.spacer(), coverageCard);
        filterRow.getStyleClass().add("own-games-filters");

        topNote.getStyleClass().add("panel-note");
        topNote.setWrapText(true);
        bottomNote.getStyleClass().add("panel-note");
        bottomNote.setWrapText(true);
        blocksBox.getStyleClass().add("statistics-blocks");
        blocksScroll.setFitToWidth(true);
        blocksScroll.getStyleClass().add("statistics-scroll");
        VBox.setVgrow(blocksScroll, Priority.ALWAYS);

        // Notes sit between the filter row and the scrolling blocks; only blocksScroll grows
        // vertically, so the notes keep their natural height.
        getChildren().setAll(filterPane, filterRow, topNote, bottomNote, blocksScroll);
        getStyleClass().add("own-games-page");
        // Runs after every bar exists and after the tab row was moved to the front, because the
        // index array is applied row by row in that order.
        syncSelectedButtons();
    }

    /**
     * Restores the saved filter settings once, on the first non-empty value.
     */
    void searchGames(String session) {
        // An empty session is ignored and does not set the flag, so a later non-empty value can
        // still restore the settings.
        if (loaded || session.isEmpty()) {
            return;
        }
        // Set before restoring, so any later call returns at once, even with a different session
        // value.
        loaded = true;
        model.restoreSettings(session);
        // The model may now hold other indices than the constructor defaults, so the toggle
        // buttons are re-selected to match.
        syncSelectedButtons();
    }

    /**
     * Hands the pane the current games and awaiting state.
     *
     * @return whether the games changed or the awaiting state changed
     */
    boolean refreshGames(List<GameRecord2> games, boolean relative) {
        // Captured before setAwaiting so the return value can compare the awaiting-empty flag
        // before and after.
        boolean empty = model.isAwaitingEmpty();
        model.setAwaiting(relative);
        // On the first call this.games is null, so equals is false and the list is stored; the
        // list's equals decides whether a new list with equal records counts as unchanged.
        if (games.equals(this.games)) {
            // Same games as before: only report whether the awaiting state changed.
            return empty != model.isAwaitingEmpty();
        }
        // The model gets the new games but nothing is redrawn here; the caller uses the true
        // result to decide whether to call reloadGames.
        this.games = games;
        model.setGames(games);
        return true;
    }

    /**
     * Recomputes the statistics from the games {@link #refreshGames} already stored and
     * redraws the view.
     */
    void reloadGames() {
        // Passes the stored list again so the model recomputes, for example after settings
        // changed, then redraws everything from the fresh statistics.
        model.setGames(games);
        updateView();
    }

    private VBox createFilterSection(String titleKey, HBox bar) {
        VBox section = new VBox(createNote(Messages.get(titleKey)), bar);
        section.getStyleClass().add("statistics-filter");
        return section;
    }

    /**
     * Each call appends its button array to segmentRows, so the call order in the constructor
     * fixes the row order that syncSelectedButtons relies on.
     */
    private HBox createSegmentedBar(String[] labels, IntConsumer action) {
        ToggleGroup group = new ToggleGroup();
        HBox bar = new HBox();
        bar.getStyleClass().add("segmented-bar");
        ToggleButton[] segments = new ToggleButton[labels.length];
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            ToggleButton segment = new ToggleButton(labels[index]);
            segment.getStyleClass().add("segment");
            segment.setToggleGroup(group);
            // Clicking the selected segment keeps it selected and still applies it.
            segment.setOnAction(event -> {
                // A plain ToggleGroup lets a second click clear the selection; forcing it back
                // keeps exactly one segment selected in each bar.
                segment.setSelected(true);
                action.accept(index);
            });
            segments[index] = segment;
            bar.getChildren().add(segment);
        }
        // The array's positions match the indices the action receives and the indices stored in
        // the model's index array.
        segmentRows.add(segments);
        return bar;
    }

    /** Applies an action, persists the result, and rebuilds the view. */
    private void runAndRefresh(Runnable action) {
        // The order matters: the model changes first, the saved settings then capture the new
        // state, and the view is rebuilt last from it.
        action.run();
        model.saveSettings();
        updateView();
    }

    private void syncSelectedButtons() {
        // One entry per bar in segmentRows order: tab, source, color, category, period. Each entry
        // is the position of the button to select in that row.
        int[] selected = model.toIndexArray();
        for (int row = 0; row < selected.length; row++) {
           segmentRows.get(row)[selected[row]].setSelected(true);
        }
    }

    private void updateView() {
        // A null coverage hides the whole card; see updateCoverage.
        updateCoverage(StatisticsData.coverageOf(model.getStatistics()));
        String top = StatisticsData.topNoteText(model.getStatistics());
        topNote.setText(top);
        // The top note stays hidden while the model reports an empty awaiting state, even when it
        // has text.
        Widgets.setShown(topNote, !top.isEmpty() && !model.isAwaitingEmpty());
        String bottom = StatisticsData.bottomNoteText(model);
        bottomNote.setText(bottom);
        Widgets.setShown(bottomNote, !bottom.isEmpty());

        // Replaces all blocks at once, so old controls and their listeners are dropped on every
        // update.
        blocksBox.getChildren().setAll(buildBlocks(StatisticsData.sectionsFor(model.getStatistics(), model.getTab())));
    }

    /** Assembles the blocks, placing runs of consecutive half-width blocks side by side in one row. */
    private List<Node> buildBlocks(List<StatisticsData.SectionData> sections) {
        // Example with half flags H,H,F,H,F: the first two go into one row, then F alone, the lone
        // H as a full block, then the last F. A single half block never gets a row of its own.
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < sections.size();) {
            int end = i;
            // When sections.get(i) is not half-width, end stays at i and the else branch adds that
            // one block.
            while (end < sections.size() && sections.get(end).isHalfWidth()) {
                end++;
            }
            if (end - i >= 2) {
                HBox row = new HBox();
                row.getStyleClass().add("statistics-half-row");
                for (int j = i; j < end; j++) {
                    VBox block = buildBlock(sections.get(j));
                    // Equal shares even when the blocks would differ in natural width.
                    block.setPrefWidth(1);
                    HBox.setHgrow(block, Priority.ALWAYS);
                    row.getChildren().add(block);
                }
                nodes.add(row);
                // Jumps past the whole run, so each section is built exactly once.
                i = end;
            } else {
                nodes.add(buildBlock(sections.get(i++)));
            }
        }
        return nodes;
    }

    /**
     * Builds the coverage card once and returns the box holding the analyzed line and the
     * progress bar.
     */
    private VBox createCoverageBox() {
        // Uses statisticsButton, so the constructor must assign that button before calling this
        // method.
        coverageNumberLabel.getStyleClass().add("statistics-coverage-number");
        analyzedLabel.getStyleClass().add("statistics-coverage-analyzed");
        // Lets the bar stretch to the width of its box instead of keeping the ProgressBar's
        // preferred width.
        coverageProgressBar.setMaxWidth(Double.MAX_VALUE);

        // One line: the analyzed count, then the remainder.
        HBox analyzedLine = new HBox(analyzedLabel, remainderLabel);
        analyzedLine.getStyleClass().add("statistics-coverage-line");
        VBox progressBox = new VBox(analyzedLine, coverageProgressBar);
        progressBox.getStyleClass().add("statistics-coverage-box");
        HBox.setHgrow(progressBox, Priority.ALWAYS);

        // One line too: the number and its detail.
        HBox numberLine = new HBox(coverageNumberLabel, coverageDetailLabel);
        numberLine.getStyleClass().add("statistics-coverage-line");
        // Keeps the icon button from being squeezed when the card is narrow.
        statisticsButton.setMinWidth(Region.USE_PREF_SIZE);
        coverageCard.getChildren().setAll(numberLine, progressBox, statisticsButton);
        coverageCard.getStyleClass().addAll("panel-card", "statistics-coverage");
        Tooltip.install(coverageCard, new Tooltip(Messages.get("STATISTICS_COVERAGE_TOOLTIP")));
        // Returned so the constructor can keep it as coverageBox for the growth switch in
        // updateCoverage.
        return progressBox;
    }

    private void updateCoverage(StatisticsData.CoverageData coverage) {
        // The card is hidden, not removed, so it keeps its place in the filter row for when
        // coverage data returns.
        Widgets.setShown(coverageCard, coverage != null);
        if (coverage == null) {
            return;
        }
        coverageNumberLabel.setText(coverage.number());
        coverageDetailLabel.setText(coverage.detail());
        analyzedLabel.setText(coverage.analyzed());
        // The pseudo-class is set on each update in both directions, so a card that falls back to
        // incomplete loses the complete styling.
        analyzedLabel.pseudoClassStateChanged(COMPLETE_PSEUDO_CLASS, coverage.complete());
        remainderLabel.setText(coverage.remainder());
        coverageProgressBar.setProgress(coverage.progress());
        // Complete coverage hides the bar and the button and lets the card shrink to its
        // content; otherwise the progress box fills the card's reserved width.
        Widgets.setShown(coverageProgressBar, !coverage.complete());
        Widgets.setShown(statisticsButton, !coverage.complete());
        HBox.setHgrow(coverageBox, coverage.complete() ? Priority.NEVER : Priority.ALWAYS);
        // WIDE_PANE_WIDTH reserves a fixed width while incomplete; the computed size lets the card
        // fit just the number and text once complete.
        coverageCard.setPrefWidth(coverage.complete() ? Region.USE_COMPUTED_SIZE : WIDE_PANE_WIDTH);
    }

    /**
     * Converts one section description into JavaFX controls.
     */
    private VBox buildBlock(StatisticsData.SectionData section) {
        Label title = new Label(section.title());
        title.getStyleClass().add("panel-title");
        HBox header = new HBox(title);
        header.getStyleClass().add("panel-header");

        VBox block = new VBox(header);
        block.getStyleClass().add("panel-card");
        // An empty note adds no label, so blocks without a note show no blank line.
        if (!section.note().isEmpty()) {
            block.getChildren().add(createNote(section.note()));
        }
        for (StatisticsData.BlockData data : section.blocks()) {
            // Pattern switch without a default: every BlockData kind must have a case here, and
            // each case returns a node added in the block's order.
            block.getChildren().add(switch (data) {
                case StatisticsData.TilesData tiles -> createTiles(tiles);
                case StatisticsData.TableData table -> createTable(table);
                case StatisticsData.GamesTableData table -> createGamesTable(table);
                // Percent blocks reuse the win/draw/loss bar at the wide chart width.
                case StatisticsData.PercentData percent -> createBar(percent.bar(), WIDE_CHART_WIDTH);
                case StatisticsData.LegendData legend -> createLegend(legend);
                case StatisticsData.ChartData chart -> createChart(chart);
                case StatisticsData.TextBlockData text -> createNote(text.text());
            });
        }
        return block;
    }

    private static Label createNote(String text) {
        Label note = new Label(text);
        note.getStyleClass().add("panel-note");
        note.setWrapText(true);
        return note;
    }

    private static Node createLegend(StatisticsData.LegendData legend) {
        // Labels map by position to won, drawn and lost marker styles; with three styles, a legend
        // takes at most three labels.
        String[] markerStyles = {"statistics-won", "statistics-drawn", "statistics-lost"};
        FlowPane row = new FlowPane();
        row.getStyleClass().add("statistics-legend");
        for (int i = 0; i < legend.labels().size(); i++) {
            Region marker = new Region();
            marker.getStyleClass().addAll("statistics-legend-dot", markerStyles[i]);
            HBox item = new HBox(marker, createNote(legend.labels().get(i)));
            item.getStyleClass().add("statistics-legend-item");
            row.getChildren().add(item);
        }
        return row;
    }

    private static Node createTiles(StatisticsData.TilesData spec) {
        FlowPane tiles = new FlowPane();
        tiles.getStyleClass().add("statistics-tiles");
        for (StatisticsData.TileData tileData : spec.tiles()) {
            VBox tile = new VBox(
                    createNote(tileData.label()),
                    new Label(tileData.value()),
                    createNote(tileData.caption()));
            tile.getStyleClass().add("statistics-tile");
            ((Label) tile.getChildren().get(1)).getStyleClass().add("statistics-value");
            tiles.getChildren().add(tile);
        }
        return tiles;
    }

    /**
     * Row 0 holds the headers and data rows start at grid row 1; each row must have one cell per
     * header, because cells are read by header index.
     */
    private Node createTable(StatisticsData.TableData spec) {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("statistics-table");
        for (int column = 0; column < spec.headers().size(); column++) {
            Label header = createNote(spec.headers().get(column));
            // Headers stay on one line, and their minimum width matches their text so columns
            // never cut them off.
            header.setWrapText(false);
            header.setMinWidth(Region.USE_PREF_SIZE);
            ColumnConstraints constraints = new ColumnConstraints();
            // The first column starts left and text columns after it align right; columns
            // whose cells are not plain text align left.
            constraints.setHalignment(column == 0 ? HPos.LEFT : HPos.RIGHT);
            // Alignment is decided from the first row's cell in that column, so every row should
            // use the same cell kind per column.
            if (!spec.rows().isEmpty() && !(spec.rows().getFirst().get(column) instanceof StatisticsData.TextCellData)) {
                constraints.setHalignment(HPos.LEFT);
            }
            // Bar columns take all spare width, so the bars stretch while text columns stay at
            // their content width.
            if (!spec.rows().isEmpty() && spec.rows().getFirst().get(column) instanceof StatisticsData.BarData) {
                constraints.setHgrow(Priority.ALWAYS);
            }
            grid.getColumnConstraints().add(constraints);
            grid.add(header, column, 0);
        }
        for (int row = 0; row < spec.rows().size(); row++) {
            for (int column = 0; column < spec.headers().size(); column++) {
                grid.add(createCell(spec.rows().get(row).get(column)), column, row + 1);
            }
        }
        return grid;
    }

    /**
     * Renders one row per game with the own-games table's columns, plus the maximum and
     * lost-at values of the section. The table is sized to fit all its rows and columns.
     */
    private Node createGamesTable(StatisticsData.GamesTableData data) {
        TableView<GameRecord2> table = new TableView<>();
        table.getStyleClass().add("statistics-games");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // The items list has the same order as data.games(), which the maximum and lost-at value
        // lists rely on.
        table.getItems().addAll(data.games());
        table.getColumns().add(createGameColumn(GameQueries.GameColumn.DATE, 92, true));
        table.getColumns().add(createGameColumn(GameQueries.GameColumn.COLOR, 70, true));
        table.getColumns().add(createGameColumn(GameQueries.GameColumn.OPPONENT, 200, false));
        table.getColumns().add(createGameColumn(GameQueries.GameColumn.RESULT, 96, false));

        TableColumn<GameRecord2, String> maximum = new TableColumn<>(Messages.get("STATISTICS_MAXIMUM"));
        // The row's value is found by indexOf on the table items, so the i-th entry of
        // maximumValues belongs to the i-th game.
        maximum.setCellValueFactory(features -> new ReadOnlyStringWrapper(
                data.maximumValues().get(features.getTableView().getItems().indexOf(features.getValue()))));
        maximum.getStyleClass().add("column-center");
        maximum.setPrefWidth(90);
        maximum.setMinWidth(90);
        maximum.setMaxWidth(90);
        table.getColumns().add(Widgets.sizeColumnToLabel(maximum));

        TableColumn<GameRecord2, String> lostAt = new TableColumn<>(Messages.get("STATISTICS_LOST_AT"));
        lostAt.setCellValueFactory(features -> new ReadOnlyStringWrapper(
                data.lostAtValues().get(features.getTableView().getItems().indexOf(features.getValue()))));
        lostAt.setCellFactory(column -> new OpenLinkCell());
        lostAt.setPrefWidth(LOST_AT_COLUMN_WIDTH);
        lostAt.setMinWidth(LOST_AT_COLUMN_WIDTH);
        lostAt.setMaxWidth(LOST_AT_COLUMN_WIDTH);
        table.getColumns().add(Widgets.sizeColumnToLabel(lostAt));

        // Starts at 4 pixels beyond the column widths, and the max width adds 2 more, so the table
        // never grows wider than its columns need.
        double width = 4;
        for (TableColumn<?, ?> column : table.getColumns()) {
            column.setReorderable(false);
            column.setSortable(false);
            // Reads each column's preferred width after sizeColumnToText has set it, so the table
            // width follows the sized columns.
            width += column.getPrefWidth();
        }
        table.setMaxWidth(width + 2);
        table.setFixedCellSize(TABLE_ROW_HEIGHT);
        // One header row plus one per game, each TABLE_ROW_HEIGHT high, plus padding; for example
        // 3 games give 32 * 4 + 4 = 132 pixels, so the table never scrolls.
        double height = TABLE_ROW_HEIGHT * (data.games().size() + 1) + TABLE_PADDING;
        table.setMinHeight(height);
        table.setPrefHeight(height);
        table.setMaxHeight(height);
        // A double click or Enter opens the selected game.
        table.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // The selected-index check skips double clicks when no row is selected, for example on
            // the empty area or the header.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2
                    && table.getSelectionModel().getSelectedIndex() >= 0) {
                openGame(table.getItems(), table.getSelectionModel().getSelectedIndex());
            }
        });
        table.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER && table.getSelectionModel().getSelectedIndex() >= 0) {
                openGame(table.getItems(), table.getSelectionModel().getSelectedIndex());
            }
        });
        return table;
    }

    private TableColumn<GameRecord2, String> createGameColumn(
            GameQueries.GameColumn column, double width, boolean centered) {
        // The ordinal indexes both the header key array and the row array from toRow, so
        // GameColumn order must match the order of both.
        int index = column.ordinal();
        TableColumn<GameRecord2, String> tableColumn =
                new TableColumn<>(Messages.get("TABLE_OWN_GAMES_" + FilterOptions.columnHeaders[index]));
        tableColumn.setCellValueFactory(features ->
                new ReadOnlyStringWrapper(FilterOptions.toRow(features.getValue())[index]));
        if (centered) {
            tableColumn.getStyleClass().add("column-center");
        }
        if (column == GameQueries.GameColumn.RESULT) {
            // Result and color columns use custom cells; the other columns render their plain
            // string values.
            tableColumn.setCellFactory(tableColumn2 -> new OwnGamesCells.ResultCell());
        }
        if (column == GameQueries.GameColumn.COLOR) {
            tableColumn.setCellFactory(tableColumn2 -> new OwnGamesCells.ColorCell());
        }
        tableColumn.setPrefWidth(width);
        tableColumn.setMinWidth(width);
        // Centered columns and the result column are fixed width; the opponent column keeps no
        // maximum, so it can take extra width.
        if (centered || column == GameQueries.GameColumn.RESULT) {
            tableColumn.setMaxWidth(width);
        }
        return Widgets.sizeColumnToLabel(tableColumn);
    }

    private void openGame(List<GameRecord2> rows, int row) {
        // Passes the table's games with the clicked row index, so the row's own game opens.
        AnalysisMode.showGameStatistics(rows, row);
    }

    private Node createCell(StatisticsData.CellData cell) {
        return switch (cell) {
            case StatisticsData.TextCellData text -> {
                Label label = new Label(text.text());
                label.setMinWidth(Region.USE_PREF_SIZE);
                // The style class comes from the cell kind's enum name, lower-cased and prefixed
                // with "statistics-".
                label.getStyleClass().add("statistics-" + text.kind().name().toLowerCase());
                yield label;
            }
            case StatisticsData.BarData bar -> createBar(bar, WIDE_CHART_WIDTH);
            case StatisticsData.MeterData meter -> createMeter(meter.percent());
            case StatisticsData.NoteBlock note -> createNote(note.text());
        };
    }

    private static Node createBar(StatisticsData.BarData bar, double width) {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("statistics-bar");
        grid.setMaxWidth(width);
        grid.setMinWidth(BAR_MIN_WIDTH);
        grid.setPrefWidth(width);
        // Counts are read in won, drawn, lost order, matching the style array below.
        int[] counts = {bar.won(), bar.drawn(), bar.lost()};
        String[] styles = {"statistics-won", "statistics-drawn", "statistics-lost"};
        int column = 0;
        for (int i = 0; i < counts.length; i++) {
            // Zero or negative counts get no column, so column advances only for drawn segments,
            // and a bar with no games is empty.
            if (counts[i] <= 0) {
                continue;
            }
            Label label = new Label(StatisticsData.formatCount(counts[i]));
            label.getStyleClass().add(styles[i]);
            // A zero minimum lets a small segment shrink below its text width instead of widening
            // the bar.
            label.setMinWidth(0);
            label.setMaxWidth(Double.MAX_VALUE);
            label.setAlignment(Pos.CENTER);
            ColumnConstraints constraints = new ColumnConstraints();
            // The count itself is used as the column's percentage of the grid width; for example
            // won 50, drawn 20, lost 30 give columns at 50%, 20% and 30%.
            constraints.setPercentWidth(counts[i]);
            grid.getColumnConstraints().add(constraints);
            grid.add(label, column++, 0);
        }
        // An empty bar gets no tooltip.
        if (column > 0) {
            // The tooltip summarizes the whole bar.
            Tooltip.install(grid, new Tooltip(StatisticsData.barTooltip(bar)));
        }
        return grid;
    }

    /**
     * Builds a balance bar centered at zero: negative values fill the left half, positive
     * values the right half. The fill is capped at a balance of 50.
     */
    private static Node createBalanceBar(int span) {
        double half = BALANCE_WIDTH / 2;
        double filled = span == 0
                ? 0
                : Math.max(MIN_BALANCE_WIDTH, half * Math.min(BALANCE_LIMIT, Math.abs(span)) / BALANCE_LIMIT);
        Region fill = new Region();
        fill.getStyleClass().addAll("statistics-balance-fill", span < 0 ? "statistics-lost" : "statistics-won");
        fill.setMinSize(filled, 10);
        fill.setPrefSize(filled, 10);
        fill.setMaxSize(filled, 10);

        StackPane left = new StackPane(span < 0 ? fill : new Region());
        left.setAlignment(Pos.CENTER_RIGHT);
        StackPane right = new StackPane(span > 0 ? fill : new Region());
        right.setAlignment(Pos.CENTER_LEFT);
        right.getStyleClass().add("statistics-balance-center");

        for (StackPane side : new StackPane[] {left, right}) {
            side.setMinWidth(half);
            side.setPrefWidth(half);
            side.setMaxWidth(half);
        }
        HBox balance = new HBox(left, right);
        balance.getStyleClass().add("statistics-balance");
        balance.setMaxWidth(BALANCE_WIDTH);
        return balance;
    }

    /** A fill meter for a percentage. */
    private static Node createMeter(double percent) {
        Region fill = new Region();
        fill.getStyleClass().add("statistics-meter-fill");
        // The fill's maximum width scales with the percentage; for example 25 gives 200 * 25 / 100
        // = 50 pixels, aligned from the left edge.
        fill.setMaxWidth(METER_WIDTH * percent / 100);
        StackPane meter = new StackPane(fill);
        meter.getStyleClass().add("statistics-meter");
        meter.setAlignment(Pos.CENTER_LEFT);
        meter.setMinWidth(METER_WIDTH);
        meter.setMaxWidth(METER_WIDTH);
        return meter;
    }

    /** Renders a simple vertical bar chart. */
    private static Node createChart(StatisticsData.ChartData chart) {
        // The tallest value sets the scale, and at least 1 avoids dividing by zero when all values
        // are zero or there are no columns.
        int max = Math.max(1, chart.columns().stream().mapToInt(StatisticsData.ChartColumnData::value).max().orElse(1));
        HBox chartBox = new HBox();
        chartBox.getStyleClass().add("statistics-chart");

        for (StatisticsData.ChartColumnData column : chart.columns()) {
            Region bar = new Region();
            bar.getStyleClass().add("statistics-column");
            // Heights are relative to the largest value; for example max 20 and value 5 give 110 *
            // 5 / 20 = 27.5 pixels.
            double height = CHART_HEIGHT * column.value() / max;
            bar.setMinHeight(height);
            bar.setPrefHeight(height);
            bar.setMaxHeight(height);
            bar.setMaxWidth(48);
            VBox item = new VBox(
                    new Label(TextFormat.groupThousands(column.value())),
                    bar,
                    createNote(column.label()));
            // Bottom alignment lines the bars up on a common baseline, so shorter bars rise from
            // the same floor.
            item.setAlignment(Pos.BOTTOM_CENTER);
            item.setMinWidth(70);
            HBox.setHgrow(item, Priority.ALWAYS);
            chartBox.getChildren().add(item);
        }
        return chartBox;
    }

    /**
     * Shows a lost-at value as a link that opens the game of its row.
     */
    private final class OpenLinkCell extends TableCell<GameRecord2, String> {
        protected void updateLink(String text, boolean empty) {
            super.updateItem(text, empty);
            // The text is always cleared, so only the hyperlink graphic shows the value.
            setText(null);
            if (empty || text == null) {
                setGraphic(null);
            } else {
                Hyperlink link = new Hyperlink(text);
                link.setTooltip(new Tooltip(Messages.get("STATISTICS_OPEN_TOOLTIP")));
                // getIndex is read when the link is clicked, so a reused cell opens the row it
                // shows at that moment.
                link.setOnAction(action -> openGame(getTableView().getItems(), getIndex()));
                setGraphic(link);
            }
        }

        @Override
        protected void updateItem(String text, boolean empty) {
            updateLink(text, empty);
        }
    }
}
