/*
 * Shows a game-search page that switches between a criteria form and a results view. Building the
 * page wires every control. `search` turns the form into a query through `SearchUtils`, reports
 * field errors, and on success swaps the form for the results table. The table never holds game
 * data. Its items are the row indices 0..n-1, and each cell reads its text from the current
 * `searchResult`, so sorting replaces `searchResult` rather than reordering the items.
 * `reloadGames` rebuilds the source list under the `updating` flag, so that rebuilding does not
 * count as a user selection.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.SimplePosition;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Page for searching games: a criteria form and, once a search found games,
 * a results table with a preview of the selected game.
 */
final class SearchGamesPane extends VBox {

    /** Gap between the criteria form and the side panel, and between the material grid and the bishops choice. */
    private static final double MAIN_GAP = 24;

    /** Titles of the columns of the results table, in field order. */
    private static final String[] COLUMN_TITLES = {
            "WHITE", "WHITE_ELO", "BLACK", "BLACK_ELO", "RESULT", "DATE", "EVENT", "ECO", "MOVES"};

    /** Width of each column of the results table. */
    private static final double[] COLUMN_WIDTHS = {
            200, 64, 200, 64, 70, 96, 220, 56, 64};

    /** Side of the preview board on the results screen, in pixels. */
    private static final double PREVIEW_SIZE = 260;

    /** Games that can be searched, in the order of the source list. */
    private List<GameDatabase> games = List.of();

    /**
     * Game sources shown by display name, in the same order as `games`. Its selected index is what
     * `selectedGame`, `updateButtons` and `currentFilterKey` pass to `SearchUtils`.
     */
    private final ComboBox<String> sourceBox = new ComboBox<>();
    /**
     * True only while `reloadGames` refills `sourceBox`. The selection events this causes reach
     * `onGameSourceChanged`, which must then not drop the picked players.
     */
    private boolean updating;

    private final ComboBox<String> sideBox = new ComboBox<>();
    private final ComboBox<String> colorBox = new ComboBox<>();
    private final DatePicker dateFromPicker = DatePickers.create();
    private final DatePicker dateToPicker = DatePickers.create();
    /**
     * Board in the side panel that shows the search position; `updateBoardSize` keeps it square
     * and resizes it with the window.
     */
    private final BoardView boardPreview = new BoardView(false);
    private final TextField playerNameField = new TextField();
    private final ComboBox<String> playerColorBox = new ComboBox<>();
    private final TextField player2NameField = new TextField();
    private final ComboBox<String> eloModeBox = new ComboBox<>();
    private final TextField eloMinField = Widgets.digitField(4);
    private final TextField eloMaxField = Widgets.digitField(4);
    private final ComboBox<String> resultBox = new ComboBox<>();
    private final TextField ecoFromField = new TextField();
    private final TextField ecoToField = new TextField();
    private final TextField eventField = new TextField();
    private final TextField movesMinField = Widgets.digitField(3);
    private final TextField movesMaxField = Widgets.digitField(3);
    private final ComboBox<String> bishopsBox = new ComboBox<>();
    /**
     * The three material arrays have `SearchUtils.MATERIAL_KINDS` slots and are filled in
     * `buildMaterialForm`. Index i in each array is the same material column, which `fieldFor` and
     * `newQuery` rely on.
     */
    private final TextField[] materialWhiteFields = new TextField[SearchUtils.MATERIAL_KINDS];
    private final TextField[] materialBlackFields = new TextField[SearchUtils.MATERIAL_KINDS];
    private final TextField[] materialAdvantageFields = new TextField[SearchUtils.MATERIAL_KINDS];
    private final CheckBox swappedCheck = new CheckBox(Messages.get("BUTTON_SEARCH_GAMES_SWAPPED"));
    private final CheckBox materialAdvantageCheck = new CheckBox(Messages.get("SEARCH_GAMES_MATERIAL_ADVANTAGE"));
    private final TextField minPliesField = Widgets.digitField(2);
    private final Label sourceLabel = Widgets.formLabel("SEARCH_GAMES_SOURCE");
    private final Label colorLabel = Widgets.formLabel("SEARCH_GAMES_COLOR");

    /** Position the search looks for, set with the position editor. */
    private CompletePosition position = new CompletePosition();

    /**
     * Player picked from the suggestions of each player field, or {@code null}
     * when the field text was not picked from them.
     */
    private String playerFilter;
    /**
     * Same rule as `playerFilter`, for the second player field.
     */
    private String player2Filter;

    private final VBox searchPane = new VBox();
    private final VBox sidePane = new VBox();
    private final HBox mainSplit = new HBox();
    private final VBox resultsPane = new VBox();
    private final Label noteLabel = new Label();
    private final Label countLabel = new Label();
    /**
     * Each item is a row index into `searchResult`, not a game. The cell factories look the text
     * up at render time.
     */
    private final TableView<Integer> resultsTable = new TableView<>();
    /**
     * Results preview board, fixed at `PREVIEW_SIZE` on every side, unlike the resizable
     * `boardPreview`.
     */
    private final BoardView previewBoard = new BoardView(false);
    private final Label previewTitleLabel = new Label();
    private final Label previewNoteLabel = new Label();
    private final Button searchButton = Widgets.iconButton("M10 10m-7 0a7 7 0 1 0 14 0a7 7 0 1 0 -14 0 M21 21l-6 -6",
            "BUTTON_SEARCH_GAMES_SEARCH", this::search);
    private final Button openButton = Widgets.iconButton("M17 7l-10 10 M8 7l9 0l0 9",
            "BUTTON_SEARCH_GAMES_OPEN", this::openGame);

    /** Result rows; {@code null} while showing the criteria form. */
    private SearchUtils.SearchResult searchResult;

    /** Row last reported by the search result, to tell when it changed. */
    private int selectedRow = -1;

    SearchGamesPane() {
        buildSearchForm();
        buildResultsPanel();
        // Attached after both builders have run, so filling the controls during construction
        // cannot reach `onGameSourceChanged`.
        sourceBox.getSelectionModel().selectedIndexProperty().addListener((obs, oldValue, newValue) -> onGameSourceChanged());

        VBox.setVgrow(mainSplit, Priority.ALWAYS);
        VBox.setVgrow(resultsPane, Priority.ALWAYS);
        // A zero minimum height lets the page shrink below its content, so the form's scroll pane
        // scrolls instead of the page overflowing.
        setMinHeight(0);
        getChildren().setAll(mainSplit, resultsPane);
        getStyleClass().add("own-games-page");
        // Starts on the criteria form with the results view hidden. Through `updateButtons`, this
        // also sets the side and color visibility and draws the initial board.
        clearResults();
    }

    /**
     * Reloads the searchable games. Shown results that no longer match them
     * are discarded; otherwise the row reported by the results is selected
     * when it changed, and the preview is updated.
     */
    void refreshResults() {
        // Reloads first, so that the validity check below compares the results against the current
        // game list.
        reloadGames();
        if (searchResult != null && !SearchUtils.resultsStillValid(searchResult, games)) {
            clearResults();
        }
        // Covers both "no search yet" and "results just discarded". Only the form's controls need
        // refreshing then.
        if (searchResult == null) {
            updateButtons();
            return;
        }

        // Jumps to the reported row only when it is a real row and differs from the last one seen.
        // Otherwise the current selection is re-applied, which scrolls it into view. For example,
        // with `selectedRow` at 3, a report of 3 keeps whatever the user selected, while a report
        // of 5 selects row 5.
        int row = SearchUtils.rowOf(searchResult);
        selectRow(row >= 0 && row != selectedRow
                ? row
                : resultsTable.getSelectionModel().getSelectedIndex());
        // Remembered even when it is -1, so the same report is not acted on twice.
        selectedRow = row;
        updatePreview();
    }

    /** Selects a row of the shown table, scrolling it into view; does nothing for negative rows. */
    private void selectRow(int index) {
        // A negative index means "no row". The table's selection is left as it is instead of being
        // cleared.
        if (index < 0) {
            return;
        }

        resultsTable.getSelectionModel().select(index);
        resultsTable.scrollTo(index);
    }

    /**
     * Selects the given game in the game source list after reloading the
     * games, and returns to the criteria form.
     *
     * @param game game to select
     */
    void selectGame(GameDatabase game) {
        reloadGames();
        // This `select` runs with `updating` false. If it changes the index, `onGameSourceChanged`
        // fires, drops the picked players and refreshes the form.
        sourceBox.getSelectionModel().select(SearchUtils.indexOfGame(games, game));
        clearResults();
    }

    /**
     * Reloads the searchable games and rebuilds the game source list, keeping
     * the previous selection. Selection changes are ignored while rebuilding.
     * The picked players are dropped when the selected game is another one.
     */
    private void reloadGames() {
        // Captured before the reload, so the same game can be looked up again in the new list.
        GameDatabase oldGame = selectedGame();
        updating = true;
        // The `finally` resets the flag even if loading throws. A stuck `true` would make every
        // later user selection keep stale player picks.
        try {
            games = SearchUtils.loadGames();
            sourceBox.getItems().setAll(games.stream().map(GameDatabase::displayName).toList());
            sourceBox.getSelectionModel().select(SearchUtils.indexOfGame(games, oldGame));
        } finally {
            updating = false;
        }

        // Games are compared by source path, not identity, because the reload builds new
        // `GameDatabase` objects. If the old game's path is still selected, the picked players
        // stay valid.
        if (oldGame != null && !oldGame.getSource().getPath().equals(selectedGame().getSource().getPath())) {
            playerFilter = null;
            player2Filter = null;
        }
    }

    /** Drops the picked players when the user selects another game source. */
    private void onGameSourceChanged() {
        // Skips the selection changes that `reloadGames` causes itself. That method handles the
        // picked players on its own.
        if (updating) {
            return;
        }

        // A picked player belongs to one source, so any user change of source makes both picks
        // meaningless.
        playerFilter = null;
        player2Filter = null;
        updateButtons();
    }

    private void buildSearchForm() {
        sideBox.getItems().setAll(SearchUtils.sideOptions());
        sideBox.getSelectionModel().select(0);

        colorBox.getItems().setAll(SearchUtils.colorOptions());
        colorBox.getSelectionModel().select(0);
        // The board's setting is derived from this choice through `currentFilterKey`, so the board
        // is redrawn whenever it changes.
        colorBox.valueProperty().addListener((obs, oldValue, newValue) -> refreshBoard());

        playerNameField.setPrefColumnCount(22);
        playerNameField.setTooltip(Controls.createTooltip("SEARCH_GAMES_PLAYER_TOOLTIP"));
        // A picked player stays in force only while the field text equals it exactly. Typing one
        // more character sends the query with a null filter and only the free text.
        playerNameField.textProperty().addListener((obs, oldValue, newValue) -> {
            if (playerFilter != null && !playerFilter.equals(newValue)) {
                playerFilter = null;  // the text left the suggested name behind
            }
        });
        // Picking a suggestion records the chosen name as `playerFilter`.
        SuggestionBinder.bind(playerNameField, this::suggestPlayers, name -> playerFilter = name);

        playerColorBox.getItems().setAll(Messages.get("SEARCH_GAMES_PLAYER_COLOR_ANY"),
                Messages.get("SEARCH_GAMES_PLAYER_COLOR_WHITE"), Messages.get("SEARCH_GAMES_PLAYER_COLOR_BLACK"));
        playerColorBox.getSelectionModel().select(0);
        // The player color also feeds `currentFilterKey`, so it redraws the board the same way the
        // color box does.
        playerColorBox.valueProperty().addListener((obs, oldValue, newValue) -> refreshBoard());
        playerColorBox.setTooltip(Controls.createTooltip("SEARCH_GAMES_PLAYER_COLOR_TOOLTIP"));

        player2NameField.setPrefColumnCount(22);
        player2NameField.setTooltip(Controls.createTooltip("SEARCH_GAMES_PLAYER2_TOOLTIP"));
        player2NameField.textProperty().addListener((obs, oldValue, newValue) -> {
            if (player2Filter != null && !player2Filter.equals(newValue)) {
                player2Filter = null;
            }
        });
        SuggestionBinder.bind(player2NameField, this::suggestPlayers, name -> player2Filter = name);

        eloModeBox.getItems().setAll(SearchUtils.eloModeOptions());
        eloModeBox.getSelectionModel().select(0);
        eloModeBox.setTooltip(Controls.createTooltip("SEARCH_GAMES_ELO_MODE_TOOLTIP"));

        HBox.setHgrow(playerNameField, Priority.ALWAYS);
        HBox playerBox = new HBox(playerNameField, playerColorBox);
        playerBox.getStyleClass().add("form-inline");

        Label dateToLabel = Widgets.formLabel("SEARCH_GAMES_DATE_TO");
        dateToLabel.getStyleClass().add("form-label-indent");
        HBox dateBox = new HBox(Widgets.formLabel("SEARCH_GAMES_DATE_FROM"), dateFromPicker, dateToLabel, dateToPicker);
        dateBox.getStyleClass().add("form-inline");

        resultBox.getItems().setAll(SearchUtils.resultOptions());
        resultBox.getSelectionModel().select(0);

        for (TextField field : new TextField[] {ecoFromField, ecoToField}) {
            // The three-character limit applies to both ECO bounds.
            field.setTextFormatter(Widgets.maxLengthFormatter(3));
            field.setPrefColumnCount(4);
        }
        eventField.setPrefColumnCount(22);

        GridPane form = new GridPane();
        form.getStyleClass().add("form");

        ColumnConstraints fieldColumn = new ColumnConstraints();
        ColumnConstraints stretchColumn = new ColumnConstraints();
        stretchColumn.setHgrow(Priority.ALWAYS);
        // Columns 0 and 2 hold labels at their natural width. Columns 1 and 3 take the extra
        // width, so the two label/field pairs in rows 2, 8 and 9 share it.
        form.getColumnConstraints().setAll(fieldColumn, stretchColumn, fieldColumn, stretchColumn);
        form.add(groupTitle("GROUP_SEARCH_GAMES_WHERE"), 0, 0, 4, 1);
        form.add(Widgets.formLabel("SEARCH_GAMES_SOURCE_LABEL"), 0, 1);
        form.add(sourceBox, 1, 1, 3, 1);
        colorLabel.getStyleClass().add("form-label-indent");
        // The source, side, color and color-label cells of row 2 are the ones `updateButtons`
        // hides or shows together.
        form.addRow(2, sourceLabel, sideBox, colorLabel, colorBox);
        form.add(groupTitle("GROUP_SEARCH_GAMES_DATA"), 0, 3, 4, 1);
        form.add(Widgets.formLabel("SEARCH_GAMES_DATE"), 0, 4);
        form.add(dateBox, 1, 4, 3, 1);
        form.add(Widgets.formLabel("SEARCH_GAMES_PLAYER"), 0, 5);
        form.add(playerBox, 1, 5, 3, 1);
        form.add(Widgets.formLabel("SEARCH_GAMES_PLAYER2"), 0, 6);
        form.add(player2NameField, 1, 6, 3, 1);
        form.add(Widgets.formLabel("SEARCH_GAMES_EVENT"), 0, 7);
        form.add(eventField, 1, 7, 3, 1);
        HBox eloBox = new HBox(rangeBox(eloMinField, eloMaxField), eloModeBox);
        eloBox.getStyleClass().add("form-inline");
        form.addRow(8, Widgets.formLabel("SEARCH_GAMES_ELO"), eloBox,
                formLabel("SEARCH_GAMES_RESULT"), resultBox);

        form.addRow(9, Widgets.formLabel("SEARCH_GAMES_ECO"), rangeBox(ecoFromField, ecoToField),
                formLabel("SEARCH_GAMES_MOVES"), rangeBox(movesMinField, movesMaxField));
        // Lets these combos fill their stretching grid cells instead of staying at their preferred
        // width.
        for (ComboBox<String> box : List.of(sourceBox, sideBox, colorBox, resultBox)) {
            box.setMaxWidth(Double.MAX_VALUE);
        }

        VBox searchForm = new VBox(form, buildMaterialForm());
        searchForm.setSpacing(12);
        // Runs after the whole form is built, because it only reaches labels already in the tree.
        fixLabelWidths(searchForm);

        ScrollPane formScroll = new ScrollPane(searchForm);
        formScroll.getStyleClass().add("form-scroll");
        formScroll.setFitToWidth(true);
        // Horizontal scrolling is off and the content is fitted to the width, so only vertical
        // scrolling happens.
        formScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        formScroll.setMinHeight(0);
        searchButton.getStyleClass().add("play-setup-play");
        searchButton.setMinHeight(Region.USE_PREF_SIZE);
        VBox.setMargin(searchButton, new Insets(12, 0, 0, 0));
        searchPane.getChildren().setAll(formScroll, searchButton);
        searchPane.setSpacing(12);
        searchPane.setMinHeight(0);
        HBox.setHgrow(searchPane, Priority.ALWAYS);

        // Starting size until the first layout pass triggers `updateBoardSize`.
        setBoardSize(200);
        Button setPositionButton = new Button(Messages.get("BUTTON_GAME_DIALOG_SET_POSITION"),
                Icons.createIcon("M2 5C2 3.34315 3.34315 2 5 2h14c1.6569 0 3 1.34315 3 3v14c0 1.6569 -1.3431 3 -3 3H5C3.34315 22 2 20.6569 2 19Zm2 14v-7h8v8H5C4.44772 20 4 19.5523 4 19Z M20 12H12V4h7c.5523 0 1 .44772 1 1z",
                        "panel-icon"));
        setPositionButton.getStyleClass().add("panel-small-button");
        setPositionButton.setMaxWidth(Double.MAX_VALUE);
        setPositionButton.setOnAction(event -> editPosition());

        Label positionLabel = groupTitle("GROUP_SEARCH_GAMES_POSITION");
        sidePane.getChildren().setAll(positionLabel, boardPreview, setPositionButton);
        sidePane.getStyleClass().add("form-side");
        mainSplit.getChildren().setAll(searchPane, sidePane);
        mainSplit.setSpacing(MAIN_GAP);
        mainSplit.setMinHeight(0);
        sidePane.setMinHeight(0);
        // The split's width and height both decide the board's room, so either change refits it.
        mainSplit.widthProperty().addListener((obs, oldValue, newValue) -> updateBoardSize());
        mainSplit.heightProperty().addListener((obs, oldValue, newValue) -> updateBoardSize());
        // Enter anywhere in the form runs the search, after the current event is handled
        mainSplit.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            // Consuming the key keeps it from reaching other handlers in the dispatch chain.
            // Running the search later lets the current key event finish first.
            if (event.getCode() == KeyCode.ENTER) {
                event.consume();
                Platform.runLater(this::search);
            }
        });
        // Draws the initial, default position once the color boxes have their first selection.
        refreshBoard();
    }

    /** Resizes the board preview to the square size fitting its share of the split. */
    private void updateBoardSize() {
        // The board is square, so its preferred width doubles as its height.
        double boardHeight = boardPreview.getPrefWidth();
        // Height of the side panel's other children, the title and the button. Subtracting it from
        // the split height leaves the room for the board.
        double otherHeight = sidePane.prefHeight(-1) - boardHeight;
        // Width left beside the form, and height left under and over the other side-panel
        // children, both cut to `int`. For example, a 900×600 split with a 560-wide form, a 24
        // gap, and 100 of other side content gives 316 and 500.
        setBoardSize(SearchUtils.fitBoardSize(
                (int) (mainSplit.getWidth() - searchPane.prefWidth(-1) - MAIN_GAP),
                (int) (mainSplit.getHeight() - otherHeight)));
    }

    /** Makes the board preview square with the given side, doing nothing when that is its size already. */
    private void setBoardSize(double size) {
        // The exact comparison skips all three setters when the fitted size has not changed.
        // Repeated resize events then leave the board's constraints untouched.
        if (boardPreview.getPrefWidth() != size) {
            boardPreview.setPrefSize(size, size);
            boardPreview.setMinSize(size, size);
            boardPreview.setMaxSize(size, size);
        }
    }

    /** Keeps every label in the tree from shrinking below its preferred width. */
    private static void fixLabelWidths(Parent parent) {
        for (Node child : parent.getChildrenUnmodifiable()) {
            // A label is handled and not descended into. Any other `Parent` is searched
            // recursively, so labels nested in grids and HBoxes are reached at any depth.
            if (child instanceof Label label) {
                label.setMinWidth(Region.USE_PREF_SIZE);
            } else if (child instanceof Parent subParent) {
                fixLabelWidths(subParent);
            }
        }
    }

    /** Group title shown above each subset of the criteria form. */
    private static Label groupTitle(String key) {
        Label label = new Label(Messages.get(key));
        label.getStyleClass().add("form-group-title");
        return label;
    }

    /**
     * Builds the material filtering form: column headers with their tooltips,
     * the amounts of each color, the advantage row, the bishops choice and the
     * options of the search.
     */
    private Node buildMaterialForm() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("form");

        String[] columnTitles = SearchUtils.materialTitles();
        String[] columnTooltips = SearchUtils.materialTooltips();

        // Header cells start at grid column 1. Column 0 holds the row labels below, so material
        // column i lives in grid column i + 1.
        for (int column = 0; column < columnTitles.length; column++) {
            Label title = new Label(columnTitles[column]);
            title.setTooltip(new Tooltip(columnTooltips[column]));
            title.setMaxWidth(Double.MAX_VALUE);
            title.getStyleClass().add("column-center");
            grid.add(title, column + 1, 0);
        }

        grid.add(Widgets.formLabel("SEARCH_GAMES_MATERIAL_WHITE"), 0, 1);
        grid.add(Widgets.formLabel("SEARCH_GAMES_MATERIAL_BLACK"), 0, 2);
        materialAdvantageCheck.setTooltip(Controls.createTooltip("SEARCH_GAMES_MATERIAL_ADVANTAGE_TOOLTIP"));
        materialAdvantageCheck.setMinWidth(Region.USE_PREF_SIZE);
        grid.add(materialAdvantageCheck, 0, 3);

        for (int column = 0; column < materialWhiteFields.length; column++) {
            materialWhiteFields[column] = materialField("SEARCH_GAMES_MATERIAL_TOOLTIP");
            materialBlackFields[column] = materialField("SEARCH_GAMES_MATERIAL_TOOLTIP");

            // Advantage fields are only editable while the checkbox is on
            materialAdvantageFields[column] = materialField("SEARCH_GAMES_MATERIAL_ADVANTAGE_TOOLTIP");
            // The binding follows the checkbox both ways, so the fields re-enable when it is
            // ticked again.
            materialAdvantageFields[column].disableProperty()
                    .bind(materialAdvantageCheck.selectedProperty().not());

            grid.add(materialWhiteFields[column], column + 1, 1);
            grid.add(materialBlackFields[column], column + 1, 2);
            grid.add(materialAdvantageFields[column], column + 1, 3);
        }

        bishopsBox.getItems().setAll(SearchUtils.bishopOptions());
        bishopsBox.getSelectionModel().select(0);
        bishopsBox.setMaxWidth(Double.MAX_VALUE);
        bishopsBox.setMinWidth(Region.USE_PREF_SIZE);
        bishopsBox.setTooltip(Controls.createTooltip("SEARCH_GAMES_BISHOPS_TOOLTIP"));
        // Adjusts both bishop fields to the chosen bishops option
        bishopsBox.valueProperty().addListener((obs, oldValue, newValue) -> {
            // The index, not the displayed text, is what `SearchUtils.materialFieldText` receives.
            // It rewrites both bishop amount fields from their current text.
            int choice = bishopsBox.getSelectionModel().getSelectedIndex();
            TextField whiteBishops = materialWhiteFields[SearchUtils.BISHOP_INDEX];
            TextField blackBishops = materialBlackFields[SearchUtils.BISHOP_INDEX];
            whiteBishops.setText(SearchUtils.materialFieldText(choice, whiteBishops.getText()));
            blackBishops.setText(SearchUtils.materialFieldText(choice, blackBishops.getText()));
        });

        // The local `VBox` shares the field's name, so `this.` is needed to place the combo
        // itself.
        VBox bishopsBox = new VBox(4, Widgets.formLabel("SEARCH_GAMES_BISHOPS"), this.bishopsBox);
        bishopsBox.setAlignment(Pos.TOP_LEFT);

        // Defaults, read only through `newQuery`: swapped on and a minimum of 4.
        swappedCheck.setSelected(true);
        swappedCheck.setTooltip(Controls.createTooltip("BUTTON_SEARCH_GAMES_SWAPPED_TOOLTIP"));
        minPliesField.setText(String.valueOf(4));
        minPliesField.setPrefColumnCount(3);
        minPliesField.setTooltip(Controls.createTooltip("SEARCH_GAMES_MIN_PLIES_TOOLTIP"));
        HBox minPliesBox = new HBox(Widgets.formLabel("SEARCH_GAMES_MIN_PLIES"), minPliesField,
                Widgets.formLabel("SEARCH_GAMES_MIN_PLIES_UNIT"));
        minPliesBox.getStyleClass().add("form-inline");
        // The grid is already placed in this row. The option rows added below still appear because
        // the same grid object is being filled.
        HBox materialRow = new HBox(MAIN_GAP, grid, bishopsBox);

        grid.add(Widgets.formLabel("SEARCH_GAMES_MATERIAL_OPTIONS"), 0, 4);
        // Both option rows span every material column, starting right after the label column.
        grid.add(swappedCheck, 1, 4, materialWhiteFields.length, 1);
        grid.add(minPliesBox, 1, 5, materialWhiteFields.length, 1);

        VBox materialForm = new VBox(8, groupTitle("GROUP_SEARCH_GAMES_MATERIAL"), materialRow);
        return materialForm;
    }

    /** Material amount field; left empty for any amount. */
    private TextField materialField(String tooltipKey) {
        // The amount fields take signed input, unlike the ELO, moves and plies fields.
        TextField field = Widgets.signedField(5);
        field.setPrefColumnCount(4);
        // "*" is only prompt text, so an untouched field still reads as empty.
        field.setPromptText("*");
        field.setTooltip(Controls.createTooltip(tooltipKey));
        return field;
    }

    private void buildResultsPanel() {
        noteLabel.setWrapText(true);
        noteLabel.getStyleClass().add("panel-note");

        countLabel.getStyleClass().add("search-results-count");
        countLabel.setMinWidth(Region.USE_PREF_SIZE);
        Button editButton = Widgets.iconButton("M9 11l-4 4l4 4m-4 -4h11a4 4 0 0 0 0 -8h-1",
                "BUTTON_SEARCH_GAMES_EDIT", this::clearResults);
        editButton.setMinWidth(Region.USE_PREF_SIZE);
        HBox.setHgrow(noteLabel, Priority.ALWAYS);
        HBox filtersBox = new HBox(12, editButton, countLabel, noteLabel);
        filtersBox.getStyleClass().add("own-games-filters");

        for (int column = 0; column < COLUMN_TITLES.length; column++) {
            // Copied into a fresh local on each pass, so each column's lambda reads its own index.
            int columnIndex = column;  // effectively final for the factory lambda
            TableColumn<Integer, String> tableColumn =
                    new TableColumn<>(Messages.get("TABLE_SEARCH_GAMES_RESULTS_" + COLUMN_TITLES[column]));
            // Each row item is the index of its result row
            tableColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(
                    searchResult != null && cell.getValue() < searchResult.size()
                            ? GameTexts.getGameRowFields(searchResult, cell.getValue())[columnIndex]
                            : ""));
            tableColumn.setPrefWidth(COLUMN_WIDTHS[column]);
            tableColumn.setReorderable(false);
            // Columns 0, 2 and 6 are the white player, black player and event columns in
            // `COLUMN_TITLES` order.
            if (column != 0 && column != 2 && column != 6) {  // keep player and event names flush left
                tableColumn.getStyleClass().add("column-center");
            }
            resultsTable.getColumns().add(Widgets.sizeColumnToLabel(tableColumn));
        }

        // Returning `true` reports the sort as done without reordering the items. The index list
        // stays 0..n-1, and `applySort` reorders `searchResult` instead.
        resultsTable.setSortPolicy(view -> {
            applySort();
            return true;
        });
        // Every selection change, including one to -1, updates the preview and the open button.
        resultsTable.getSelectionModel().selectedIndexProperty().addListener(
                (obs, oldValue, newValue) -> updatePreview());
        // Activating a row is handled through the open button, so it behaves like pressing Open.
        Widgets.bindRowActivation(resultsTable, openButton);
        HBox.setHgrow(resultsTable, Priority.ALWAYS);

        previewBoard.setPrefSize(PREVIEW_SIZE, PREVIEW_SIZE);
        previewBoard.setMinSize(PREVIEW_SIZE, PREVIEW_SIZE);
        previewBoard.setMaxSize(PREVIEW_SIZE, PREVIEW_SIZE);
        previewTitleLabel.setWrapText(true);
        previewNoteLabel.setWrapText(true);
        previewNoteLabel.getStyleClass().add("panel-note");
        VBox previewBox = new VBox(previewBoard, previewTitleLabel, previewNoteLabel, Widgets.fillWidth(openButton));
        previewBox.getStyleClass().add("own-games-preview");
        previewBox.setMinWidth(PREVIEW_SIZE);
        previewBox.setMaxWidth(PREVIEW_SIZE);

        HBox mainBox = new HBox(resultsTable, previewBox);
        mainBox.getStyleClass().add("own-games-main");
        VBox.setVgrow(mainBox, Priority.ALWAYS);

        resultsPane.getChildren().setAll(filtersBox, mainBox);
        resultsPane.setSpacing(8);
    }

    /** Number range as from, dash, to. */
    private static HBox rangeBox(TextField from, TextField to) {
        // Keeps at least four columns but never shrinks a field sized wider. A field set to 3
        // becomes 4; one set to 6 stays 6.
        from.setPrefColumnCount(Math.max(4, from.getPrefColumnCount()));
        to.setPrefColumnCount(Math.max(4, to.getPrefColumnCount()));
        HBox box = new HBox(from, Widgets.formLabel("SEARCH_GAMES_RANGE_DASH"), to);
        box.getStyleClass().add("form-inline");
        return box;
    }

    /** Form label indented from the field before it on the same row. */
    private static Label formLabel(String key) {
        Label label = Widgets.formLabel(key);
        label.getStyleClass().add("form-label-indent");
        return label;
    }

    /** Shows the side and color choices only for the sources they apply to, and refreshes the board. */
    private void updateButtons() {
        // True when the selected index holds no game, including when nothing is selected. The side
        // and color choices only appear in that case.
        boolean localGame = !SearchUtils.hasGameAt(games, sourceBox.getSelectionModel().getSelectedIndex());
        Widgets.setShown(sourceLabel, localGame);
        Widgets.setShown(sideBox, localGame);
        Widgets.setShown(colorLabel, localGame);
        Widgets.setShown(colorBox, localGame);
        // A source change alters `currentFilterKey`, so the board is redrawn here as well.
        refreshBoard();
    }

    /** Players of the selected game source matching the typed text. */
    private List<SuggestionBinder.Suggestion> suggestPlayers(String query) {
        List<SuggestionBinder.Suggestion> suggestions = new ArrayList<>();
        // Asks for suggestions from the source selected at query time. Each entry becomes the name
        // shown plus its detail text.
        for (NameNormalizer.PlayerEntry player : SearchUtils.suggestions(selectedGame(), query)) {
            suggestions.add(new SuggestionBinder.Suggestion(player.getName(), SearchUtils.suggestionDetail(player)));
        }
        return suggestions;
    }

    /** Edits the position of the search, starting from the current one. */
    private void editPosition() {
        // The editor starts from the stored position with the same board setting as the preview. A
        // `null` return leaves the position and the board unchanged.
        CompletePosition newPosition = ChessController.getInstance().positionAfter(position, currentFilterKey());
        if (newPosition != null) {
            position = newPosition;
            refreshBoard();
        }
    }

    /** Shows the position of the search on the board preview. */
    private void refreshBoard() {
        // The board gets a new `CompletePosition` built from the stored one, not the stored
        // instance itself. The filter key goes in the last slot.
        boardPreview.applyState(new BoardChange(new CompletePosition(position), null, null, null, null, null, null,
                currentFilterKey()));
    }

    /** Board setting derived from the selected source, color and player color. */
    private int currentFilterKey() {
        // Arguments are whether the selected index holds a game, the color index and the player
        // color index. All three come from the live controls.
        return SearchUtils.filterKey(
                SearchUtils.hasGameAt(games, sourceBox.getSelectionModel().getSelectedIndex()),
                colorBox.getSelectionModel().getSelectedIndex(),
                playerColorBox.getSelectionModel().getSelectedIndex());
    }

    /**
     * Reorders the search result after the column being sorted, then selects
     * the row the previous selection moved to. Runs as the table sort policy.
     */
    private void applySort() {
        // Clicking a header while the form is shown changes nothing.
        if (searchResult == null) {
            return;
        }

        // No sort column: restore the indicator of the current order
        if (resultsTable.getSortOrder().isEmpty()) {
            // Deferred so that the sort order is not changed while the table is still running this
            // policy.
            Platform.runLater(this::syncSortIndicator);
            return;
        }

        TableColumn<Integer, ?> sortedColumn = resultsTable.getSortOrder().get(0);
        int column = resultsTable.getColumns().indexOf(sortedColumn);
        // Only the first sort column counts. Secondary sort columns are ignored.
        boolean ascending = sortedColumn.getSortType() == TableColumn.SortType.ASCENDING;
        // Returns early when the table asks for the order the result already has. That is the case
        // when `syncSortIndicator` sets the sort order itself, so the call does not loop into a
        // second sort. Table column index and `GAME_COLUMNS` index must match.
        if (column < 0 || (GameTexts.GAME_COLUMNS[column] == searchResult.sortColumn()
                && ascending == searchResult.ascending())) {
            return;
        }

        SearchUtils.SearchResult sorted = SearchUtils.sortedResult(searchResult, GameTexts.GAME_COLUMNS[column], ascending);
        // Computed before `searchResult` is replaced, because the remap needs both the old and the
        // new order.
        int newSelection = SearchUtils.remapSelection(searchResult, sorted,
                resultsTable.getSelectionModel().getSelectedIndex());
        searchResult = sorted;
        // Recorded as already seen, so the next `refreshResults` does not treat the row's new
        // position as a fresh report.
        selectedRow = SearchUtils.rowOf(sorted);
        // The item list is still the same 0..n-1 integers, so without a refresh the cells would
        // keep their pre-sort text.
        resultsTable.refresh();
        selectRow(newSelection);
    }

    /** Shows the current order of the results in the table's sort indicator, or clears it. */
    private void syncSortIndicator() {
        if (searchResult == null) {
            return;
        }

        // Finds the table column for the result's sort field. No match means the order belongs to
        // no column, so the indicator is cleared.
        for (int column = 0; column < GameTexts.GAME_COLUMNS.length; column++) {
            if (GameTexts.GAME_COLUMNS[column] != searchResult.sortColumn()) {
                continue;
            }

            TableColumn<Integer, ?> tableColumn = resultsTable.getColumns().get(column);
            tableColumn.setSortType(searchResult.ascending()
                    ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING);
            // Setting the sort order makes the table call `applySort`, which returns at its
            // same-order check.
            resultsTable.getSortOrder().setAll(List.of(tableColumn));
            return;
        }

        resultsTable.getSortOrder().clear();
    }

    /** Opens the game of the selected result row. */
    private void openGame() {
        // With no row selected the index is -1. The open button is disabled then through
        // `updatePreview`.
        AnalysisMode.openCollectionGame(searchResult, resultsTable.getSelectionModel().getSelectedIndex());
    }

    /** Runs the search with the form criteria. */
    private void search() {
        SearchUtils.SearchOutcome outcome = SearchUtils.runSearch(selectedGame(), newQuery(),
                sideBox.getSelectionModel().getSelectedIndex(),
                colorBox.getSelectionModel().getSelectedIndex());
        // Field errors stop the search before the outcome is looked at, so no-results and results
        // are only handled for valid criteria.
        if (!showValidationErrors(outcome.fields())) {
            return;
        }

        if (outcome.noResults()) {
            // With no games found the form stays in place, so the criteria can be changed and run
            // again.
            DialogScenes.showAlert(Alert.AlertType.INFORMATION, "SEARCH_GAMES_NO_GAMES_FOUND", null,
                    getScene().getWindow(), getScene().getStylesheets());
            return;
        }

        // A null result without errors or a no-results flag does nothing, and the form stays
        // shown.
        if (outcome.result() != null) {
            showResults(outcome.result());
        }
    }

    /**
     * Reports the validation errors of the search on their fields.
     *
     * @return whether the search can proceed
     */
    private boolean showValidationErrors(List<FieldCondition<SearchUtils.SearchField>> conditions) {
        ErrorTracker validationErrors = new ErrorTracker();
        // Each condition is reported on the control it refers to, through `fieldFor`.
        for (FieldCondition<SearchUtils.SearchField> condition : conditions) {
            validationErrors.addError(fieldFor(condition), false, condition.messageKey(), condition.messageParams());
        }
        return validationErrors.showErrors(getScene().getWindow(), getScene().getStylesheets());
    }

    /** Control behind a field condition reference. */
    private Control fieldFor(FieldCondition<SearchUtils.SearchField> condition) {
        // The switch has a case for every constant and no default. The material cases use
        // `condition.index()` as the material column, which must be below `MATERIAL_KINDS`.
        return switch (condition.field()) {
            case DATE_FROM -> dateFromPicker;
            case DATE_TO -> dateToPicker;
            case ELO_MIN -> eloMinField;
            case ELO_MAX -> eloMaxField;
            case ECO_FROM -> ecoFromField;
            case ECO_TO -> ecoToField;
            case MOVES_MIN -> movesMinField;
            case MOVES_MAX -> movesMaxField;
            case MATERIAL_WHITE -> materialWhiteFields[condition.index()];
            case MATERIAL_BLACK -> materialBlackFields[condition.index()];
            case MATERIAL_ADVANTAGE -> materialAdvantageFields[condition.index()];
            case MIN_PLIES -> minPliesField;
        };
    }

    /** Discards the shown results and returns to the criteria form. */
    private void clearResults() {
        // Nulling the result first makes the cell factories, `applySort` and `syncSortIndicator`
        // treat the table as empty.
        searchResult = null;
        Widgets.setShown(resultsPane, false);
        Widgets.setShown(mainSplit, true);
        // Back on the form, the source may differ from the one searched, so visibility and the
        // board are recomputed.
        updateButtons();
    }

    private void showResults(SearchUtils.SearchResult result) {
        // Set before the table is filled, because the cell factories read it while rendering the
        // new items.
        searchResult = result;
        noteLabel.setText(GameTexts.getSearchSummary(result.getQuery(), result.getSource().displayName()));
        countLabel.setText(GameTexts.getSearchResultsCount(result));
        Widgets.setShown(mainSplit, false);
        Widgets.setShown(resultsPane, true);
        // One `Integer` item per result row, from 0 to `size - 1`. For a result of 3 games the
        // items are 0, 1 and 2.
        resultsTable.setItems(FXCollections.observableList(IntStream.range(0, result.size()).boxed().toList()));
        resultsTable.refresh();
        // Makes the header arrows reflect the order the result arrived in.
        syncSortIndicator();
        // Reset so that the next `refreshResults` acts on any row the result reports.
        selectedRow = -1;
        selectRow(result.size() > 0 ? 0 : -1);
        // Called directly because selecting row 0 fires no listener when row 0 was already
        // selected. An empty result would otherwise leave an old preview.
        updatePreview();
    }

    /** Updates the preview board and texts of the selected result row. */
    private void updatePreview() {
        int index = resultsTable.getSelectionModel().getSelectedIndex();
        // Opening needs a selected row. -1 disables the button.
        openButton.setDisable(index < 0);
        SearchUtils.PreviewEntry entry = SearchUtils.previewEntry(searchResult, index);
        // A `null` entry covers no selection or no result. It shows an empty `SimplePosition` at
        // move index 0, so no stale game stays on the board.
        if (entry != null) {
            previewBoard.applyState(new BoardChange(entry.getPosition(), null, null, null, null, null, null,
                    entry.getMoveIndex()));
        } else {
            previewBoard.applyState(new BoardChange(new SimplePosition(), null, null, null, null, null, null, 0));
        }

        // The same bounds check the cell factory uses. It guards the title and detail lookups
        // against a selection outside the current result.
        boolean validIndex = searchResult != null && index >= 0 && index < searchResult.size();
        previewTitleLabel.setText(validIndex ? GameTexts.getGameTitle(searchResult, index) : "");
        previewNoteLabel.setText(validIndex ? GameTexts.getGameDetails(searchResult, index) : "");
    }

    /** Search criteria with the current form values. */
    private SearchUtils.SearchQuery newQuery() {
        String[] materialWhiteText = new String[materialWhiteFields.length];
        String[] materialBlackText = new String[materialBlackFields.length];
        String[] materialAdvantageText = new String[materialAdvantageFields.length];
        // All three arrays have the same length, so one loop copies the white, black and advantage
        // text of each column together.
        for (int column = 0; column < materialWhiteText.length; column++) {
            materialWhiteText[column] = materialWhiteFields[column].getText();
            materialBlackText[column] = materialBlackFields[column].getText();
            materialAdvantageText[column] = materialAdvantageFields[column].getText();
        }
        // Advantage text is passed even when the checkbox is off. The checkbox state goes along as
        // its own argument. Arguments are positional, so their order must match
        // `SearchUtils.newQuery`.
        return SearchUtils.newQuery(
                playerNameField.getText(), playerFilter, playerColorBox.getSelectionModel().getSelectedIndex(),
                eloMinField.getText(), eloMaxField.getText(),
                DatePickers.getPgnDate(dateFromPicker), DatePickers.getPgnDate(dateToPicker),
                resultBox.getSelectionModel().getSelectedIndex(),
                ecoFromField.getText(), ecoToField.getText(),
                eventField.getText(), movesMinField.getText(), movesMaxField.getText(),
                position, materialWhiteText, materialBlackText, materialAdvantageText,
                materialAdvantageCheck.isSelected(), bishopsBox.getSelectionModel().getSelectedIndex(), swappedCheck.isSelected(), minPliesField.getText(),
                player2NameField.getText(), player2Filter, eloModeBox.getSelectionModel().getSelectedIndex());
    }

    /** Game currently selected on the source list. */
    private GameDatabase selectedGame() {
        // Returns whatever `SearchUtils.gameAt` gives for the selected index, which is -1 when
        // nothing is selected.
        return SearchUtils.gameAt(games, sourceBox.getSelectionModel().getSelectedIndex());
    }

}
