/*
 * The opening explorer of the analysis screen. It shows OpeningTreeState: a choice of the source
 * (the opening trees by name, or the Lichess explorer on master games or on all its games), the
 * opening of the current position, and a table of the moves played from it with their games, their
 * share of the games and the results. Choosing a source is sent to AppSettings (SetStringTask for a
 * tree, ApplyTask for the Lichess explorer); the table follows the state's changes.
 */
package com.sytania;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Pannello dell'albero delle aperture nell'analisi.
 */
public final class OpeningTreePanel extends VBox {

    private final OpeningTreeState state;
    private final ComboBox<String> sourceBox = new ComboBox<>();
    private final Label openingLabel = new Label();
    private final Label messageLabel = new Label();
    private final TableView<OpeningMove2> moveTable = new TableView<>();
    /** Set while the choices are refilled from the state, so that no task is sent. */
    private boolean updating;

    public OpeningTreePanel(OpeningTreeState state) {
        this.state = state;
        getStyleClass().add("opening-tree-panel");
        sourceBox.setMaxWidth(Double.MAX_VALUE);
        sourceBox.setOnAction(event -> chooseSource());
        openingLabel.setWrapText(true);
        messageLabel.setWrapText(true);

        moveTable.getColumns().add(Controls.createTableColumn("TABLE_OPENING_TREE_MOVE", OpeningMove2::getName, false, 70.0));
        moveTable.getColumns().add(Controls.createTableColumn("TABLE_OPENING_TREE_GAMES",
            move -> move.getGameCount() == null ? "" : TextFormat.groupThousands(move.getGameCount()), true, 80.0));
        TableColumn<OpeningMove2, String> shareColumn = Controls.createTableColumn("TABLE_OPENING_TREE_SHARE", move -> "", true, 80.0);
        shareColumn.setCellFactory(column -> new TableCell<>() {
            private final BookCellGraphics.PercentBar bar = new BookCellGraphics.PercentBar();

            {
                bar.configure(this);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                OpeningMove2 move = empty ? null : getTableRow().getItem();
                if (move == null) {
                    setGraphic(null);
                    return;
                }
                Double share = share(move);
                bar.update(share, OpeningStats.percentText(share, 1));
                setGraphic(bar);
            }
        });
        moveTable.getColumns().add(shareColumn);
        TableColumn<OpeningMove2, String> resultColumn = Controls.createTableColumn("TABLE_OPENING_TREE_RESULTS", move -> "", true, 160.0);
        resultColumn.setCellFactory(column -> new TableCell<>() {
            private final BookCellGraphics.ResultBar bar = new BookCellGraphics.ResultBar();

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                OpeningMove2 move = empty ? null : getTableRow().getItem();
                if (move == null) {
                    setGraphic(null);
                    return;
                }
                bar.setResult(move.getWhitePercent(), move.getDrawPercent());
                setGraphic(bar);
            }
        });
        moveTable.getColumns().add(resultColumn);
        moveTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        VBox.setVgrow(moveTable, Priority.ALWAYS);

        getChildren().addAll(sourceBox, openingLabel, messageLabel, moveTable);
        state.addPropertyListener(OpeningTreeState.TREE_NAME_PROPERTY, event -> onFxThread(this::showSources));
        state.addPropertyListener(OpeningTreeState.MAIN_PROPERTY_NAME, event -> onFxThread(this::showMoves));
        showSources();
        showMoves();
    }

    private static void onFxThread(Runnable update) {
        if (Platform.isFxApplicationThread()) {
            update.run();
        } else {
            Platform.runLater(update);
        }
    }

    /** The tree names, then the two Lichess sources; the chosen one selected. */
    private void showSources() {
        updating = true;
        List<String> items = new ArrayList<>(List.of(state.getTreeNames()));
        items.add(Messages.get("OPENING_TREE_PANEL_LICHESS_MASTERS"));
        items.add(Messages.get("OPENING_TREE_PANEL_LICHESS"));
        sourceBox.getItems().setAll(items);
        AnalysisOptions filter = state.getLichessFilter();
        if (filter != null) {
            sourceBox.getSelectionModel().select(items.size() - (filter.isMasters() ? 2 : 1));
        } else if (state.getTreeName() != null) {
            sourceBox.getSelectionModel().select(state.getTreeName());
        } else {
            sourceBox.getSelectionModel().clearSelection();
        }
        updating = false;
    }

    private void chooseSource() {
        int index = sourceBox.getSelectionModel().getSelectedIndex();
        if (updating || index < 0) {
            return;
        }
        int trees = state.getTreeNames().length;
        if (index < trees) {
            EventDispatcher.getInstance().dispatch(new SetStringTask(sourceBox.getItems().get(index)));
        } else {
            AnalysisOptions filter = state.getLichessFilter() != null ? state.getLichessFilter() : AnalysisOptions.DEFAULT;
            EventDispatcher.getInstance().dispatch(new ApplyTask(filter.withMasters(index == trees)));
        }
    }

    private void showMoves() {
        String name = state.getOpeningName();
        openingLabel.setText(name == null ? "" : name);
        String errorKey = state.getErrorKey();
        messageLabel.setText(errorKey != null ? Messages.get(errorKey)
            : state.getState() == OpeningTreeState.OpeningTreeMode.TREE_LOADING ? Messages.get("OPENING_TREE_PANEL_LOADING") : "");
        OpeningMove2[] moves = state.getOpeningMoves();
        moveTable.getItems().setAll(moves == null ? List.of() : List.of(moves));
    }

    /** The move's share of the games of the position, in percent. */
    private Double share(OpeningMove2 move) {
        long total = 0;
        for (OpeningMove2 other : moveTable.getItems()) {
            total += other.getGameCount() == null ? 0 : other.getGameCount();
        }
        return total == 0 || move.getGameCount() == null ? null : move.getGameCount() * 100.0 / total;
    }
}
