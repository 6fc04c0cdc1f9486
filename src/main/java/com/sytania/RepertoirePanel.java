/*
 * The side panel of the repertoire screen, right of the main board. It shows RepertoireTrainer:
 * the side, the side's opening positions, the current line with the state of each move, the moves
 * from the position at the cursor (saved ones and the book's candidates) with their notes, the
 * unsaved edits, and the side's settings (book, explorer filter, coverage) with the replies the
 * repertoire leaves unanswered. Every command goes to the active RepertoireMode, the settings and
 * the coverage go through SaveAndRefreshTask and CoverageTask on a PositionAnalysis of the side.
 */
package com.sytania;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Pannello della schermata del repertorio.
 */
final class RepertoirePanel extends VBox {

    /** Il calcolo della copertura può chiedere molte posizioni all'explorer: fuori dal thread FX. */
    private static final ExecutorService COVERAGE_EXECUTOR =
        ConcurrencyUtil.newSingleThreadExecutor(RepertoirePanel.class.getSimpleName());

    /**
     * The model the panel reads in update and listens to; commands never call it directly but go
     * through run to the active RepertoireMode, so the trainer's state changes only through the
     * mode.
     */
    private final RepertoireTrainer trainer;

    /**
     * Holds the two side buttons; update selects the one matching the trainer's side, or none when
     * there is no side yet.
     */
    private final ToggleGroup sides = new ToggleGroup();
    private final ToggleButton whiteButton = new ToggleButton(Messages.get("COLOR_WHITE"));
    private final ToggleButton blackButton = new ToggleButton(Messages.get("COLOR_BLACK"));
    private final Label sizeLabel = new Label();
    private final ComboBox<String> entryBox = new ComboBox<>();
    private final FlowPane lineBox = new FlowPane();
    private final ToggleButton opponentButton = new ToggleButton(Messages.get("REPERTOIRE_OPPONENT_MOVES"));
    private final Button startButton;
    private final Button backButton;
    private final Button forwardButton;
    private final Button endButton;
    private final Button previousButton;
    private final Button nextButton;
    /**
     * Rows are the tree's moves from the position at the cursor, replaced on every update.
     */
    private final TableView<RepertoireTree.LineStatus> moveTable = new TableView<>();
    private final Label pendingLabel = new Label(Messages.get("REPERTOIRE_PENDING"));
    private final Button saveButton;
    private final Button cancelButton;
    private final Button pendingButton;

    private final TitledPane settingsPane;
    private final ComboBox<String> bookBox = new ComboBox<>();
    private final CheckBox mastersBox = new CheckBox(Messages.get("REPERTOIRE_MASTERS"));
    /**
     * The range 1 to 50 and the start value 5 match RepertoireConfig.isValidCoverage and
     * RepertoireConfig.DEFAULT; a changed value goes to analysis.setDepth.
     */
    private final Spinner<Integer> coverageSpinner = new Spinner<>(1, 50, 5);
    private final Label coverageLabel = new Label();
    /**
     * Holds the result of the last coverage run; it is emptied when a new run starts or when the
     * shown side changes, since those replies belong to the previous side's settings.
     */
    private final ListView<AnalysisCache.Annotation> gapList = new ListView<>();

    /** Le impostazioni in modifica del lato mostrato. */
    private PositionAnalysis analysis;
    /** Set while the controls are refilled from the model, so that no command is sent. */
    private boolean updating;

    /**
     * Every control is built and wired before the trainer listener is added and update runs once,
     * so the first refill finds all the controls in place.
     */
    RepertoirePanel(RepertoireTrainer trainer) {
        this.trainer = trainer;
        getStyleClass().addAll("repertoire-panel", "comoda");

        Label title = new Label(Messages.get("MODE_REPERTOIRE"));
        title.getStyleClass().add("form-group-title");
        whiteButton.setToggleGroup(sides);
        blackButton.setToggleGroup(sides);
        whiteButton.setOnAction(event -> chooseSide(Side.WHITE));
        blackButton.setOnAction(event -> chooseSide(Side.BLACK));
        HBox header = new HBox(8, title, Widgets.spacer(), whiteButton, blackButton);
        header.getStyleClass().add("panel-header");
        sizeLabel.getStyleClass().add("form-hint");

        entryBox.setMaxWidth(Double.MAX_VALUE);
        entryBox.setOnAction(event -> {
            int index = entryBox.getSelectionModel().getSelectedIndex();
            // The updating check stops the selection made by showEntries from being sent back as a
            // command; index is -1 while the combo has no selection, and that sends nothing.
            if (!updating && index >= 0) {
                // The first item is "none": 0 leaves the opening position, n opens the n-th.
                run(mode -> mode.selectVariation(index));
            }
        });
        HBox entryRow = new HBox(8, Widgets.formLabel("REPERTOIRE_POSITION"), entryBox);
        HBox.setHgrow(entryBox, Priority.ALWAYS);

        lineBox.getStyleClass().add("repertoire-line");
        // goToMove takes a ply count: 0 is the opening position and goToMove(n) stands after the
        // first n moves of the line.
        startButton = Widgets.iconButton("M7 6v12 M18 6l-6 6l6 6", "BUTTON_REPERTOIRE_START",
            () -> run(mode -> mode.goToMove(0)));
        backButton = Widgets.iconButton("M15 6l-6 6l6 6", "BUTTON_REPERTOIRE_BACK", () -> run(RepertoireMode::goBack));
        forwardButton = Widgets.iconButton("M9 6l6 6l-6 6", "BUTTON_REPERTOIRE_FORWARD", () -> run(RepertoireMode::goForward));
        // The line length is read when the button is pressed, not when it is built, so End reaches
        // the end of whatever line is shown then.
        endButton = Widgets.iconButton("M17 6v12 M6 6l6 6l-6 6", "BUTTON_REPERTOIRE_END",
            () -> run(mode -> mode.goToMove(trainer.getTree().getMoves().size())));
        previousButton = Widgets.iconButton("M6 9l6 -6l6 6 M12 3v18", "BUTTON_REPERTOIRE_PREVIOUS_VARIATION",
            () -> run(RepertoireMode::goToPreviousVariation));
        nextButton = Widgets.iconButton("M6 15l6 6l6 -6 M12 3v18", "BUTTON_REPERTOIRE_NEXT_VARIATION",
            () -> run(RepertoireMode::goToNextVariation));
        for (Button button : List.of(startButton, backButton, forwardButton, endButton, previousButton, nextButton)) {
            // Icons only: the text is the tooltip.
            button.setTooltip(new javafx.scene.control.Tooltip(button.getText()));
            // The text is cleared only after the tooltip is built from it, so the label moves to
            // the tooltip rather than being lost.
            button.setText(null);
        }
        opponentButton.getStyleClass().add("panel-small-button");
        // The button's own toggled state is overwritten by the next update from
        // tree.isShowingOpponentMoves, so it always shows the model's state, even when the mode
        // ignores the command.
        opponentButton.setOnAction(event -> run(RepertoireMode::toggleOpponentMoves));
        HBox navigation = new HBox(4, startButton, backButton, forwardButton, endButton, previousButton, nextButton,
            Widgets.spacer(), opponentButton);

        moveTable.getColumns().add(Controls.createTableColumn("TABLE_REPERTOIRE_MOVE",
            move -> FenUtils.toFigurine(move.getMove()), false, 60.0));
        moveTable.getColumns().add(Controls.createTableColumn("TABLE_REPERTOIRE_STATUS",
            move -> Messages.get("REPERTOIRE_STATUS_" + move.getStatus().name()), false, 90.0));
        moveTable.getColumns().add(Controls.createTableColumn("TABLE_REPERTOIRE_SHARE",
            move -> OpeningStats.percentText(move.getShare(), 1), true, 60.0));
        moveTable.getColumns().add(Controls.createTableColumn("TABLE_REPERTOIRE_EVAL",
            move -> move.getEval() == null ? "" : FenUtils.formatScore(0, move.getEval().centipawns(), move.getEval().mate()),
            true, 50.0));
        moveTable.getColumns().add(Controls.createTableColumn("TABLE_REPERTOIRE_NOTE",
            move -> move.getNote() == null ? "" : move.getNote(), false, 120.0));
        moveTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        moveTable.setPlaceholder(new Label(Messages.get("REPERTOIRE_MOVES_EMPTY")));
        // The arrows, Home and End move along the line, so the table does not keep the focus.
        moveTable.setFocusTraversable(false);
        // Rows are reused by the table for different items, so each handler reads row.getItem()
        // when the event arrives instead of capturing an item here.
        moveTable.setRowFactory(table -> {
            TableRow<RepertoireTree.LineStatus> row = new TableRow<>();
            // A double click plays the move: a candidate joins the repertoire, a saved move is followed.
            row.setOnMouseClicked(event -> {
                // Only a primary double click on a filled row counts; clicks on the empty rows
                // under the last move have no item and do nothing.
                if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && row.getItem() != null) {
                    String move = row.getItem().getMove();
                    run(mode -> mode.selectMove(move));
                }
            });
            row.setOnContextMenuRequested(event -> {
                if (row.getItem() != null) {
                    String move = row.getItem().getMove();
                    // The ply is null because these moves start from the position at the cursor,
                    // so actionMenu needs no navigation before the action.
                    actionMenu(RepertoireMode.actionsForStatus(row.getItem()), move, null).show(row, event.getScreenX(), event.getScreenY());
                }
            });
            return row;
        });
        VBox.setVgrow(moveTable, Priority.ALWAYS);

        pendingLabel.getStyleClass().add("form-hint");
        // Save and Cancel are enabled by update only while the review has a pending edit; Pending
        // needs review.canGoToPending.
        saveButton = Widgets.iconButton(null, "BUTTON_REPERTOIRE_SAVE", () -> run(RepertoireMode::saveCurrent));
        cancelButton = Widgets.iconButton(null, "BUTTON_REPERTOIRE_CANCEL", () -> run(RepertoireMode::cancelEdit));
        pendingButton = Widgets.iconButton(null, "BUTTON_REPERTOIRE_PENDING", () -> run(RepertoireMode::goToPendingMove));
        Button clearButton = Widgets.iconButton(null, "BUTTON_REPERTOIRE_CLEAR", () -> run(RepertoireMode::clearLine));
        Button reloadButton = Widgets.iconButton(null, "BUTTON_REPERTOIRE_RELOAD", () -> run(RepertoireMode::refreshCurrent));
        FlowPane edits = new FlowPane(4, 4, saveButton, cancelButton, pendingButton, clearButton, reloadButton);

        // The settings start collapsed; showSettings expands them from the Repertoire menu.
        settingsPane = new TitledPane(Messages.get("REPERTOIRE_SETTINGS"), buildSettings());
        settingsPane.setExpanded(false);
        VBox.setVgrow(settingsPane, Priority.ALWAYS);

        getChildren().addAll(header, sizeLabel, entryRow, lineBox, navigation, moveTable, pendingLabel, edits, settingsPane);
        // The listener may be called from any thread, so onFxThread brings update onto the FX
        // thread before any control is touched.
        trainer.addListener(event -> onFxThread(this::update));
        update();
    }

    /** Apre le impostazioni del lato (Repertorio › Impostazioni). */
    void showSettings() {
        settingsPane.setExpanded(true);
        bookBox.requestFocus();
    }

    private VBox buildSettings() {
        bookBox.setMaxWidth(Double.MAX_VALUE);
        // The index maps into analysis.getMoveNames() because showSettingsValues fills the box in
        // that same order; the values are shown again because the masters box is visible only for
        // some books. Edits here change only analysis and are saved only by applySettings.
        bookBox.setOnAction(event -> {
            int index = bookBox.getSelectionModel().getSelectedIndex();
            if (!updating && analysis != null && index >= 0) {
                analysis.setNotation(analysis.getMoveNames()[index]);
                showSettingsValues();
            }
        });
        mastersBox.setOnAction(event -> {
            if (!updating && analysis != null) {
                analysis.setMasters(mastersBox.isSelected());
            }
        });
        // Guarded like the other settings controls, so the setValue done by showSettingsValues
        // does not write the same value back to analysis.
        coverageSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (!updating && analysis != null) {
                analysis.setDepth(newValue);
            }
        });
        GridPane form = new GridPane();
        form.getStyleClass().add("form");
        form.addRow(0, Widgets.formLabel("REPERTOIRE_BOOK"), bookBox);
        form.addRow(1, new Label(), mastersBox);
        form.addRow(2, Widgets.formLabel("REPERTOIRE_COVERAGE"), coverageSpinner);
        GridPane.setHgrow(bookBox, Priority.ALWAYS);
        Button applyButton = Widgets.iconButton(null, "BUTTON_REPERTOIRE_SETTINGS_APPLY", this::applySettings);
        Button coverageButton = Widgets.iconButton(null, "BUTTON_REPERTOIRE_COVERAGE", this::computeCoverage);
        coverageLabel.setWrapText(true);
        coverageLabel.getStyleClass().add("form-hint");
        gapList.setMinHeight(140.0);
        VBox.setVgrow(gapList, Priority.ALWAYS);
        gapList.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(AnalysisCache.Annotation gap, boolean empty) {
                super.updateItem(gap, empty);
                // A cell reads as the numbered line, the unanswered reply and its share, for
                // example 1. e4 e5 2. d4 2... followed by the reply.
                setText(empty || gap == null ? null : lineText(gap.line()) + " " + FenUtils.toFigurine(gap.move())
                    + " (" + OpeningStats.percentText(gap.share(), 1) + ")");
            }
        });
        // A click shows the line ending with the reply, which can then be answered or excluded.
        gapList.getSelectionModel().selectedItemProperty().addListener((observable, oldGap, gap) -> {
            // Nothing is dispatched when no RepertoireMode is found; the line is copied before the
            // reply is appended, so the gap's own list is left unchanged.
            if (gap != null && findMode() != null) {
                List<String> line = new ArrayList<>(gap.line());
                line.add(gap.move());
                EventDispatcher.getInstance().dispatch(NavigationTask.ofLine(line));
            }
        });
        return new VBox(6, form, new HBox(4, applyButton, coverageButton), coverageLabel, gapList);
    }

    private void chooseSide(Side side) {
        // A toggle that fires while the controls are being refilled sends no setRepertoire
        // command.
        if (!updating) {
            run(mode -> mode.setRepertoire(side));
        }
        // The toggle follows the model, also when the change is refused.
        update();
    }

    /** Rimette i controlli secondo il modello. */
    private void update() {
        // The flag is cleared in finally, so an exception during the refill cannot leave every
        // later control event ignored.
        updating = true;
        try {
            Side side = trainer.getRepertoire();
            sides.selectToggle(side == Side.WHITE ? whiteButton : side == Side.BLACK ? blackButton : null);
            RepertoireTree tree = trainer.getTree();
            RepertoireTrainer.ReviewContext review = trainer.getReview();
            boolean building = trainer.getMode() == RepertoireTrainer.Mode.BUILD;
            sizeLabel.setText(tree == null ? "" : Messages.getWithParams("REPERTOIRE_SIZE",
                Map.of("COUNT", String.valueOf(tree.getSize()))));
            showEntries(review);
            showLine(tree, building);
            // Start and Back share one condition, and so do Forward and End, since each pair moves
            // the cursor the same way.
            startButton.setDisable(tree == null || !tree.canGoBack());
            backButton.setDisable(tree == null || !tree.canGoBack());
            forwardButton.setDisable(tree == null || !tree.canGoForward());
            endButton.setDisable(tree == null || !tree.canGoForward());
            previousButton.setDisable(tree == null || tree.getPreviousMove() == null);
            nextButton.setDisable(tree == null || tree.getNextMove() == null);
            opponentButton.setSelected(tree != null && tree.isShowingOpponentMoves());
            moveTable.getItems().setAll(tree == null ? List.of() : tree.getNextMoves());
            boolean pending = review != null && review.hasPendingEdit();
            Widgets.setShown(pendingLabel, pending);
            saveButton.setDisable(!pending);
            cancelButton.setDisable(!pending);
            pendingButton.setDisable(review == null || !review.canGoToPending());
            // The settings copy is rebuilt only when the side changes, so settings edited but not
            // applied survive the refreshes the trainer's events trigger; its values are shown
            // while updating is still set.
            if (side != null && (analysis == null || analysis.getModel() != side)) {
                analysis = new PositionAnalysis(side);
                gapList.getItems().clear();
                coverageLabel.setText("");
                showSettingsValues();
            }
        } finally {
            updating = false;
        }
    }

    private void showEntries(RepertoireTrainer.ReviewContext review) {
        List<String> items = new ArrayList<>();
        items.add(Messages.get("REPERTOIRE_POSITION_NONE"));
        if (review != null) {
            for (RepertoireService.Item item : review.getEntries()) {
                items.add(item.isAvailable() ? item.getName()
                    : Messages.getWithParams("REPERTOIRE_POSITION_UNAVAILABLE", Map.of("NAME", item.getName())));
            }
        }
        // The items are replaced only when the text differs, so an ordinary refresh does not
        // rebuild the combo's list.
        if (!entryBox.getItems().equals(items)) {
            entryBox.getItems().setAll(items);
        }
        // Item 0 is the "none" entry, so the review's index is shifted by one: review index 2
        // selects item 3.
        entryBox.getSelectionModel().select(review == null ? 0 : review.getIndex() + 1);
    }

    private void showLine(RepertoireTree tree, boolean building) {
        lineBox.getChildren().clear();
        if (tree == null || tree.getMoves().isEmpty()) {
            Label empty = new Label(Messages.get("REPERTOIRE_LINE_EMPTY"));
            empty.getStyleClass().add("form-hint");
            lineBox.getChildren().add(empty);
            return;
        }
        for (RepertoireTree.MoveStatus move : tree.getMoves()) {
            int ply = move.getPly();
            // The move number goes only before White's moves: ply 0 gives "1. ", ply 1 none and
            // ply 2 gives "2. ".
            String number = ply % 2 == 0 ? (ply / 2 + 1) + ". " : "";
            Label label = new Label(number + FenUtils.toFigurine(move.getMove()));
            label.getStyleClass().addAll("repertoire-move",
                "repertoire-move-" + move.getStatus().name().toLowerCase(java.util.Locale.ROOT));
            // The cursor ply counts moves played, so the move at ply p is the last one played when
            // the cursor is at p + 1; with the cursor at 3 the move at ply 2 is highlighted.
            if (ply + 1 == tree.getPly()) {
                label.getStyleClass().add("repertoire-move-current");
            }
            label.setOnMouseClicked(event -> {
                if (event.getButton() == MouseButton.PRIMARY) {
                    // Clicking a move places the cursor just after it, showing the position that
                    // move produced.
                    run(mode -> mode.goToMove(ply + 1));
                }
            });
            // The actions are worked out once when the line is rebuilt, and an empty list means no
            // menu is shown.
            List<RepertoireMode.RepertoireAction> actions = RepertoireMode.actionsForLine(move, building);
            label.setOnContextMenuRequested(event -> {
                if (!actions.isEmpty()) {
                    actionMenu(actions, move.getMove(), ply).show(label, event.getScreenX(), event.getScreenY());
                }
            });
            lineBox.getChildren().add(label);
        }
    }

    /**
     * The commands on a move; a move of the line is first reached at the position where it is
     * played ({@code ply}), since the commands act on the moves of the position at the cursor.
     */
    private ContextMenu actionMenu(List<RepertoireMode.RepertoireAction> actions, String move, Integer ply) {
        ContextMenu menu = new ContextMenu();
        for (RepertoireMode.RepertoireAction action : actions) {
            MenuItem item = new MenuItem(Messages.get("REPERTOIRE_ACTION_" + action.name()));
            // Navigation and action run in one call on the same mode instance, so the cursor is at
            // the move's position before applyAction runs.
            item.setOnAction(event -> run(mode -> {
                if (ply != null) {
                    mode.goToMove(ply);
                }
                mode.applyAction(action, move);
            }));
            menu.getItems().add(item);
        }
        return menu;
    }

    private void showSettingsValues() {
        if (analysis == null) {
            return;
        }
        // The flag is saved and restored rather than cleared, since this runs both inside update,
        // where it is already set, and from the book box handler, where it is not.
        boolean wasUpdating = updating;
        updating = true;
        List<String> names = new ArrayList<>();
        for (String name : analysis.getMoveNames()) {
            // A name for which AnalysisCache.isCached holds appears under the translated explorer
            // label instead of its own name.
            names.add(AnalysisCache.isCached(name) ? Messages.get("REPERTOIRE_BOOK_EXPLORER") : name);
        }
        bookBox.getItems().setAll(names);
        // The selection is found among the raw names, not the labels shown, so a renamed explorer
        // entry still matches the current notation.
        bookBox.getSelectionModel().select(java.util.Arrays.asList(analysis.getMoveNames()).indexOf(analysis.getNotation()));
        mastersBox.setSelected(analysis.getOptions().isMasters());
        Widgets.setShown(mastersBox, analysis.hasNotation());
        coverageSpinner.getValueFactory().setValue(analysis.getDepth());
        updating = wasUpdating;
    }

    private void applySettings() {
        if (analysis == null) {
            return;
        }
        try {
            // Only the settings being edited are dispatched; on a RepertoireSaveException the
            // warning is shown and analysis keeps the edits, so Apply can be pressed again.
            EventDispatcher.getInstance().dispatch(new SaveAndRefreshTask(analysis.getModel(), analysis.getAnalysisSettings()));
        } catch (RepertoireSaveException e) {
            UiHandler.getInstance().showWarning("REPERTOIRE_SETTINGS_SAVE_FAILED");
        }
    }

    private void computeCoverage() {
        if (analysis == null) {
            return;
        }
        // The settings copy is captured so the result can be matched to it once the background
        // work is done.
        PositionAnalysis current = analysis;
        coverageLabel.setText(Messages.get("REPERTOIRE_COVERAGE_RUNNING"));
        gapList.getItems().clear();
        // getAnnotations runs on the single worker thread, so coverage runs queue one behind
        // another instead of overlapping, and the result comes back through Platform.runLater.
        COVERAGE_EXECUTOR.execute(() -> {
            List<AnalysisCache.Annotation> gaps = current.getAnnotations();
            Platform.runLater(() -> {
                // When the side changed during the run, analysis is a new object and the late
                // result is dropped rather than shown under the other side.
                if (current != analysis) {
                    return;
                }
                // A null result means the computation failed, an empty list means the repertoire
                // answers every reply, and anything else is listed as gaps.
                coverageLabel.setText(Messages.get(gaps == null ? "REPERTOIRE_COVERAGE_ERROR"
                    : gaps.isEmpty() ? "REPERTOIRE_COVERAGE_NONE" : "REPERTOIRE_COVERAGE_GAPS"));
                gapList.getItems().setAll(gaps == null ? List.of() : gaps);
            });
        });
    }

    /** La linea con i numeri delle mosse, dalla posizione iniziale. */
    private static String lineText(List<String> line) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < line.size(); i++) {
            if (i % 2 == 0) {
                text.append(i / 2 + 1).append(". ");
            }
            text.append(FenUtils.toFigurine(line.get(i))).append(' ');
        }
        // An odd length means the line ends on White's move, so the Black move number follows: e4,
        // e5, d4 gives "1. e4 e5 2. d4 2..." with each move in figurine form.
        return text.toString().trim() + (line.size() % 2 == 0 ? "" : " " + (line.size() / 2 + 1) + "...");
    }

    private static RepertoireMode findMode() {
        // The gap list calls this to check that a RepertoireMode service is present before it
        // dispatches navigation.
        return Widgets.findService(RepertoireMode.class);
    }

    private static void run(Consumer<RepertoireMode> action) {
        // Every panel command goes through here to the RepertoireMode service; the panel keeps no
        // reference to a mode itself.
        Widgets.withService(RepertoireMode.class, action);
    }

    private static void onFxThread(Runnable update) {
        // Runs at once when already on the FX thread, so a refresh caused by the panel's own
        // command is applied before the handler returns.
        if (Platform.isFxApplicationThread()) {
            update.run();
        } else {
            Platform.runLater(update);
        }
    }
}
