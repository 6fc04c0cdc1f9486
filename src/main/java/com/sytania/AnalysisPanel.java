/*
 * Builds the analysis side panel and sends every user command to the AnalysisMode service through
 * dispatchAction. The panel has header rows, a game selector, result navigation, a comment area, a
 * scrollable scoresheet with a command column, and six navigation arrows. Data flows one way:
 * setCurrentNode takes a GameNode snapshot and refreshes row visibility, disabled states, tooltips
 * and the move list from it, and no control changes the node directly. The updatingSelection flag
 * separates selections the panel makes itself from user picks, so only user picks reach goToGame.
 * Move labels are indexed by id in labelsByMove so popups and the context menu can open under the
 * selected move.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class AnalysisPanel extends VBox {

    /**
     * Number of navigation arrows, also used by getMovesHeight as the number of move rows the
     * scoresheet must always be able to show.
     */
    private static final int ARROW_BUTTON_COUNT = 6;
    /**
     * Pixels by which the review mark sticks out past the top-right corner of the review button;
     * layoutChildren applies it by hand because the mark is unmanaged.
     */
    private static final double REVIEW_MARK_OFFSET = 4;

    private final HBox fileHeader;
    private final Label fileNameLabel = new Label();
    private final HBox pgnChangesRow;
    private final Button saveButton;
    private final Button undoButton;
    private final HBox gameSelectorRow;
    private final HBox returnRow;
    private final HBox resultNavRow;
    private final Button prevResultButton;
    private final Label resultCountLabel = new Label();
    private final Button nextResultButton;
    private final ComboBox<String> gameComboBox = new ComboBox<>();
    private final CommentPane commentPane = new CommentPane();
    private final Button gameDataButton;
    private final Button nagsButton;
    private final Button commentButton;
    private final Button clearButton;
    private final Button reviewButton;
    private final StackPane reviewButtonPane;
    private final Tooltip reviewTooltip = new Tooltip();
    private final StackPane reviewMarkIcon = new StackPane(
            Icons.createIcon("M5 12l5 5l10 -10", "review-mark-icon")
    );
    private final VBox movesBlocks = new VBox();
    /**
     * Minimum height is tied to getMovesHeight plus the scroll pane's own insets, so the layout
     * can never squeeze the scoresheet below six move rows.
     */
    private final ScrollPane movesScroll = new ScrollPane(movesBlocks) {
        @Override
        protected double computeMinHeight(final double width) {
            return getMovesHeight() + snappedTopInset() + snappedBottomInset();
        }
    };
    /**
     * Hidden, unmanaged label styled like a main-line move; getMovesHeight reads its preferred
     * height to size a row, and its text only gives it a representative size.
     */
    private final Label initialMoveLabel = new Label("1.e4");
    private final Button[] arrowButtons = new Button[ARROW_BUTTON_COUNT];
    private final ContextMenu scoresheetMenu = new ContextMenu();
    /**
     * Comment popup whose callback forwards the entered comment to setComment; showCommentTip and
     * showScoresheetMenu both open it.
     */
    private final CommentPopup popupAnchor = new CommentPopup(name -> dispatchAction(mode -> mode.setComment(name)));
    /**
     * NAG popup: a chosen value goes to toggleNag and the clear callback runs clearNags.
     */
    private final NagPopup commentDialog = new NagPopup(
            nag -> dispatchAction(mode -> mode.toggleNag(nag)),
            () -> dispatchAction(AnalysisMode::clearNags)
    );

    /**
     * Snapshot last passed to setCurrentNode; null means nothing is loaded, and every
     * node-dependent control is then hidden or disabled.
     */
    private GameNode currentNode;
    /**
     * True while the panel itself changes the combo items or selection, so the selection listener
     * does not treat that change as a user pick.
     */
    private boolean updatingSelection;
    /**
     * Entries last rendered; rebuildMoveList returns early when the new list equals this one.
     */
    private List<GameNode.MoveEntry> lastMoves;
    /**
     * Maps both move ids and variant ids to the labels showing them; one id may map to several
     * labels, and one label may be listed under both of its ids.
     */
    private final Map<Integer, List<Label>> labelsByMove = new HashMap<>();
    /**
     * Move id of the entry flagged current in the last rebuild, or null; getCurrentMovePosition
     * uses it to place popups.
     */
    private Integer selectedMoveId;

    public AnalysisPanel() {
        getStyleClass().addAll("panel-card", "analyze-card");

        final Label fileTitle = new Label(Messages.get("ANALYZE_FILE_TITLE"));
        fileTitle.getStyleClass().add("panel-title");
        fileTitle.setMinWidth(Double.NEGATIVE_INFINITY);
        fileNameLabel.getStyleClass().add("game-file");
        fileNameLabel.setMinWidth(0);
        fileHeader = new HBox(fileTitle, fileNameLabel);
        fileHeader.getStyleClass().add("panel-header");

        final Label changesLabel = new Label(Messages.get("ANALYZE_PGN_CHANGES"));
        changesLabel.getStyleClass().add("pgn-changes-label");
        undoButton = Widgets.iconButton(
                "M9 11l-4 4l4 4m-4 -4h11a4 4 0 0 0 0 -8h-1",
                "BUTTON_ANALYZE_PGN_UNDO",
                () -> dispatchAction(AnalysisMode::reloadGame)
        );
        saveButton = Widgets.iconButton(
                "M3 3m0 2a2 2 0 0 1 2 -2h14a2 2 0 0 1 2 2v14a2 2 0 0 1 -2 2h-14a2 2 0 0 1 -2 -2z M9 12l2 2l4 -4",
                "BUTTON_ANALYZE_PGN_SAVE",
                () -> dispatchAction(AnalysisMode::saveGameIfNeeded)
        );
        pgnChangesRow = new HBox(changesLabel, Widgets.spacer(), undoButton, saveButton);
        pgnChangesRow.getStyleClass().add("pgn-changes");

        gameComboBox.getStyleClass().add("panel-combo");
        gameComboBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(gameComboBox, Priority.ALWAYS);
        // Index -1, meaning a cleared selection, is ignored. If goToGame refuses the switch, the
        // combo is set back to the current node's game index.
        gameComboBox.getSelectionModel().selectedIndexProperty().addListener((obs, oldIndex, newIndex) -> {
            if (!updatingSelection && newIndex.intValue() >= 0) {
                // Deferred with runLater so the game switch runs after the selection change has
                // finished propagating.
                Platform.runLater(() -> dispatchAction(mode -> {
                    if (!mode.goToGame(newIndex.intValue())) {
                        selectCurrentGameIndex();
                    }
                }));
            }
        });
        final Button manageGames = createCommandButton(
                "M9 6l11 0 M9 12l11 0 M9 18l11 0 M5 6l0 .01 M5 12l0 .01 M5 18l0 .01",
                "BUTTON_ANALYZE_PGN_MANAGE_GAMES_TOOLTIP",
                AnalysisMode::clearAllData
        );
        gameSelectorRow = new HBox(gameComboBox, manageGames);
        gameSelectorRow.getStyleClass().add("panel-header");

        returnRow = new HBox(
                Widgets.spacer(),
                Widgets.iconButton(
                        "M9 11l-4 4l4 4m-4 -4h11a4 4 0 0 0 0 -8h-1",
                        "BUTTON_ANALYZE_RETURN",
                        () -> dispatchAction(AnalysisMode::reopenPreviousGame)
                )
        );
        returnRow.getStyleClass().add("panel-header");

        prevResultButton = createCommandButton(
                "M15 6l-6 6l6 6", "BUTTON_ANALYZE_RESULT_PREV_TOOLTIP", AnalysisMode::goBackward);
        nextResultButton = createCommandButton(
                "M9 6l6 6l-6 6", "BUTTON_ANALYZE_RESULT_NEXT_TOOLTIP", AnalysisMode::goForward);
        final Button resultsReturn = Widgets.iconButton(
                "M9 11l-4 4l4 4m-4 -4h11a4 4 0 0 0 0 -8h-1",
                "BUTTON_ANALYZE_RETURN",
                () -> dispatchAction(AnalysisMode::selectGamesSource)
        );
        // Replaces the tooltip that Widgets.iconButton installed, so this button reads as a return
        // to the result list.
        resultsReturn.getTooltip().setText(Messages.get("BUTTON_ANALYZE_RESULT_LIST_TOOLTIP"));
        resultNavRow = new HBox(prevResultButton, resultCountLabel, nextResultButton, Widgets.spacer(), resultsReturn);
        resultNavRow.getStyleClass().add("panel-header");

        gameDataButton = createCommandButton(
                "M3 12a9 9 0 1 0 18 0a9 9 0 0 0 -18 0 M12 9h.01 M11 12h1v4h1",
                "BUTTON_ANALYZE_GAME_DATA_TOOLTIP", AnalysisMode::saveGame
        );
        nagsButton = createIconButton(
                "M7 5v9 M7 19v.01 M11 8a3 2.6 0 0 1 3 -3h1a3 2.6 0 0 1 3 3a2.6 2.6 0 0 1 -1.7 2.6a2.6 3.5 0 0 0 -1.7 3.4 M15.6 19v.01",
                "BUTTON_ANALYZE_NAGS_TOOLTIP"
        );
        // The popup opens only when the current node allows NAGs. It receives the node's current
        // values and whether only one value may be chosen.
        nagsButton.setOnAction(e -> {
            if (currentNode != null && currentNode.canShowNags()) {
                commentDialog.showBelow(nagsButton, currentNode.getNagValues(), currentNode.isNagSingleChoice());
            }
        });
        commentButton = createCommandButton(
                "M5 3m0 2a2 2 0 0 1 2 -2h10a2 2 0 0 1 2 2v14a2 2 0 0 1 -2 2h-10a2 2 0 0 1 -2 -2z M9 7l6 0 M9 11l6 0 M9 15l4 0",
                "BUTTON_ANALYZE_COMMENT_TOOLTIP",
                mode -> showCommentTip()
        );
        clearButton = createCommandButton(
                "M19 20h-10.5l-4.21 -4.3a1 1 0 0 1 0 -1.41l10 -10a1 1 0 0 1 1.41 0l5 5a1 1 0 0 1 0 1.41l-9.2 9.3 M18 13.3l-6.3 -6.3",
                "BUTTON_ANALYZE_CLEAR_TOOLTIP", AnalysisMode::clearBoard
        );
        reviewButton = createCommandButton(
                "M4 18v-12a2 2 0 0 1 2 -2h12a2 2 0 0 1 2 2v12a2 2 0 0 1 -2 2h-12a2 2 0 0 1 -2 -2z M7 14l3 -3l2 2l3 -3l2 2",
                "BUTTON_ANALYZE_REVIEW_TOOLTIP", AnalysisMode::reviewGames
        );
        // The button's own tooltip is dropped because reviewTooltip is installed on the wrapping
        // pane instead, and its text follows the node.
        reviewButton.setTooltip(null);
        reviewMarkIcon.getStyleClass().add("review-mark");
        reviewMarkIcon.setMouseTransparent(true);
        // Unmanaged so the StackPane neither centers nor sizes the mark; layoutChildren positions
        // it explicitly.
        reviewMarkIcon.setManaged(false);
        reviewButtonPane = new StackPane(reviewButton, reviewMarkIcon) {
            @Override
            protected void layoutChildren() {
                super.layoutChildren();
                final double w = reviewMarkIcon.prefWidth(-1);
                // Places a w-by-w square at the top-right corner, pushed outward by the offset.
                // With a pane width of 40 and w of 12, it lands at x 32, y -4.
                reviewMarkIcon.resizeRelocate(getWidth() - w + REVIEW_MARK_OFFSET, -REVIEW_MARK_OFFSET, w, w);
            }
        };
        Tooltip.install(reviewButtonPane, reviewTooltip);
        // Order here is the top-to-bottom order of the command column.
        final VBox commandsColumn = new VBox(gameDataButton, commentButton, nagsButton, reviewButtonPane, clearButton);
        commandsColumn.getStyleClass().add("scoresheet-commands");

        movesBlocks.getStyleClass().add("moves-blocks");
        movesScroll.getStyleClass().addAll("moves-scroll", "moves-framed");
        movesScroll.setFitToWidth(true);
        movesScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        HBox.setHgrow(movesScroll, Priority.ALWAYS);
        final HBox scoresheetRow = new HBox(movesScroll, commandsColumn);
        scoresheetRow.getStyleClass().add("scoresheet-row");
        VBox.setVgrow(scoresheetRow, Priority.ALWAYS);

        createScoresheetMenu();

        final String[] arrowPaths = new String[]{
                "M7 6v12 M18 6l-6 6l6 6",
                "M11 7l-5 5l5 5 M17 7l-5 5l5 5",
                "M15 6l-6 6l6 6",
                "M9 6l6 6l-6 6",
                "M7 7l5 5l-5 5 M13 7l5 5l-5 5",
                "M6 6l6 6l-6 6 M17 5v13"
        };
        final String[] arrowKeys = new String[]{
                "BACK_TO_ROOT", "BACK_TO_PREVIOUS_BRANCH", "BACK_TO_PARENT",
                "FORWARD_TO_CHILD", "FORWARD_TO_NEXT_BRANCH", "FORWARD_TO_MAIN_LEAF"
        };
        // The three arrays are parallel: index i gives arrow i its icon, its tooltip key suffix
        // and its action. Their order must also match getArrowStates, which setCurrentNode reads
        // by the same index.
        final List<Consumer<AnalysisMode>> arrowActions = List.of(
                AnalysisMode::goToStart, AnalysisMode::pageBack, AnalysisMode::goToPreviousMove,
                AnalysisMode::goToNextMove, AnalysisMode::pageForward, AnalysisMode::goToEnd
        );
        for (int i = 0; i < ARROW_BUTTON_COUNT; i++) {
            arrowButtons[i] = createCommandButton(
                    arrowPaths[i], "BUTTON_ARROW_COMMAND_" + arrowKeys[i] + "_TOOLTIP", arrowActions.get(i));
        }
        final GridPane arrowGrid = GameNode.buildArrowGrid(arrowButtons);
        final HBox arrowRow = new HBox(arrowGrid);
        arrowRow.getStyleClass().add("navigation-row");

        initialMoveLabel.getStyleClass().addAll("move", "move-main");
        // Unmanaged and invisible, so it takes no space in the panel yet can still report a
        // preferred height.
        initialMoveLabel.setManaged(false);
        initialMoveLabel.setVisible(false);

        getChildren().addAll(
                fileHeader, pgnChangesRow, returnRow, gameSelectorRow, resultNavRow,
                commentPane, scoresheetRow, arrowRow, initialMoveLabel
        );

        // Starts with no game names and a null node, so every row and button begins in its empty
        // state.
        setGameNames(List.of());
        setCurrentNode((GameNode) null);
    }

    // Minimum scoresheet height: six move rows with spacing and insets.
    private double getMovesHeight() {
        // Example: a cell of 24, spacing of 2 and insets of 4 and 4 give 6*24 + 5*2 + 8 = 162.
        final double cell = initialMoveLabel.prefHeight(-1);
        return ARROW_BUTTON_COUNT * cell + (ARROW_BUTTON_COUNT - 1) * movesBlocks.getSpacing()
                + movesBlocks.snappedTopInset() + movesBlocks.snappedBottomInset();
    }

    /**
     * Builds an icon-only button with a localized tooltip. Clicking it sends the action to
     * AnalysisMode.
     */
    private static Button createCommandButton(
            final String iconPath,
            final String tooltipKey,
            final Consumer<AnalysisMode> action
    ) {
        final Button button = new Button(null, Icons.createIcon(iconPath, "panel-icon"));
        button.getStyleClass().add("panel-icon-button");
        button.setTooltip(new Tooltip(Messages.get(tooltipKey)));
        button.setOnAction(e -> dispatchAction(action));
        return button;
    }

    /**
     * Same as createCommandButton but with no action, for buttons whose handler needs panel state
     * such as currentNode.
     */
    private static Button createIconButton(final String iconPath, final String tooltipKey) {
        final Button button = new Button(null, Icons.createIcon(iconPath, "panel-icon"));
        button.getStyleClass().add("panel-icon-button");
        button.setTooltip(new Tooltip(Messages.get(tooltipKey)));
        return button;
    }

    /**
     * Single route for every command: Widgets.withService is given the AnalysisMode class and the
     * action to apply.
     */
    private static void dispatchAction(final Consumer<AnalysisMode> action) {
        Widgets.withService(AnalysisMode.class, action);
    }

    private void createScoresheetMenu() {
        final MenuItem promote = createMenuItem("MENU_SCORESHEET_PROMOTE_VARIANT", AnalysisMode::promoteVariant);
        final MenuItem prev = createMenuItem("MENU_SCORESHEET_PREV_SIBLING_VARIANT", AnalysisMode::previousSiblingVariant);
        final MenuItem next = createMenuItem("MENU_SCORESHEET_NEXT_SIBLING_VARIANT", AnalysisMode::nextSiblingVariant);
        final MenuItem deleteVariant = createMenuItem("MENU_SCORESHEET_DELETE_VARIANT", AnalysisMode::deleteVariantBranch);
        final MenuItem deleteMove = createMenuItem("MENU_SCORESHEET_REMOVE_MOVE", AnalysisMode::deleteMove);
        final MenuItem deleteChildren = createMenuItem("MENU_SCORESHEET_REMOVE_CHILDREN", AnalysisMode::deleteChildren);
        final MenuItem repertoire = createMenuItem("MENU_SCORESHEET_SHOW_IN_REPERTOIRE", AnalysisMode::showRepertoireLine);
        // Opens the NAG popup under the selected move when its screen position is known, and
        // otherwise below nagsButton; it does nothing when the node disallows NAGs.
        final MenuItem nags = new MenuItem(Widgets.labelWithoutMnemonic("MENU_SCORESHEET_NAGS"));
        nags.setOnAction(e -> {
            final GameNode node = currentNode;
            final Point2D pos = getCurrentMovePosition();
            if (node != null && node.canShowNags() && pos != null) {
                commentDialog.show(movesBlocks, pos.getX(), pos.getY(), node.getNagValues(), node.isNagSingleChoice());
            } else if (node != null && node.canShowNags()) {
                commentDialog.showBelow(nagsButton, node.getNagValues(), node.isNagSingleChoice());
            }
        });
        final MenuItem comment = new MenuItem(Widgets.labelWithoutMnemonic("MENU_SCORESHEET_COMMENT"));
        // The comment item opens the comment popup through showScoresheetMenu, next to the
        // selected move when possible.
        comment.setOnAction(e -> showScoresheetMenu());

        scoresheetMenu.getItems().addAll(promote, prev, next, new SeparatorMenuItem(),
                deleteVariant, deleteMove, deleteChildren, new SeparatorMenuItem(), nags, comment, new SeparatorMenuItem(), repertoire);
        // Enabled states are recomputed from currentNode each time the menu opens, so the items
        // always match the latest snapshot.
        scoresheetMenu.setOnShowing(e -> {
            final GameNode node = currentNode;
            promote.setDisable(node == null || !node.canPromote());
            prev.setDisable(node == null || !node.canMovePrevSibling());
            next.setDisable(node == null || !node.canMoveNextSibling());
            deleteVariant.setDisable(node == null || !node.canDeleteVariant());
            deleteMove.setDisable(node == null || !node.canRemoveMove());
            deleteChildren.setDisable(node == null || !node.canRemoveChildren());
            nags.setDisable(node == null || !node.canShowNags());
            comment.setDisable(node == null || !node.canComment());
        });
    }

    private MenuItem createMenuItem(final String key, final Consumer<AnalysisMode> action) {
        final MenuItem item = new MenuItem(Widgets.labelWithoutMnemonic(key));
        item.setOnAction(e -> dispatchAction(action));
        return item;
    }

    /**
     * Opens the comment popup below the comment button with the node's comment title and body,
     * only when isPopupAllowed.
     */
    public void showCommentTip() {
        if (isPopupAllowed()) {
            popupAnchor.show(commentButton, currentNode.getCommentBody(), currentNode.getCommentTitle());
        }
    }

    /**
     * Prefers placing the popup under the selected move and falls back to showCommentTip when no
     * move position is available.
     */
    private void showScoresheetMenu() {
        final Point2D position = getCurrentMovePosition();
        if (position == null) {
            showCommentTip();
        } else if (isPopupAllowed()) {
            popupAnchor.show(movesBlocks, position.getX(), position.getY(),
                    currentNode.getCommentBody(), currentNode.getCommentTitle());
        }
    }

    /**
     * Computes the screen point for popups. x comes from the first label that has screen bounds,
     * and y is 6 px below the lowest such label. Labels with bounds (minX 100, maxY 200) and (minX
     * 150, maxY 220) give (100, 226). Returns null when no move is selected, the id has no labels,
     * or none is on screen.
     */
    private Point2D getCurrentMovePosition() {
        final List<Label> labels = selectedMoveId == null ? null : labelsByMove.get(selectedMoveId);
        if (labels == null) {
            return null;
        }
        Double minX = null;
        double bottomY = Double.NEGATIVE_INFINITY;
        for (final Label label : labels) {
            final Bounds bounds = label.localToScreen(label.getBoundsInLocal());
            if (bounds != null) {
                // Keeps the x of the first label with bounds; later labels only affect the bottom
                // edge.
                minX = minX == null ? bounds.getMinX() : minX;
                bottomY = Math.max(bottomY, bounds.getMaxY());
            }
        }
        return minX == null ? null : new Point2D(minX, bottomY + 6);
    }

    private boolean isPopupAllowed() {
        // Also refuses while the popup is already showing, so a repeated double-click or menu pick
        // does not reopen it on top of itself.
        return currentNode != null && currentNode.canComment() && !popupAnchor.isShowing();
    }

    /**
     * These queries check for a null node first, so they are safe to call before any game is
     * loaded.
     */
    public boolean canNavigate() {
        return currentNode != null && currentNode.canNavigate();
    }

    public boolean canUndoMove() {
        return currentNode != null && currentNode.canSave();
    }

    public boolean isReadOnly() {
        return currentNode == null || currentNode.isNewFile();
    }

    public boolean canDeleteMove() {
        return currentNode != null && currentNode.canUndo();
    }

    public boolean canPromoteVariant() {
        return currentNode != null && currentNode.canReview();
    }

    /**
     * The guard covers both setAll and select, since each can fire the selection listener. The
     * finally block clears the flag even if either call throws. Null names are treated as an empty
     * list, and the current game is reselected only when its index is within the new items.
     */
    public void setGameNames(final List<String> names) {
        updatingSelection = true;
        try {
            gameComboBox.getItems().setAll(names == null ? List.of() : names);
            if (currentNode != null && currentNode.getGameIndex() >= 0
                    && currentNode.getGameIndex() < gameComboBox.getItems().size()) {
                gameComboBox.getSelectionModel().select(currentNode.getGameIndex());
            }
            gameComboBox.setVisibleRowCount(12);
        } finally {
            updatingSelection = false;
        }
        updateGameTooltip();
    }

    private void updateGameTooltip() {
        final String selected = gameComboBox.getSelectionModel().getSelectedItem();
        // Shows the selected name as a tooltip and removes it when StringLib.isBlank reports the
        // selection blank.
        gameComboBox.setTooltip(StringLib.isBlank(selected) ? null : new Tooltip(selected));
    }

    /**
     * Every control is refreshed from the snapshot in one pass. With a null node, node-tied rows
     * hide, commands disable, and default tooltips return.
     */
    public void setCurrentNode(final GameNode node) {
        currentNode = node;
        final boolean hasNode = node != null;
        final String title = hasNode ? node.getTitle() : "";
        fileNameLabel.setText(title);
        // The file header shows only when the title is not blank.
        Widgets.setShown(fileHeader, !StringLib.isBlank(title));
        Widgets.setShown(pgnChangesRow, hasNode && node.hasPgnChanges());
        saveButton.setDisable(!hasNode || !node.canSave());
        saveButton.setText(Messages.get(hasNode && node.isNewFile()
                ? "BUTTON_ANALYZE_PGN_CREATE" : "BUTTON_ANALYZE_PGN_SAVE"));
        undoButton.setDisable(!hasNode || !node.canUndo());
        final boolean hasReturn = hasNode && node.hasReturnTarget();
        final boolean resultMode = hasNode && node.isResultMode();
        // The return row stays hidden in result mode because resultNavRow carries its own return
        // button.
        Widgets.setShown(returnRow, hasReturn && !resultMode);
        final boolean hasGameIndex = hasNode && node.getGameIndex() >= 0;
        // The selector needs a valid game index. When a return target exists, it also needs more
        // than one game to choose from. The item count comes from the last setGameNames call.
        Widgets.setShown(gameSelectorRow, hasGameIndex && (!hasReturn || gameComboBox.getItems().size() > 1));
        if (hasGameIndex) {
            selectCurrentGameIndex();
        }
        Widgets.setShown(resultNavRow, resultMode);
        if (resultMode) {
            resultCountLabel.setText(node.getResultText());
            prevResultButton.setDisable(!node.hasPreviousResult());
            nextResultButton.setDisable(!node.hasNextResult());
        }
        // A null comment is passed when the node has none.
        commentPane.setComment(hasNode && node.hasComment() ? node.getComment() : null);
        gameDataButton.setDisable(!hasNode || !node.canNavigate());
        gameDataButton.getTooltip().setText(hasNode
                ? node.getGameDataTooltip() : Messages.get("BUTTON_ANALYZE_GAME_DATA_TOOLTIP"));
        nagsButton.setDisable(!hasNode || !node.canShowNags());
        commentButton.setDisable(!hasNode || !node.canComment());
        clearButton.setDisable(!hasNode || !node.canClear());
        reviewButton.setDisable(!hasNode || !node.canReview());
        reviewMarkIcon.setVisible(hasNode && node.isReviewMarked());
        reviewTooltip.setText(hasNode ? node.getReviewTooltip() : Messages.get("BUTTON_ANALYZE_REVIEW_TOOLTIP"));
        for (int i = 0; i < arrowButtons.length; i++) {
            // getArrowStates is read by the same index as arrowButtons, so it must hold at least
            // six entries.
            arrowButtons[i].setDisable(!hasNode || !node.getArrowStates()[i]);
        }
        // The move list is rebuilt last; a null node clears it by passing an empty list.
        rebuildMoveList(hasNode ? node.getMoveEntries() : List.of());
    }

    /**
     * Selects the current node's game only when its index is in range and differs from the combo's
     * selection, under the updatingSelection guard so the listener does not call goToGame again.
     */
    private void selectCurrentGameIndex() {
        if (currentNode == null || currentNode.getGameIndex() < 0
                || currentNode.getGameIndex() >= gameComboBox.getItems().size()
                || gameComboBox.getSelectionModel().getSelectedIndex() == currentNode.getGameIndex()) {
            return;
        }
        updatingSelection = true;
        try {
            gameComboBox.getSelectionModel().select(currentNode.getGameIndex());
        } finally {
            updatingSelection = false;
        }
        updateGameTooltip();
    }

    private void rebuildMoveList(final List<GameNode.MoveEntry> entries) {
        // Relies on List.equals and MoveEntry equality: an equal list keeps the existing labels,
        // handlers and selection untouched.
        if (entries.equals(lastMoves)) {
            return;
        }
        lastMoves = entries;
        final GameNode.MoveLayout layout = new GameNode.MoveLayout();
        Label currentLabel = null;
        // Ids and selection are reset before rebuilding, so popups never anchor to labels from the
        // previous list.
        labelsByMove.clear();
        selectedMoveId = null;
        for (final GameNode.MoveEntry entry : entries) {
            // A positive layout code adds a gap of that size, a negative one adds a line break,
            // and zero produces an actual move label.
            if (entry.getLayoutCode() > 0) {
                layout.addGap(entry.getLayoutCode());
            } else if (entry.getLayoutCode() < 0) {
                layout.addBreak();
            } else {
                final Label label = GameNode.createMoveLabel(entry);
                // A variant label selects the variant on a primary double-click, then opens the
                // comment popup later, after the panel has had a chance to refresh.
                if (entry.getVariantId() != null) {
                    labelsByMove.computeIfAbsent(entry.getVariantId(), key -> new ArrayList<>()).add(label);
                    final int variantId = entry.getVariantId();
                    label.setOnMouseClicked(e -> {
                        if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                            dispatchAction(mode -> mode.setAnnotation(variantId));
                            Platform.runLater(this::showScoresheetMenu);
                        }
                    });
                }
                // When a label carries both ids, setOnMouseClicked below replaces the variant
                // handler, leaving only the single-click move selection. The label is still
                // indexed under both ids.
                if (entry.getMoveId() != null) {
                    labelsByMove.computeIfAbsent(entry.getMoveId(), key -> new ArrayList<>()).add(label);
                    if (entry.isCurrent()) {
                        currentLabel = label;
                        selectedMoveId = entry.getMoveId();
                    }
                    final int moveId = entry.getMoveId();
                    label.setOnMouseClicked(e -> {
                        if (e.getButton() == MouseButton.PRIMARY) {
                            dispatchAction(mode -> mode.setAnnotation(moveId));
                        }
                    });
                    // Right-click selects the move first, then shows the menu later at the click
                    // point, and only if the scoresheet is still in a window. The event is
                    // consumed so parent nodes do not handle it too.
                    label.addEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> {
                        dispatchAction(mode -> mode.setAnnotation(moveId));
                        final double screenX = e.getScreenX();
                        final double screenY = e.getScreenY();
                        Platform.runLater(() -> {
                            if (movesBlocks.getScene() != null && movesBlocks.getScene().getWindow() != null) {
                                scoresheetMenu.show(movesBlocks, screenX, screenY);
                            }
                        });
                        e.consume();
                    });
                }
                layout.add(label);
            }
        }
        // Hands over the built layout, whether the list is empty, and the current label, which may
        // be null when no entry is flagged current.
        GameNode.layoutMoves(movesBlocks, movesScroll, layout, entries.isEmpty(), currentLabel);
    }

    /**
     * Maps a guide section to the nodes it refers to; any other section gets an empty list.
     */
    public List<Node> getNodesForSection(final HelpActions.ChessBoardPart section) {
        return switch (section) {
            case ANALYZE_SCORESHEET -> List.of(movesScroll);
            case ANALYZE_SCORESHEET_COMMANDS -> List.of(commentButton, nagsButton, gameDataButton, clearButton);
            case ANALYZE_REVIEW -> List.of(reviewButtonPane);
            case ANALYZE_NAVIGATION -> List.of(arrowButtons);
            default -> List.of();
        };
    }

}
