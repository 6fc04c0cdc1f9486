/*
 * Draws an interactive chessboard in a JavaFX region and turns mouse input into moves, selections,
 * annotation gestures and wheel steps. A position and its decorations arrive as a BoardChange,
 * through applyState directly or through enqueueState from any thread. The board is painted on one
 * canvas, and a mouse-transparent overlay canvas above it carries annotations and a tint.
 * layoutChildren fixes the square size, the margin and the positions of the labels and the
 * evaluation bar, and redraw repaints everything from the current state using that square size.
 * Two AnimationTimers slide a moved piece into place and ease the evaluation bar to its new value;
 * both set state that layoutChildren and redraw later read.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Piece;
import it.chesslab.chessboard.Position;
import it.chesslab.chessboard.Resolver;
import it.chesslab.chessboard.SimplePosition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javafx.animation.AnimationTimer;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.stage.Window;
import javafx.util.Duration;

public final class BoardView extends Region implements BoardListener {

    private static final double FRAME_MARGIN = 22.0;
    private static final double EVAL_BAR_WIDTH = 14.0;
    private static final double EVAL_BAR_GAP = 12.0;
    private static final double EVAL_ANIMATION_MILLIS = 300.0;
    private static final PseudoClass TOP_PSEUDO_CLASS = PseudoClass.getPseudoClass("top");
    private static final double DRAG_THRESHOLD = 4.0;
    private static final double SHORT_MOVE_MILLIS = 140.0;
    private static final double LONG_MOVE_MILLIS = 190.0;
    /**
     * Alpha given to the theme's legal-move colour when the dots and capture rings are painted.
     */
    private static final double LEGAL_MOVE_OPACITY = 0.27450980392156865;
    /**
     * Radius of a legal-move dot as a percentage of the square size, so a 60 px square gets a 9.6
     * px radius.
     */
    private static final double LEGAL_MOVE_DOT_PERCENT = 16.0;
    private static final double MIN_RING_WIDTH = 2.0;
    private static final double MIN_MARK_SIZE = 3.0;
    private static final double CHECK_GRADIENT_INNER = 0.25;
    /**
     * Gradient stop fractions for the check highlight: solid colour up to the inner stop, fading
     * to transparent by the outer stop.
     */
    private static final double CHECK_GRADIENT_OUTER = 0.89;

    private final Region frame = new Region();
    private final Canvas boardCanvas = new Canvas();
    private final Canvas overlayCanvas = new Canvas();
    private final Label[] fileLabels = new Label[8];
    private final Label[] rankLabels = new Label[8];
    private final boolean withCoordinates;
    /**
     * Last font size pushed into the coordinate labels' inline style, so the style is rewritten
     * only when the size changes.
     */
    private double lastFontSize;
    private final Circle sideIndicator = new Circle();
    private final Button rotateButton = new Button();
    private final BrushImages pieceImages = new BrushImages();
    private final MarkerPainter markers = new MarkerPainter();
    private final Region evalBar = new Region();
    private final Region evalBarBlack = new Region();
    /**
     * Evaluation the bar is heading towards, or null when the bar is hidden; evalCurrent is the
     * value shown now, and evalFrom and evalStartNanos anchor the running animation.
     */
    private Double evalTarget;
    private double evalCurrent;
    private double evalFrom;
    private long evalStartNanos;

    public BoardView() {
        this(true);
    }

    public BoardView(boolean withCoordinates) {
        this.withCoordinates = withCoordinates;
        frame.getStyleClass().add("board-frame");
        refreshTheme();
        // The overlay lies over boardCanvas, so it must let mouse events through or no press or
        // drag would reach the board's handlers.
        overlayCanvas.setMouseTransparent(true);
        getChildren().addAll(frame, boardCanvas, overlayCanvas);
        for (int i = 0; i < 8; i++) {
            fileLabels[i] = createCoordinateLabel();
            rankLabels[i] = createCoordinateLabel();
            getChildren().addAll(fileLabels[i], rankLabels[i]);
        }
        sideIndicator.setVisible(false);
        SVGPath rotateGraphic = new SVGPath();
        rotateGraphic.setContent(
                "M10.09 4.01l.496 -.495a2 2 0 0 1 2.828 0l7.071 7.07a2 2 0 0 1 0 2.83l-7.07 7.07"
                        + "a2 2 0 0 1 -2.83 0l-7.07 -7.07a2 2 0 0 1 0 -2.83l3.535 -3.535h-3.988"
                        + " M7.05 11.038v-3.988");
        rotateGraphic.getStyleClass().add("board-rotate-glyph");
        rotateButton.setGraphic(rotateGraphic);
        rotateButton.getStyleClass().add("board-rotate");
        rotateButton.setFocusTraversable(false);
        rotateButton.setTooltip(new Tooltip(Messages.get("CHESSBOARD_ROTATE_TOOLTIP")));
        rotateButton.setVisible(false);
        // The button only forwards to rotateAction; setRotateAction also controls whether the
        // button is visible.
        rotateButton.setOnAction(event -> {
            if (rotateAction != null) {
                rotateAction.run();
            }
        });
        getChildren().addAll(sideIndicator, rotateButton);
        evalBar.getStyleClass().add("evaluation-bar");
        evalBarBlack.getStyleClass().add("evaluation-bar-black");
        evalBar.setVisible(false);
        evalBarBlack.setVisible(false);
        getChildren().addAll(evalBar, evalBarBlack);
        // Handlers are on boardCanvas, so event coordinates are already canvas-local, which is the
        // frame squareAt expects.
        boardCanvas.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> onMousePressed(event));
        boardCanvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> onMouseDragged(event));
        boardCanvas.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> onMouseReleased(event));
        boardCanvas.addEventHandler(ScrollEvent.SCROLL, event -> onScroll(event));
        // Instance field initializers such as moveTimer, the theme colours and dragFromSquare = -1
        // have already run at this point, so applyState can use them. An empty SimplePosition
        // gives currentState a value before any layout or paint reads it.
        applyState(new BoardChange(new SimplePosition(), null, null, null, null, null, null, 0));
        // Output scale belongs to the window and not the scene, so a listener is attached to the
        // first window and again whenever the scene moves to another window.
        sceneProperty().addListener((scene, oldScene, newScene) -> {
            if (oldScene != null) {
                oldScene.windowProperty().removeListener(windowListener);
                if (oldScene.getWindow() != null) {
                    oldScene.getWindow().outputScaleXProperty().removeListener(scaleListener);
                }
            }
            if (newScene != null) {
                watchWindowScale(newScene.getWindow());
                newScene.windowProperty().addListener(windowListener);
            }
        });
    }

    private static Label createCoordinateLabel() {
        Label label = new Label();
        label.getStyleClass().add("board-coordinate");
        label.setAlignment(Pos.CENTER);
        label.setMouseTransparent(true);
        return label;
    }

    private final InvalidationListener scaleListener = changed -> redraw();

    private final ChangeListener<Window> windowListener = (windowObs, oldWindow, newWindow) -> {
        if (oldWindow != null) {
            oldWindow.outputScaleXProperty().removeListener(scaleListener);
        }
        watchWindowScale(newWindow);
    };

    private void watchWindowScale(Window window) {
        if (window != null) {
            // A new output scale changes the pixel size that piece images must be rendered at, so
            // the board is repainted.
            window.outputScaleXProperty().addListener(scaleListener);
        }
    }

    /**
     * Lock-free queue that lets non-FX threads hand over states; only the FX thread drains it.
     */
    private final Queue<BoardChange> pendingStates = new ConcurrentLinkedQueue<>();

    /**
     * Each call schedules a drain. When several states arrive before the FX thread runs, the first
     * drain applies all of them in order and the later drains find the queue empty.
     */
    public void enqueueState(BoardChange state) {
        pendingStates.add(state);
        Platform.runLater(this::applyPendingStates);
    }

    public void applyPendingStates() {
        BoardChange state;
        while ((state = pendingStates.poll()) != null) {
            applyState(state);
        }
    }

    /**
     * Replaces the displayed state. Any selection or drag in progress is cancelled, and a running
     * move animation is cut short before a new one is considered.
     */
    public void applyState(BoardChange state) {
        Position previous = displayedPosition;
        currentState = state;
        displayedPosition = state.getPosition();
        if (positionListener != null) {
            positionListener.accept(state.getPosition());
        }
        dragFromSquare = -1;
        dragging = false;
        boardCanvas.setCursor(Cursor.DEFAULT);
        Move move = state.getMove();
        moveTimer.stop();
        animatingMove = null;
        double speed = Settings.getAnimationSpeed().getFactor();
        // Animation starts only when MoveValidator.hasSameColorPieces accepts the previous position,
        // the new one and the move, and the animation-speed setting is above zero. A zero factor
        // therefore shows every move instantly.
        if (MoveValidator.hasSameColorPieces(previous, state.getPosition(), move) && speed > 0.0) {
            animatingMove = move;
            animationFrom = previous;
            animationProgress = 0.0;
            // A negative start time tells stepMoveAnimation to take its first frame's timestamp as
            // time zero.
            animationStartNanos = -1L;
            // Example: at a speed factor of 1.0, a move whose Chess.getDistance is 2 takes 140 ms,
            // and one of distance 5 takes 190 ms. A factor of 0.5 halves both.
            animationDuration = (Chess.getDistance(move.getFromSquare(),
                    move.getToSquare()) <= 3 ? SHORT_MOVE_MILLIS : LONG_MOVE_MILLIS)
                    * speed;
            moveTimer.start();
        }
        updateSideIndicator();
        requestLayout();
        redraw();
    }

    private int[][] arrowMoves;
    private String arrowFen;

    /**
     * Stores engine arrows together with the FEN they belong to. drawMarkers paints them only
     * while that FEN matches the shown position, so stale arrows vanish without a separate clear.
     * Repaints happen only when the FEN or the arrow data actually changes.
     */
    public void setArrows(String fen, int[][] moves) {
        if (!Objects.equals(fen, arrowFen) || !Arrays.deepEquals(moves, arrowMoves)) {
            arrowFen = fen;
            arrowMoves = moves;
            redraw();
        }
    }

    private int[] lastMoveSquares;
    private String lastMoveFen;

    /**
     * Holds a two-square threat arrow tied to a FEN; drawMarkers draws it from squares[0] to
     * squares[1] only while the FEN matches the current position.
     */
    public void setHighlight(String fen, int[] squares) {
        if (!Objects.equals(fen, lastMoveFen) || !Arrays.equals(squares, lastMoveSquares)) {
            lastMoveFen = fen;
            lastMoveSquares = squares;
            redraw();
        }
    }

    /**
     * A null value hides the bar. The first value after hiding is shown at once, without
     * animation. A different value animates from whatever is on screen now, so a change in the
     * middle of an animation continues smoothly instead of jumping. An equal value changes nothing
     * but still requests a layout.
     */
    public void setEvaluation(Double value) {
        if (value == null) {
            evalTimer.stop();
            evalTarget = null;
        } else if (evalTarget == null) {
            evalTimer.stop();
            evalTarget = value;
            evalCurrent = value;
        } else if (!value.equals(evalTarget)) {
            evalTarget = value;
            evalFrom = evalCurrent;
            evalStartNanos = -1L;
            evalTimer.start();
        }
        requestLayout();
    }


    private final AnimationTimer moveTimer = new AnimationTimer() {
        @Override
        public void handle(long now) {
            stepMoveAnimation(now);
        }
    };

    
    private final AnimationTimer evalTimer = new AnimationTimer() {
        @Override
        public void handle(long now) {
            stepEvaluationAnimation(now);
        }
    };

    /**
     * Advances the evaluation animation over a fixed 300 ms. The bar height itself is applied in
     * layoutChildren, which is why each frame asks for a layout and not a repaint.
     */
    private void stepEvaluationAnimation(long now) {
        if (evalTarget == null) {
            evalTimer.stop();
            return;
        }
        if (evalStartNanos < 0L) {
            evalStartNanos = now;
        }
        // Nanoseconds are turned into milliseconds and divided by the duration, giving progress
        // clamped at 1.0; e.g. 150 ms in gives 0.5, which eases to 0.875.
        double progress = Math.min(1.0, (now - evalStartNanos) / 1_000_000.0 / EVAL_ANIMATION_MILLIS);
        // ease-out cubic
        double eased = 1.0 - Math.pow(1.0 - progress, 3.0);
        evalCurrent = evalFrom + (evalTarget - evalFrom) * eased;
        if (progress >= 1.0) {
            evalTimer.stop();
        }
        requestLayout();
    }

    /**
     * Key used to match arrows and highlights against the shown position. It is null for positions
     * that are not CompletePosition, so those never match.
     */
    private String currentFen() {
        return currentState.getPosition() instanceof CompletePosition pos
                ? FenUtils.truncateToFourWords(pos.getFen()) : null;
    }

    private BoardChange currentState;
    private Position displayedPosition;
    private Color highlightColor;
    private double[] highlightWeights;
    private Color overlayColor;
    private int[] markedSquares;
    private int[] dotSquares;

    /**
     * Each weight is used as the alpha of highlightColor on its square, capped at 1.0. Squares
     * with a weight of zero or less get no tint, and the array is read at indices 0 to 63.
     */
    public void setHighlightWeights(Color color, double[] weights) {
        highlightColor = color;
        highlightWeights = weights;
        redraw();
    }

    public void setDotSquares(int[] squares) {
        dotSquares = squares;
        redraw();
    }
    private Consumer<Position> positionListener;

    public void setMarkedSquares(int[] squares) {
        markedSquares = squares;
        redraw();
    }

    public void setPositionListener(Consumer<Position> listener) {
        positionListener = listener;
    }

    public void setOverlayColor(Color color) {
        overlayColor = color;
        redraw();
    }

    public BoardChange getState() {
        return currentState;
    }

    private BoardListener.MoveResolver moveValidator;
    private Consumer<Move> moveListener;
    private IntConsumer squareClickListener;

    /**
     * Swapping the validator drops any selection, because that selection was made under the
     * previous rules.
     */
    public void setMoveValidator(BoardListener.MoveResolver validator) {
        moveValidator = validator;
        dragFromSquare = -1;
        dragging = false;
        redraw();
    }

    public void setMoveListener(Consumer<Move> listener) {
        moveListener = listener;
    }

    /**
     * While this listener is set, primary presses are reported as plain square clicks and never
     * start a selection or a move.
     */
    public void setSquareClickListener(IntConsumer listener) {
        squareClickListener = listener;
        dragFromSquare = -1;
        dragging = false;
        redraw();
    }

    public BoardListener.MoveResolver getMoveValidator() {
        return moveValidator;
    }

    private BoardListener.SquareListener arrowListener;
    private Runnable rotateAction;
    private IntConsumer wheelListener;

    /**
     * Resetting the accumulator keeps leftover scroll from one listener from producing a step for
     * the next one.
     */
    public void setWheelListener(IntConsumer listener) {
        wheelListener = listener;
        scrollAccumulator = 0.0;
    }

    public void refresh() {
        requestLayout();
        redraw();
    }

    private boolean arrowsEnabled;

    public BoardListener.SquareListener getArrowListener() {
        return arrowListener;
    }

    public void setArrowListener(BoardListener.SquareListener listener) {
        arrowListener = listener;
        rightPressSquare = -1;
    }

    public void setRotateAction(Runnable action) {
        rotateAction = action;
        rotateButton.setVisible(action != null);
    }

    public void setArrowsEnabled(boolean enabled) {
        arrowsEnabled = enabled;
    }

    /**
     * Legal moves are shown only for a selected piece, and only when arrows are enabled, the
     * setting allows it and the position is a CompletePosition that the Resolver can generate
     * moves from.
     */
    private void drawLegalMoves(GraphicsContext gc, double s) {
        if (!arrowsEnabled || dragFromSquare == -1) {
            return;
        }
        if (!Settings.isShowLegalMoves()) {
            return;
        }
        if (!(currentState.getPosition() instanceof CompletePosition completePosition)) {
            return;
        }
        int from = dragFromSquare;
        gc.setFill(legalMoveColor);
        gc.setStroke(legalMoveColor);
        // Distinct target squares, because several generated moves, such as promotions to
        // different pieces, can share the same destination square.
        int[] targets = Arrays.stream(Resolver.getMoves(completePosition))
                .filter(move -> move.getFromSquare() == from)
                .mapToInt(Move::getToSquare)
                .distinct()
                .toArray();
        for (int target : targets) {
            double cx = fileX(target) + s / 2;
            double cy = rankY(target) + s / 2;
            if (completePosition.getPiece(target) != null) {
                // capture: ring around the occupied square
                double width = Math.max(MIN_RING_WIDTH, s / 12.0);
                double radius = s / 2 - width / 2 - 1;
                gc.setLineWidth(width);
                gc.strokeOval(cx - radius, cy - radius, radius * 2, radius * 2);
            } else {
                double radius = Math.max(MIN_MARK_SIZE, s * LEGAL_MOVE_DOT_PERCENT / 100.0);
                gc.fillOval(cx - radius, cy - radius, radius * 2, radius * 2);
            }
        }
    }
    private double scrollAccumulator;

    /**
     * Converts wheel movement into whole steps of ±1. Gestures with a non-positive multiplier and
     * scrolls during a piece drag are ignored, and the event is consumed only once the setting
     * allows wheel use.
     */
    private void onScroll(ScrollEvent event) {
        if (wheelListener == null || dragging || event.getMultiplierY() <= 0.0) {
            return;
        }
        if (!Settings.isBoardWheelEnabled()) {
            return;
        }
        event.consume();
        scrollAccumulator += event.getDeltaY();
        // Each multiplier's worth of movement produces one step, and the remainder carries over.
        // Example: with a multiplier of 40 and deltaY of 100, two steps of -1 are sent and 20 is
        // kept for the next event. Scrolling up gives -1 and scrolling down gives +1.
        while (Math.abs(scrollAccumulator) >= event.getMultiplierY()) {
            int step = scrollAccumulator > 0.0 ? -1 : 1;
            scrollAccumulator += step * event.getMultiplierY();
            wheelListener.accept(step);
        }
    }

    /**
     * Colours the side-to-move disc, with active colour 0 taken as white, and hides it for
     * positions that are not CompletePosition; layoutChildren places it.
     */
    private void updateSideIndicator() {
        if (currentState.getPosition() instanceof CompletePosition completePosition) {
            boolean whiteToMove = completePosition.getActiveColor() == 0;
            sideIndicator.setFill(whiteToMove
                    ? themeColor("COLOR_SIDE_TO_MOVE_WHITE")
                    : themeColor("COLOR_SIDE_TO_MOVE_BLACK"));
            sideIndicator.setStroke(whiteToMove
                    ? darkSquare
                    : themeColor("COLOR_SIDE_TO_MOVE_BLACK_BORDER"));
            sideIndicator.setVisible(true);
        } else {
            sideIndicator.setVisible(false);
        }
    }

    /**
     * Adds the same 26 px strip that layout reserves to the right of the board when coordinates
     * are enabled.
     */
    public double offsetX(double x) {
        return x + (withCoordinates ? 26.0 : 0.0);
    }

    @Override
    protected double computePrefWidth(double height) {
        return 684;
    }

    @Override
    protected double computePrefHeight(double width) {
        return 684;
    }

    /**
     * The extra 26 px matches the label strip that layoutChildren subtracts from the width.
     */
    @Override
    protected double computeMinWidth(double height) {
        return 364 + (withCoordinates ? 26.0 : 0.0);
    }

    @Override
    protected double computeMinHeight(double width) {
        return 364;
    }

    private double squareSize;

    /**
     * The board is fitted into the largest square that fits the width, less the label strip, and
     * the height. The value from Geometry.computeDisplayedCount becomes the margin width, called
     * zoom here. It holds the coordinate labels, the side indicator and the rotate button.
     */
    @Override
    protected void layoutChildren() {
        double labelSize = withCoordinates ? 26.0 : 0.0;
        double screenMax = Math.min(getWidth() - labelSize, getHeight());
        int zoom = Geometry.computeDisplayedCount((int) screenMax, (int) FRAME_MARGIN);
        // The square size is floored to whole pixels so the eight squares tile without seams.
        // Example: with 500 px available and a 22 px margin, s = floor(456 / 8) = 57 and board =
        // 456; the 2 px left over goes into centring.
        double s = Math.max(1.0, Math.floor((screenMax - 2.0 * zoom) / 8.0));
        double board = s * 8.0;
        double total = board + 2.0 * zoom;
        double boardX = Math.floor((getWidth() - labelSize - total) / 2.0);
        double boardY = Math.floor((getHeight() - total) / 2.0);
        frame.resizeRelocate(boardX, boardY, total, total);
        boardCanvas.relocate(boardX + zoom, boardY + zoom);
        // A change in canvas size leaves the old painting at the old scale, so redraw is forced
        // below; otherwise the caller's own redraw is relied on.
        boolean resized = boardCanvas.getWidth() != board;
        boardCanvas.setWidth(board);
        boardCanvas.setHeight(board);
        overlayCanvas.relocate(boardX + zoom, boardY + zoom);
        overlayCanvas.setWidth(board + zoom);
        overlayCanvas.setHeight(board);
        squareSize = s;
        boolean whiteBottom = currentState.getOrientation() == 0;
        // A board built without coordinates still shows its labels. Only boards that have the
        // coordinate strip follow the user setting.
        boolean showCoords = !withCoordinates || Settings.isShowCoordinates();
        double fontSize = Geometry.computeDelaySeconds(zoom);
        boolean fontChanged = fontSize != lastFontSize;
        lastFontSize = fontSize;
        for (int i = 0; i < 8; i++) {
            if (fontChanged) {
                fileLabels[i].setStyle("-fx-font-size: " + fontSize + "px;");
                rankLabels[i].setStyle("-fx-font-size: " + fontSize + "px;");
            }
            fileLabels[i].setVisible(showCoords);
            rankLabels[i].setVisible(showCoords);
            // Files run A to H from left to right with white at the bottom, and are reversed with
            // black at the bottom. Ranks go from 8 at the top down to 1, or the reverse.
            fileLabels[i].setText(String.valueOf((char) ('A' + (whiteBottom ? i : 7 - i))));
            fileLabels[i].resizeRelocate(boardX + zoom + i * s, boardY + zoom + board, s, zoom);
            rankLabels[i].setText(String.valueOf(whiteBottom ? 8 - i : i + 1));
            rankLabels[i].resizeRelocate(boardX, boardY + zoom + i * s, zoom, s);
        }
        // True when the side to move is the side drawn at the bottom; the disc then sits in the
        // bottom-left corner of the margin, and in the top-left corner otherwise.
        boolean whiteMovesNext = currentState.getPosition() instanceof CompletePosition completePosition
                && completePosition.getActiveColor() == currentState.getOrientation();
        sideIndicator.setRadius(zoom * 0.2);
        sideIndicator.setCenterX(boardX + zoom / 2.0);
        sideIndicator.setCenterY(whiteMovesNext
                ? boardY + total - zoom / 2.0 : boardY + zoom / 2.0);
        rotateButton.resizeRelocate(boardX + total - zoom, boardY + total - zoom, zoom, zoom);
        boolean evalVisible = evalTarget != null;
        evalBar.setVisible(evalVisible);
        evalBarBlack.setVisible(evalVisible);
        if (evalVisible) {
            double barX = boardX + total + EVAL_BAR_GAP;
            double barY = boardY + zoom;
            // The evaluation is read as a 0 to 100 share for white, and the remainder is drawn as
            // the black segment. Example: a 480 px board at 75 gives a black segment of 120 px.
            double clamped = Math.clamp(evalCurrent, 0.0, 100.0);
            double blackHeight = Math.round(board * (100.0 - clamped) / 100.0);
            evalBar.resizeRelocate(barX, barY, EVAL_BAR_WIDTH, board);
            // Black's segment sits at the top when white is at the bottom and at the bottom
            // otherwise, and the pseudo-class lets the stylesheet round the matching end.
            evalBarBlack.resizeRelocate(barX, whiteBottom ? barY : barY + board - blackHeight,
                    EVAL_BAR_WIDTH, blackHeight);
            evalBarBlack.pseudoClassStateChanged(TOP_PSEUDO_CLASS, whiteBottom);
        }
        if (resized) {
            redraw();
        }
    }

    // Maps canvas coordinates to a square index (0 = a1), or -1 outside the board.
    private int squareAt(double x, double y) {
        if (squareSize <= 0.0 || x < 0.0 || y < 0.0) {
            return -1;
        }
        // Example with white at the bottom and 50 px squares: (120, 30) gives fileDraw 2 and
        // rankDraw 0, so file 2 and rank 7, which is square 58. With black at the bottom the same
        // point gives file 5 and rank 0, which is square 5.
        int fileDraw = (int) (x / squareSize);
        int rankDraw = (int) (y / squareSize);
        if (fileDraw > 7 || rankDraw > 7) {
            return -1;
        }
        boolean whiteBottom = currentState.getOrientation() == 0;
        int file = whiteBottom ? fileDraw : 7 - fileDraw;
        int rank = whiteBottom ? 7 - rankDraw : rankDraw;
        return rank * 8 + file;
    }

    /**
     * The inverse of squareAt: the left edge of a square in canvas pixels, mirrored when black is
     * at the bottom.
     */
    private double fileX(int square) {
        int file = square % 8;
        return (currentState.getOrientation() == 0 ? file : 7 - file) * squareSize;
    }

    private double rankY(int square) {
        int rank = square / 8;
        return (currentState.getOrientation() == 0 ? 7 - rank : rank) * squareSize;
    }

    private Settings.Theme boardTheme;
    private Color lightSquare;
    private Color darkSquare;

    /**
     * Cheap when the theme has not changed. Because redraw calls it first, a theme picked in the
     * settings shows up on the next repaint without any explicit notification.
     */
    private void refreshTheme() {
        Settings.Theme theme = Settings.getBoardTheme();
        if (theme == boardTheme) {
            return;
        }
        boardTheme = theme;
        lightSquare = themeColor("COLOR_" + theme.getLightKey());
        darkSquare = themeColor("COLOR_" + theme.getDarkKey());
        frame.setStyle("-ct-board-frame: #"
                + TranslationLookup.translate("COLOR_" + theme.getMarginKey()) + ";");
    }

    /**
     * Paints in a fixed order, and every later layer covers the earlier ones: square colours,
     * weighted highlights, last-move or origin marks, the check glow, the selection disc,
     * legal-move hints, pieces, the moving piece, then markers and arrows. The overlay canvas is
     * cleared and gets annotations and the tint. During a move animation the move-dependent layers
     * are left out because they refer to the new position.
     */
    private void redraw() {
        refreshTheme();
        double s = squareSize;
        // No square size is known before the first layout, so there is nothing to paint yet.
        if (s <= 0.0) {
            return;
        }
        GraphicsContext gc = boardCanvas.getGraphicsContext2D();
        for (int square = 0; square < 64; square++) {
            // A square is light when file plus rank is odd; a1 (0 + 0) is therefore dark.
            boolean light = (square % 8 + square / 8) % 2 == 1;
            gc.setFill(light ? lightSquare : darkSquare);
            gc.fillRect(fileX(square), rankY(square), s, s);
        }
        if (highlightColor != null && highlightWeights != null) {
            for (int square = 0; square < 64; square++) {
                if (highlightWeights[square] > 0.0) {
                    gc.setFill(highlightColor.deriveColor(0.0, 1.0, 1.0,
                            Math.min(1.0, highlightWeights[square])));
                    gc.fillRect(fileX(square), rankY(square), s, s);
                }
            }
        }
        int[] last = currentState.getMoveSquares();
        if (animatingMove == null && last != null) {
            // Two squares are read as the from and to squares of the last move and filled with two
            // opacities. Any other number of squares is shown as a set of origin discs, one on
            // each listed square.
            if (last.length == 2) {
                if (Settings.isShowLastMove()) {
                    fillSquare(gc, last[0], s, moveFromOpacityColor);
                    fillSquare(gc, last[1], s, moveOpacityColor);
                }
            } else {
                for (int square : last) {
                    drawDragOrigin(gc, square, s);
                }
            }
        }
        if (animatingMove == null && Settings.isShowCheck()) {
            drawCheckSquare(gc, HintSquares.findCheckedKingSquare(displayedPosition), s);
        }
        if (dragFromSquare != -1) {
            drawDragOrigin(gc, dragFromSquare, s);
        }
        if (animatingMove == null) {
            drawLegalMoves(gc, s);
        }
        // While animating, pieces come from the position before the move, so the mover is still on
        // its from-square and can be slid towards its target.
        Position source = animatingMove != null ? animationFrom : displayedPosition;
        // the moving or dragged piece is drawn last, on top of the others
        int skipSquare = animatingMove != null ? animatingMove.getFromSquare()
                : dragging ? dragFromSquare : -1;
        // The image pixel size is taken once per frame so that all pieces in the frame share one
        // rendered size.
        int pixelSize = pieceImagePixelSize(s);
        for (int square = 0; square < 64; square++) {
            Piece piece = source.getPiece(square);
            if (piece != null && square != skipSquare) {
                gc.drawImage(
                        pieceImages.imageFor(piece.getType(), piece.getColor(),
                                pixelSize),
                        fileX(square), rankY(square), s, s);
            }
        }
        if (skipSquare != -1) {
            Piece piece = source.getPiece(skipSquare);
            if (piece != null) {
                double pieceX;
                double pieceY;
                if (animatingMove != null) {
                    // The same ease-out cubic as the evaluation bar. The piece is interpolated
                    // linearly in pixels between the two square corners, so halfway through the
                    // time it has covered 87.5% of the way.
                    double eased = 1.0 - Math.pow(1.0 - animationProgress, 3.0);
                    int target = animatingMove.getToSquare();
                    pieceX = fileX(skipSquare)
                            + (fileX(target) - fileX(skipSquare)) * eased;
                    pieceY = rankY(skipSquare)
                            + (rankY(target) - rankY(skipSquare)) * eased;
                } else {
                    // A dragged piece is drawn centred on the pointer.
                    pieceX = dragX - s / 2.0;
                    pieceY = dragY - s / 2.0;
                }
                gc.drawImage(
                        pieceImages.imageFor(piece.getType(),
                                piece.getColor(), pixelSize),
                        pieceX, pieceY, s, s);
            }
        }
        if (animatingMove == null) {
            drawDifferences(gc, s);
            drawMarkers(gc, s);
            drawDots(gc, s);
        }
        GraphicsContext overlay = overlayCanvas.getGraphicsContext2D();
        overlay.clearRect(0.0, 0.0, overlayCanvas.getWidth(), overlayCanvas.getHeight());
        if (animatingMove == null) {
            drawAnnotations(overlay, s, pixelSize);
        }
        if (overlayColor != null) {
            overlay.setFill(overlayColor);
            // The tint covers only the 8 × 8 board area, starting at the overlay canvas's origin.
            overlay.fillRect(0.0, 0.0, 8.0 * s, 8.0 * s);
        }
    }

    /**
     * Each dot is a translucent halo with radius 0.27 s under a solid core with radius 0.14 s,
     * both centred on the square.
     */
    private void drawDots(GraphicsContext gc, double s) {
        if (dotSquares == null) {
            return;
        }
        for (int square : dotSquares) {
            double cx = fileX(square) + s / 2.0;
            double cy = rankY(square) + s / 2.0;
            gc.setFill(Color.rgb(255, 40, 30, 0.35));
            gc.fillOval(cx - s * 0.27, cy - s * 0.27, s * 0.54, s * 0.54);
            gc.setFill(Color.rgb(255, 40, 30));
            gc.fillOval(cx - s * 0.14, cy - s * 0.14, s * 0.28, s * 0.28);
        }
    }

    private void drawDifferences(GraphicsContext gc, double s) {
        if (markedSquares == null) {
            return;
        }
        // Example: s = 64 gives an 8 px frame. The rectangle is inset by half the width so the
        // stroke stays inside its square, and the line width is reset afterwards for later
        // strokes.
        double width = Math.max(MIN_MARK_SIZE, s * 2.0 / 16.0);
        gc.setStroke(differenceColor);
        gc.setLineWidth(width);
        for (int square : markedSquares) {
            gc.strokeRect(fileX(square) + width / 2.0, rankY(square) + width / 2.0,
                    s - width, s - width);
        }
        gc.setLineWidth(1.0);
    }

    /**
     * Entries are arrays of ints: a marker holds a square and a value for MarkerPainter, and an
     * arrow holds the from square, the to square and a value. The threat arrow and the engine
     * arrows are drawn only when their FEN matches the shown position.
     */
    private void drawMarkers(GraphicsContext gc, double s) {
        if (currentState.getMarkers() != null) {
            for (int[] marker : currentState.getMarkers()) {
                markers.drawMarker(gc, fileX(marker[0]), rankY(marker[0]), s, marker[1]);
            }
        }
        if (lastMoveSquares != null && lastMoveFen != null
                && lastMoveFen.equals(currentFen())) {
            markers.drawThreatArrow(gc, squareCenterX(lastMoveSquares[0]),
                    squareCenterY(lastMoveSquares[0]), squareCenterX(lastMoveSquares[1]),
                    squareCenterY(lastMoveSquares[1]), s);
        }
        if (arrowMoves != null && arrowFen != null && arrowFen.equals(currentFen())) {
            // Drawn from last to first, so the first entry ends up on top.
            for (int i = arrowMoves.length - 1; i >= 0; i--) {
                int[] move = arrowMoves[i];
                markers.drawEngineArrow(gc, squareCenterX(move[0]), squareCenterY(move[0]),
                        squareCenterX(move[1]), squareCenterY(move[1]), s, move[2]);
            }
        }
        if (currentState.getArrows() != null) {
            for (int[] arrow : currentState.getArrows()) {
                markers.drawMarkerArrow(gc, squareCenterX(arrow[0]), squareCenterY(arrow[0]),
                        squareCenterX(arrow[1]), squareCenterY(arrow[1]), s, arrow[2]);
            }
        }
    }

    /**
     * These icons go on the overlay canvas and receive the same pixel size as the pieces.
     */
    private void drawAnnotations(GraphicsContext gc, double s, int pixelSize) {
        if (currentState.getNags() != null) {
            for (int[] nag : currentState.getNags()) {
                markers.drawNagIcon(gc, fileX(nag[0]), rankY(nag[0]), s, nag[1], pixelSize);
            }
        }
        if (currentState.getEmoticons() != null) {
            for (int[] emoticon : currentState.getEmoticons()) {
                markers.drawEmoticon(gc, fileX(emoticon[0]), rankY(emoticon[0]), s,
                        emoticon[1], pixelSize);
            }
        }
    }

    private double squareCenterX(int square) {
        return fileX(square) + squareSize / 2.0;
    }

    private double squareCenterY(int square) {
        return rankY(square) + squareSize / 2.0;
    }

    private void fillSquare(GraphicsContext gc, int square, double s, Color color) {
        gc.setFill(color);
        gc.fillRect(fileX(square), rankY(square), s, s);
    }
    private final Color moveOpacityColor = themeColorWithOpacity(
            "CHESSBOARD_SYTANIA_MARKER_MOVE",
            "OPACITY_CHESSBOARD_SYTANIA_MARKER_MOVE");
    private final Color moveFromOpacityColor = themeColorWithOpacity(
            "CHESSBOARD_SYTANIA_MARKER_MOVE",
            "OPACITY_CHESSBOARD_SYTANIA_MARKER_MOVE_FROM");
    private final Color fromSquareColor = themeColorWithOpacity(
            "CHESSBOARD_SYTANIA_MARKER_FROM_SQUARE",
            "OPACITY_CHESSBOARD_SYTANIA_MARKER_FROM_SQUARE");
    private final Color legalMoveColor = themeColor("COLOR_CHESSBOARD_LEGAL_MOVE")
            .deriveColor(0.0, 1.0, 1.0, LEGAL_MOVE_OPACITY);
    private final Color differenceColor = themeColor("COLOR_CHESSBOARD_EBOARD_DIFFERENCE");
    private final Color checkColor = themeColor("COLOR_CHESSBOARD_CHECK");

    /**
     * The gradient radius is half the square's diagonal, so the fade reaches the corners. Example:
     * s = 80 gives a radius of about 56.6 px, solid colour to about 14 px from the centre and
     * fully transparent by about 50 px. A square of -1 means no king is in check.
     */
    private void drawCheckSquare(GraphicsContext gc, int square, double s) {
        if (square == -1) {
            return;
        }
        double x = fileX(square);
        double y = rankY(square);
        RadialGradient gradient = new RadialGradient(0, 0, x + s / 2, y + s / 2,
                s * Math.sqrt(0.5), false, CycleMethod.NO_CYCLE,
                new Stop(0.0, checkColor),
                new Stop(CHECK_GRADIENT_INNER, checkColor),
                new Stop(CHECK_GRADIENT_OUTER,
                        checkColor.deriveColor(0.0, 1.0, 0.7, 0.0)));
        gc.setFill(gradient);
        gc.fillRect(x, y, s, s);
    }

    private void drawDragOrigin(GraphicsContext gc, int square, double s) {
        // The disc's radius is 25/120 of the square size, 12.5 px on a 60 px square.
        double radius = s * 25.0 / 120.0;
        gc.setFill(fromSquareColor);
        gc.fillOval(fileX(square) + s / 2 - radius, rankY(square) + s / 2 - radius,
                radius * 2, radius * 2);
    }

    // Piece images are re-rendered at a new pixel size only after the size has settled.
    private int pieceImagePixelSize(double s) {
        // Without a window the scale is taken as 1.0. Example: a 60 px square at an output scale
        // of 1.5 needs 90 px images.
        double outputScale = getScene() != null && getScene().getWindow() != null
                ? getScene().getWindow().getOutputScaleX() : 1.0;
        int px = (int) Math.max(1, Math.round(s * outputScale));
        // The first size is adopted at once. After that, a new size only restarts a 150 ms pause,
        // so during a resize each frame draws the cached-size image scaled to the square. The new
        // size is adopted, and the board repainted, once the size has held still for 150 ms.
        if (cachedPixelSize == 0) {
            cachedPixelSize = px;
        } else if (px != cachedPixelSize) {
            rescaleDelay.setOnFinished(event -> {
                cachedPixelSize = px;
                redraw();
            });
            rescaleDelay.playFromStart();
        }
        return cachedPixelSize;
    }

    private int cachedPixelSize;
    private final PauseTransition rescaleDelay = new PauseTransition(Duration.millis(150));
    /**
     * Square of the selected or dragged piece, or -1. It stays set after a click so that a second
     * click can pick the target.
     */
    private int dragFromSquare = -1;

    /**
     * Set when a press lands on the square that was already selected, so that a click without
     * dragging deselects it.
     */
    private boolean wasSelected;
    private boolean dragging;
    /**
     * Set once the pointer has left the origin square during a drag; dropping back on the origin
     * then deselects instead of keeping the selection.
     */
    private boolean dragLeftSquare;
    private double pressX;
    private double pressY;
    private double dragX;
    private double dragY;
    /**
     * Square where a secondary press began, kept for onSecondaryReleased, or -1.
     */
    private int rightPressSquare = -1;
    private Move animatingMove;
    private Position animationFrom;
    private double animationProgress;
    private long animationStartNanos;
    private double animationDuration;

    /**
     * Drives the slide by repainting every frame. When progress reaches 1.0 the animation state is
     * cleared before that last repaint, so the final frame already shows the new position with all
     * its layers.
     */
    private void stepMoveAnimation(long now) {
        if (animationStartNanos < 0L) {
            animationStartNanos = now;
        }
        animationProgress = Math.min(1.0,
                (now - animationStartNanos) / 1_000_000.0 / animationDuration);
        if (animationProgress >= 1.0) {
            moveTimer.stop();
            animatingMove = null;
            animationFrom = null;
        }
        redraw();
    }

    /**
     * Secondary presses only record where an annotation gesture starts. With a square-click
     * listener, primary presses go only to that listener. Moves need a validator and no running
     * animation.
     */
    private void onMousePressed(MouseEvent event) {
        int square = squareAt(event.getX(), event.getY());
        if (event.getButton() == MouseButton.SECONDARY) {
            if (arrowListener != null && dragFromSquare == -1) {
                rightPressSquare = square;
            }
            return;
        }
        if (event.getButton() == MouseButton.PRIMARY && squareClickListener != null) {
            if (square != -1) {
                squareClickListener.accept(square);
            }
            return;
        }
        if (event.getButton() != MouseButton.PRIMARY || moveValidator == null
                || animatingMove != null) {
            return;
        }
        Piece piece = square == -1 ? null : displayedPosition.getPiece(square);
        // With a piece selected, pressing an empty square, an opposing piece or a point off the
        // board tries a move, or just clears the selection when off the board. Pressing another
        // piece of the same colour falls through and selects that piece.
        if (dragFromSquare != -1 && square != dragFromSquare) {
            Piece selected = displayedPosition.getPiece(dragFromSquare);
            if (piece == null || selected == null || piece.getColor() != selected.getColor()) {
                int from = dragFromSquare;
                dragFromSquare = -1;
                if (square != -1) {
                    tryMakeMove(from, square);
                } else {
                    redraw();
                }
                return;
            }
        }
        // Pressing an empty square with nothing selected, or anywhere off the board, clears the
        // selection.
        if (piece == null) {
            dragFromSquare = -1;
            redraw();
            return;
        }
        wasSelected = square == dragFromSquare;
        dragFromSquare = square;
        pressX = event.getX();
        pressY = event.getY();
        dragX = event.getX();
        dragY = event.getY();
        // A press only selects. Dragging begins once the pointer has moved more than
        // DRAG_THRESHOLD pixels, so small jitters during a click do not pick the piece up.
        dragging = false;
        dragLeftSquare = false;
        redraw();
    }

    /**
     * Drag events are handled only while a primary-button selection exists and a validator is set.
     */
    private void onMouseDragged(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY || dragFromSquare == -1
                || moveValidator == null) {
            return;
        }
        if (!dragging && Math.hypot(event.getX() - pressX, event.getY() - pressY) > DRAG_THRESHOLD) {
            dragging = true;
            boardCanvas.setCursor(Cursor.CLOSED_HAND);
        }
        if (dragging) {
            dragX = event.getX();
            dragY = event.getY();
            if (squareAt(event.getX(), event.getY()) != dragFromSquare) {
                dragLeftSquare = true;
            }
            redraw();
        }
    }

    private void onMouseReleased(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {
            onSecondaryReleased(event);
            return;
        }
        if (event.getButton() != MouseButton.PRIMARY || dragFromSquare == -1
                || moveValidator == null) {
            return;
        }
        int square = squareAt(event.getX(), event.getY());
        // Dropping on another square tries the move. Dropping back on the origin keeps the
        // selection for click-to-move unless the drag left the square first, and dropping off the
        // board clears it.
        if (dragging) {
            dragging = false;
            boardCanvas.setCursor(Cursor.DEFAULT);
            int from = dragFromSquare;
            if (square != -1 && square != from) {
                dragFromSquare = -1;
                tryMakeMove(from, square);
                return;
            }
            if (square == -1 || dragLeftSquare) {
                dragFromSquare = -1;
            }
        } else if (wasSelected) {
            dragFromSquare = -1;
        }
        redraw();
    }

    /**
     * The validator decides whether the gesture is a move, and null means rejected. An accepted
     * move is played on a copy of the shown position, so the result is visible at once before any
     * new state is applied. A rejected one just repaints the pieces where they were.
     */
    private void tryMakeMove(int from, int to) {
        Move move = moveValidator.pieceMoved(from, to);
        if (move != null && displayedPosition instanceof CompletePosition sourcePosition) {
            CompletePosition moved = new CompletePosition(sourcePosition);
            Resolver.executeMove(moved, move);
            displayedPosition = moved;
        }
        if (move != null && moveListener != null) {
            moveListener.accept(move);
        }
        redraw();
    }

    /**
     * A right press and release on the same square is a click, and on different squares it is a
     * drag. The modifier keys become a mode through ModifierKeys.selectMode. Releasing off the
     * board, or with no recorded start, does nothing.
     */
    private void onSecondaryReleased(MouseEvent event) {
        int from = rightPressSquare;
        rightPressSquare = -1;
        if (from != -1 && arrowListener != null) {
            int to = squareAt(event.getX(), event.getY());
            int mode = ModifierKeys.selectMode(event.isShiftDown(),
                    event.isControlDown(), event.isAltDown());
            if (to == from) {
                arrowListener.squareClicked(mode, from);
            } else if (to != -1) {
                arrowListener.squareDragged(mode, from, to);
            }
        }
    }

    /**
     * TranslationLookup values are used as hex digits without the leading '#', which is added here.
     */
    private static Color themeColor(String name) {
        return Color.web("#" + TranslationLookup.translate(name));
    }

    /**
     * The second key's value is parsed as the colour's opacity.
     */
    private static Color themeColorWithOpacity(String name, String opacityName) {
        return Color.web("#" + TranslationLookup.translate(name),
                Double.parseDouble(TranslationLookup.translate(opacityName)));
    }

    /**
     * Resolver and square listener of each mode that closed while they were set, so that showing
     * the mode again without configuring it brings them back.
     */
    private final Map<String, Object[]> modeListeners = new HashMap<>();

    @Override
    public void setMoveResolver(BoardListener.MoveResolver moveResolver) {
        onFxThread(() -> setMoveValidator(moveResolver));
    }

    @Override
    public void setSquareListener(BoardListener.SquareListener squareListener) {
        onFxThread(() -> setArrowListener(squareListener));
    }

    /** Called with the name of the mode that closes: its listeners are kept. */
    @Override
    public void saveModeListeners(String mode) {
        onFxThread(() -> modeListeners.put(mode, new Object[] {moveValidator, arrowListener}));
    }

    /** Called with the name of a mode shown again without being configured: its listeners return. */
    @Override
    public void restoreModeListeners(String mode) {
        onFxThread(() -> {
            Object[] listeners = modeListeners.get(mode);
            if (listeners != null) {
                setMoveValidator((BoardListener.MoveResolver) listeners[0]);
                setArrowListener((BoardListener.SquareListener) listeners[1]);
            }
        });
    }

    /** The modes set the listeners from any thread; the board changes on the FX thread. */
    private static void onFxThread(Runnable action) {
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * Only the evaluation bar is exposed; every other part yields an empty list.
     */
    public List<Node> getPartNodes(HelpActions.ChessBoardPart part) {
        return switch (part) {
            case EVALUATION_BAR ->
                    List.of(evalBar);
            default ->
                    List.of();
        };
    }
}
