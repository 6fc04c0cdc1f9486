/*
 * An immutable snapshot of the open game for AnalysisPanel: the rows to show, what the commands
 * may do, and the scoresheet as a list of entries (moves, comments, line breaks and indents). of()
 * reads ScoresheetGameState on the thread of the change; show() keeps a panel in step with the
 * state, handing every snapshot to the FX thread. Move and comment entries carry the scoresheet id
 * of their position, which AnalysisMode.setAnnotation moves the cursor to.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetMove;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.StringLib;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/** Stato della partita aperta come lo mostra il pannello di analisi. */
public final class GameNode {

    /** Una voce del formulario: mossa, commento, a capo ({@code layoutCode} < 0) o rientro (> 0). */
    public record MoveEntry(int layoutCode, String text, int depth, Integer variantId, Integer moveId,
            boolean current) {

        /**
         * A positive layoutCode carries the indent size. entries() passes the token depth here, so
         * a row at depth 2 ends up with "-fx-padding: 0 0 0 2em;" through MoveLayout.addGap.
         */
        static MoveEntry gap(int size) {
            return new MoveEntry(size, null, 0, null, null, false);
        }

        /**
         * A layoutCode of -1 marks a row break. entries() always emits it before any gap, so a gap
         * applies to the row the break opens.
         */
        static MoveEntry lineBreak() {
            return new MoveEntry(-1, null, 0, null, null, false);
        }

        public int getLayoutCode() {
            return layoutCode;
        }

        /** L'identificativo della posizione del commento, o {@code null}. */
        public Integer getVariantId() {
            return variantId;
        }

        /** L'identificativo della posizione dopo la mossa, o {@code null}. */
        public Integer getMoveId() {
            return moveId;
        }

        public boolean isCurrent() {
            return current;
        }
    }

    /** Le righe del formulario: ogni a capo ne apre una, rientrata secondo la profondità. */
    public static final class MoveLayout {
        /**
         * The list starts with one row. Entries that come before the first break still have a row
         * for add and addGap to reach through getLast.
         */
        private final List<FlowPane> rows = new ArrayList<>(List.of(new FlowPane()));

        public void addGap(int size) {
            // The padding replaces the row's whole style, so a second gap on the same row would
            // override the first rather than add to it.
            rows.getLast().setStyle("-fx-padding: 0 0 0 " + size + "em;");
        }

        public void addBreak() {
            rows.add(new FlowPane());
        }

        public void add(Label label) {
            rows.getLast().getChildren().add(label);
        }
    }

    private String title;
    private boolean pgnChanges;
    private boolean newFile;
    private boolean returnTarget;
    private boolean resultMode;
    private int gameIndex;
    private String resultText;
    private boolean previousResult;
    private boolean nextResult;
    private String comment;
    private String gameDataTooltip;
    private boolean reviewMarked;
    private String reviewTooltip;
    private boolean save;
    private boolean undo;
    private boolean navigate;
    private boolean nags;
    private boolean commentable;
    private boolean clear;
    private boolean review;
    private boolean promote;
    private boolean prevSibling;
    private boolean nextSibling;
    private boolean deleteVariant;
    private boolean removeMove;
    private boolean removeChildren;
    private int[] nagValues;
    private boolean[] arrowStates;
    private List<MoveEntry> moveEntries;
    private String commentTitle;

    private GameNode() {
    }

    /** Tiene il pannello allineato allo stato della partita. */
    static void show(AnalysisPanel panel) {
        ScoresheetGameState state = EventDispatcher.getInstance().getContext().getBean(ScoresheetGameState.class);
        state.addListener(event -> {
            // Events that arrive while no game is open are dropped, because of() reads the cursor
            // without checking it.
            if (state.getCursor() == null) {
                return;
            }
            // The snapshot is built on the thread that fired the event, before runLater, so the
            // panel receives the state as it was at that change. The result label is re-read from
            // AppSettings on every event.
            GameNode node = of(state, EventDispatcher.getInstance().getContext().getBean(AppSettings.class).getResultLabel());
            // The game titles are fetched only when the PGN property changes. Otherwise names
            // stays null and the panel keeps the list it already has.
            List<String> names = ScoresheetGameState.PGN_PROPERTY.equals(event.getPropertyName())
                    ? state.getGameTitles() : null;
            Platform.runLater(() -> {
                panel.setCurrentNode(node);
                if (names != null) {
                    panel.setGameNames(names);
                }
            });
        });
    }

    /** L'istantanea dello stato, che deve avere una partita aperta. */
    static GameNode of(ScoresheetGameState state, String resultLabel) {
        GameNode node = new GameNode();
        // The game and the position shown both come from the cursor. The position feeds the
        // comment, the comment title and the current flag of the move entries.
        Scoresheet game = state.getCursor().getGame();
        ScoresheetPosition position = state.getCursor().getPosition();
        // An empty title stands for a game that has no PGN file.
        node.title = state.getPgnFile() == null ? "" : state.getPgnFile().getName();
        node.pgnChanges = state.canSaveGame();
        // The new-file flag is true only when the game has no PGN file and is also not a library
        // game.
        node.newFile = state.getPgnFile() == null && !state.isLibraryGame();
        node.returnTarget = state.getTitle() != null;
        node.resultMode = state.hasResultsSelection();
        node.gameIndex = state.getIndex();
        // The current index is zero-based and is shown one-based. With label "Risultato", current
        // index 2 and total 10 the text is "Risultato 3/10". A null label gives just "3/10".
        node.resultText = (resultLabel == null ? "" : resultLabel + " ")
                + (state.getCurrentIndex() + 1) + "/" + state.getTotalCount();
        node.previousResult = state.hasPrevious();
        node.nextResult = state.hasNext();
        // A blank comment is stored as null. hasComment therefore reports false for
        // whitespace-only comments, and getComment and getCommentBody return null for them.
        node.comment = StringLib.isBlank(position.getComment()) ? null : position.getComment();
        String description = FenUtils.describeGame(game);
        // When FenUtils gives a blank description of the game, the tooltip falls back to a fixed
        // message.
        node.gameDataTooltip = StringLib.isBlank(description) ? Messages.get("BUTTON_ANALYZE_GAME_DATA_TOOLTIP") : description;
        node.reviewMarked = ScoresheetReviewer.hasValidReview(game);
        node.reviewTooltip = Messages.get(node.reviewMarked ? "BUTTON_ANALYZE_REVIEWED_TOOLTIP" : "BUTTON_ANALYZE_REVIEW_TOOLTIP");
        node.save = state.canSaveChanges();
        node.undo = state.canSaveGame();
        node.navigate = state.isModifiable();
        node.nags = state.hasParentMove();
        node.commentable = state.isReady();
        node.clear = state.hasComments();
        node.review = state.isReviewEnabled();
        node.promote = state.hasPreviousVariant();
        node.prevSibling = state.hasSecondPreviousVariant();
        node.nextSibling = state.hasNextVariant();
        node.deleteVariant = state.hasVariants();
        node.removeMove = state.hasParent();
        node.removeChildren = state.hasChildren();
        node.nagValues = state.getNags();
        // The clone gives the snapshot its own button array, so later changes the state makes to
        // its array do not show through.
        node.arrowStates = state.getButtonStates().clone();
        node.commentTitle = CommentTitles.getCommentTitle(position);
        node.moveEntries = entries(state.getCursor(), position);
        return node;
    }

    private static List<MoveEntry> entries(GameScoresheet scoresheet, ScoresheetPosition current) {
        // IdentityHashMap keys by reference, so two distinct positions that compare equal still
        // get separate ids. Each id is the position's index in getPositions().
        Map<ScoresheetPosition, Integer> ids = new IdentityHashMap<>();
        List<ScoresheetPosition> positions = scoresheet.getPositions();
        for (int i = 0; i < positions.size(); i++) {
            ids.put(positions.get(i), i);
        }
        List<MoveEntry> entries = new ArrayList<>();
        int depth = 0;
        // A move number is written for White's moves and after anything that interrupts the line.
        boolean number = true;
        for (ScoresheetToken token : scoresheet.getTokens()) {
            // Each variation starts a line of its own, and so does the line it returns to.
            boolean variation = token.getMove() != null
                    && token.getPosition().getParentPosition().getMainChild() != token.getPosition();
            // A row break happens when the depth changes or when a move is not its parent's main
            // child. For example, going from depth 0 to 1 adds a break and gap(1) and resets
            // number.
            if (token.getDepth() != depth || variation) {
                depth = token.getDepth();
                entries.add(MoveEntry.lineBreak());
                // Depth-0 rows get no gap, so the main line stays flush left.
                if (depth > 0) {
                    entries.add(MoveEntry.gap(depth));
                }
                number = true;
            }
            // The id is null for a token whose position is not in getPositions().
            Integer id = ids.get(token.getPosition());
            ScoresheetMove move = token.getMove();
            if (move == null) {
                // A comment entry carries its id as variantId and a null moveId; createMoveLabel
                // relies on that null moveId to style it as a comment. Setting number afterwards
                // makes the next move show its number again.
                entries.add(new MoveEntry(0, token.getPosition().getComment(), depth, id, null, false));
                number = true;
            } else {
                StringBuilder text = new StringBuilder();
                if (move.isWhiteMove() || number) {
                    // The number is the FEN's last field, the full-move number, taken from the
                    // parent position, i.e. before the move. A Black move after a break is
                    // formatted with the white flag false.
                    String[] fen = token.getPosition().getParentPosition().getFen().split(" ");
                    text.append(FenUtils.formatMoveNumber(Integer.parseInt(fen[fen.length - 1]), move.isWhiteMove()));
                }
                text.append(FenUtils.toFigurine(move.getNotation()));
                // Each NAG becomes its known symbol. When there is none, unknownNagLabel is passed
                // through StringLib.safe.
                for (int nag : move.getNags()) {
                    String symbol = FenUtils.symbolForNag(nag);
                    text.append(symbol != null ? symbol : StringLib.safe(FenUtils.unknownNagLabel(nag)));
                }
                // The current move is found by reference equality with the cursor's position.
                entries.add(new MoveEntry(0, text.toString(), depth, null, id, token.getPosition() == current));
                // Clearing number lets a Black reply that follows on the same row go without a
                // number.
                number = false;
            }
        }
        return entries;
    }

    /** I pulsanti delle frecce, affiancati in colonne uguali. */
    static GridPane buildArrowGrid(Button[] buttons) {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("arrow-grid");
        for (int i = 0; i < buttons.length; i++) {
            ColumnConstraints column = new ColumnConstraints();
            // Every column gets an equal share of the width, for example 25% each with four
            // buttons. With no buttons the loop never runs, so the division is never used.
            column.setPercentWidth(100.0 / buttons.length);
            grid.getColumnConstraints().add(column);
            // An unbounded maximum width lets each button stretch to fill its column instead of
            // keeping its preferred size.
            buttons[i].setMaxWidth(Double.MAX_VALUE);
            grid.add(buttons[i], i, 0);
        }
        return grid;
    }

    static Label createMoveLabel(MoveEntry entry) {
        Label label = new Label(entry.text());
        label.getStyleClass().add("move");
        // A null moveId marks a comment entry. Comments wrap because they can be longer than a
        // row.
        if (entry.getMoveId() == null) {
            label.getStyleClass().add("move-comment");
            label.setWrapText(true);
        } else {
            // Depth 0 is the main line; any deeper entry is styled as a variation.
            label.getStyleClass().add(entry.depth() == 0 ? "move-main" : "move-variant");
        }
        if (entry.isCurrent()) {
            label.getStyleClass().add("move-current");
        }
        return label;
    }

    /** Mette le righe nel riquadro e porta in vista la mossa corrente. */
    static void layoutMoves(VBox blocks, ScrollPane scroll, MoveLayout layout, boolean empty, Label current) {
        // With empty set, the box is cleared and the built rows are left unused.
        blocks.getChildren().setAll(empty ? List.of() : layout.rows);
        if (current != null) {
            // Measuring is deferred to a later pulse so that the bounds reflect the rows just
            // installed rather than the previous layout.
            Platform.runLater(() -> {
                Bounds content = blocks.getLayoutBounds();
                // The label's bounds go through scene coordinates into the box's own coordinates,
                // where the label's Y can be compared with the content height.
                Bounds label = blocks.sceneToLocal(current.localToScene(current.getBoundsInLocal()));
                // hidden is the distance the content can scroll. At zero or below everything fits
                // and the scroll position is left alone.
                double hidden = content.getHeight() - scroll.getViewportBounds().getHeight();
                if (label != null && hidden > 0) {
                    // This centres the label in the viewport. With content 1000, viewport 200 and
                    // label top 500, hidden is 800 and vvalue is (500 - 100) / 800 = 0.5. Clamping
                    // to 0..1 covers labels near either end.
                    scroll.setVvalue(Math.clamp((label.getMinY() - scroll.getViewportBounds().getHeight() / 2) / hidden, 0, 1));
                }
            });
        }
    }

    public String getTitle() {
        return title;
    }

    public boolean hasPgnChanges() {
        return pgnChanges;
    }

    public boolean isNewFile() {
        return newFile;
    }

    public boolean hasReturnTarget() {
        return returnTarget;
    }

    public boolean isResultMode() {
        return resultMode;
    }

    public int getGameIndex() {
        return gameIndex;
    }

    public String getResultText() {
        return resultText;
    }

    public boolean hasPreviousResult() {
        return previousResult;
    }

    public boolean hasNextResult() {
        return nextResult;
    }

    public boolean hasComment() {
        return comment != null;
    }

    public String getComment() {
        return comment;
    }

    public String getGameDataTooltip() {
        return gameDataTooltip;
    }

    public boolean isReviewMarked() {
        return reviewMarked;
    }

    public String getReviewTooltip() {
        return reviewTooltip;
    }

    public boolean canSave() {
        return save;
    }

    public boolean canUndo() {
        return undo;
    }

    public boolean canNavigate() {
        return navigate;
    }

    public boolean canShowNags() {
        return nags;
    }

    public boolean canComment() {
        return commentable;
    }

    public boolean canClear() {
        return clear;
    }

    public boolean canReview() {
        return review;
    }

    public boolean canPromote() {
        return promote;
    }

    public boolean canMovePrevSibling() {
        return prevSibling;
    }

    public boolean canMoveNextSibling() {
        return nextSibling;
    }

    public boolean canDeleteVariant() {
        return deleteVariant;
    }

    public boolean canRemoveMove() {
        return removeMove;
    }

    public boolean canRemoveChildren() {
        return removeChildren;
    }

    public int[] getNagValues() {
        return nagValues;
    }

    /** Con al più un simbolo sulla mossa, la scelta di un simbolo chiude la finestra. */
    public boolean isNagSingleChoice() {
        // The array must be non-null here; an empty array also counts as single choice.
        return nagValues.length <= 1;
    }

    public boolean[] getArrowStates() {
        return arrowStates;
    }

    public List<MoveEntry> getMoveEntries() {
        return moveEntries;
    }

    public String getCommentTitle() {
        return commentTitle;
    }

    /**
     * The body returns the same field as getComment, so it is null when the comment is blank.
     */
    public String getCommentBody() {
        return comment;
    }
}
