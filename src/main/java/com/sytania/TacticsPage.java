/*
 * The tactics page of the training screen: the themes with the puzzles of the pool and the score of
 * the attempts (ScoreCell), the rating over time (TacticsChart), the puzzles to redo. Train starts a
 * run of the selected theme (of every theme with none selected), Redo a run of the puzzles to redo.
 * refresh reloads the figures from the puzzle store.
 */
package com.sytania;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Pagina della tattica. */
final class TacticsPage extends VBox {

    /**
     * Each row is one theme's figures; the score column reads the whole entry rather than a single
     * field.
     */
    private final TableView<Stats.ScoreEntry> table = new TableView<>();
    private final TacticsChart chart = new TacticsChart();
    private final ListView<String> redoList = new ListView<>();
    private final Label summaryLabel = new Label();
    private final Button redoButton;

    /**
     * @param startTheme avvia i problemi di un tema (null per tutti)
     * @param redo avvia i problemi da rifare
     */
    TacticsPage(Consumer<Theme> startTheme, Consumer<List<String>> redo) {
        // Only the theme column keeps a free width (preferred 220); the puzzle and attempt counts
        // are fixed at 90 each.
        table.getColumns().add(Controls.createTableColumn("TABLE_TACTICS_THEME", entry -> entry.theme().getLabel(), false, 220));
        table.getColumns().add(Controls.fixColumnWidth(Controls.createTableColumn("TABLE_TACTICS_PUZZLES",
                entry -> String.valueOf(entry.puzzles()), true, 0), 90));
        table.getColumns().add(Controls.fixColumnWidth(Controls.createTableColumn("TABLE_TACTICS_ATTEMPTS",
                entry -> String.valueOf(entry.attempts()), true, 0), 90));
        TableColumn<Stats.ScoreEntry, Stats.ScoreEntry> scoreColumn = new TableColumn<>(Messages.get("TABLE_TACTICS_SCORE"));
        // The cell value is the row's entry itself, so ScoreCell can see the attempts and the
        // percentage together, including the NaN percentage of a theme never tried.
        scoreColumn.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue()));
        scoreColumn.setCellFactory(column -> new ScoreCell());
        scoreColumn.setPrefWidth(160);
        table.getColumns().add(scoreColumn);
        // Extra width is shared out over all columns instead of leaving a blank filler column.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        table.setPlaceholder(Widgets.emptyState("M12 3l8 4.5v9l-8 4.5l-8 -4.5v-9l8 -4.5 M12 12l8 -4.5 M12 12v9 M12 12l-8 -4.5",
                "TACTICS_ARCHIVE_EMPTY"));
        HBox.setHgrow(table, Priority.ALWAYS);

        Button trainButton = Widgets.iconButton("M7 4v16l13 -8z", "BUTTON_TACTICS_TRAIN", () -> {
            // With no row selected the consumer gets null, which the constructor's contract reads
            // as a run over every theme.
            Stats.ScoreEntry entry = table.getSelectionModel().getSelectedItem();
            startTheme.accept(entry == null ? null : entry.theme());
        });
        trainButton.getStyleClass().add("tonal-command");
        Widgets.bindRowActivation(table, trainButton);
        HBox additions = new HBox(trainButton, Widgets.spacer(), summaryLabel);
        additions.getStyleClass().add("page-additions");

        // The ids are copied when the button is pressed, so the run gets the list as it stood
        // then, unaffected by a later refresh.
        redoButton = Widgets.fillWidth(Widgets.iconButton("M19.95 11a8 8 0 1 0 -.5 4m.5 5v-5h-5", "BUTTON_TACTICS_REDO",
                () -> redo.accept(List.copyOf(redoList.getItems()))));
        redoList.setCellFactory(list -> new javafx.scene.control.ListCell<>() {
            @Override
            protected void updateItem(String id, boolean empty) {
                // The superclass call must come first so a reused cell resets its empty state
                // before the text is set.
                super.updateItem(id, empty);
                // The lookup runs only for non-empty cells; a puzzle the source cannot find shows
                // its bare id, otherwise the id is followed by its theme labels, e.g. "abc · X,
                // Y".
                Puzzle puzzle = empty ? null : EventDispatcher.getInstance().getContext().getBean(PuzzleSource.class).findPuzzle(id);
                setText(empty ? null : puzzle == null ? id : id + " · " + puzzle.getThemeTypes().stream()
                        .map(Theme::getLabel).collect(java.util.stream.Collectors.joining(", ")));
            }
        });
        chart.setMinHeight(180);
        chart.setPrefHeight(220);
        VBox.setVgrow(redoList, Priority.ALWAYS);
        VBox side = new VBox(Widgets.formLabel("TACTICS_RATING_CHART"), chart, Widgets.formLabel("TACTICS_REDO_LIST"),
                redoList, redoButton);
        side.getStyleClass().add("management-commands");
        side.setPrefWidth(360);
        HBox content = new HBox(table, side);
        content.getStyleClass().add("management-content");
        VBox.setVgrow(content, Priority.ALWAYS);
        getChildren().setAll(additions, content);
        getStyleClass().add("own-games-page");
    }

    /** Ricarica temi, rating e problemi da rifare. */
    void refresh() {
        // The beans are fetched on each refresh rather than kept in fields.
        BeanContext context = EventDispatcher.getInstance().getContext();
        PuzzleStatistics statistics = context.getBean(PuzzleStatistics.class);
        PuzzleHistory history = context.getBean(PuzzleHistory.class);
        PuzzleSource.Summary summary = context.getBean(PuzzleSource.class).getSummary();
        // When the catalog is unavailable the table is emptied, so the placeholder appears instead
        // of stale scores.
        table.getItems().setAll(context.getBean(PuzzleCatalog.class).isAvailable() ? statistics.getThemeScores() : List.of());
        // Il grafico arriva a oggi con il rating attuale.
        List<Stats.ChartEntry> ratings = new ArrayList<>(statistics.getRatingChart());
        LocalDateTime now = LocalDateTime.now();
        if (!ratings.isEmpty()) {
            // The appended point repeats the last value at the current time, so the line runs flat
            // to today; ratings 1500 then 1520 gain a third point now at 1520.
            ratings.add(new Stats.ChartEntry(now, ratings.getLast().value()));
        }
        // The time axis runs from the first rating to now; with no ratings the start is null and
        // the list is empty.
        chart.setData(ratings.isEmpty() ? null : ratings.getFirst().time(), now, ratings);
        redoList.getItems().setAll(history.getRetryIds());
        // Redo is disabled while there are no puzzles to retry, so an empty run can never start.
        redoButton.setDisable(redoList.getItems().isEmpty());
        // The rating, attempts and retry count come from the store's summary, not from the table
        // rows.
        summaryLabel.setText(Messages.getWithParams("TACTICS_SUMMARY", Map.of("RATING", String.valueOf(summary.rating()),
                "ATTEMPTS", String.valueOf(summary.attempts()), "RETRY", String.valueOf(summary.retryCount()))));
    }
}
