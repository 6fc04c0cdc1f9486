/*
 * Shows a modal status window for the eboard connection, driven entirely by the `state` field.
 * With a connection check, `startSearch` sets SEARCHING, animates a wave over an empty board and
 * runs the check on a shared single-thread executor. `onSearchFinished` then moves to CONNECTED or
 * ERROR on the FX thread. `refresh` re-renders the message, status mark, button emphasis and board
 * from `state`. While connected, a 100 ms pause loop polls the position supplier, and final states
 * schedule a 3-second auto-close. Without a check, the window goes straight to DISCONNECTED and
 * only closes itself. Hiding the stage stops both timers.
 */
package com.sytania;

import com.sytania.Timing.ConnectionState;

import it.chesslab.chessboard.Position;
import it.chesslab.chessboard.SimplePosition;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.animation.AnimationTimer;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Dialogs about the status of connection with the eboard.
 *
 * <pre><code>
 * +-------------------------------------------------+
 * | (✓)  eBoard available: Millennium ChessLink     |
 * |                                                 |
 * | +---------------------------------------------+ |
 * | |                                             | |
 * | |                  BOARD                      | |
 * | |               SNAPSHOT                      | |
 * | |                                             | |
 * | +---------------------------------------------+ |
 * |                                                 |
 * |                    (Retry) (Close) (Ok)         |
 * +-------------------------------------------------+
 * </code></pre>
 */
public final class EboardConnectionDialog {

    /** Executor shared by all connection checks. */
    private static final ExecutorService EXECUTOR =
            ConcurrencyUtil.newSingleThreadExecutor(EboardConnectionDialog.class.getSimpleName());

    /** Wave brightness compared to the full-contrast palette, to keep the pieces readable. */
    private static final double WAVE_SCALE = 2.0 / 3.0;
    /** White translucent wash over the board while in error state. */
    private static final Color ERROR_TINT = Color.rgb(255, 255, 255, 0.5882352941176471);
    /**
     * Side of the square board panel set through `Controls.setSquareSize`.
     */
    private static final double BOARD_WIDTH = 260;
    /**
     * Minimum and maximum size of the mark pane; the status circle of radius 12 fills it exactly.
     */
    private static final double MARK_SIZE = 24;

    /** Null when showing the dialog only for the message, without waiting for the connection. */
    private final BooleanSupplier connectionCheck;
    /** Current position to show on the board. */
    private final Supplier<Position> positionSupplier;

    /**
     * Each instance owns its stage and widgets, so every call to a static show method builds a
     * fresh window.
     */
    private final Stage stage = new Stage();
    private final BoardView board = new BoardView(false);
    private final StackPane markPane = new StackPane();
    private final Label messageLabel = new Label();
    private final Button retryButton = new Button(Messages.get("BUTTON_EBOARD_CONNECTION_RETRY"));
    private final Button closeButton = new Button(Messages.get("BUTTON_EBOARD_CONNECTION_CLOSE"));
    private final Button okButton = new Button(Messages.get("BUTTON_EBOARD_CONNECTION_OK"));

    /** Animates the wave during the search. */
    private final AnimationTimer waveTimer = new AnimationTimer() {
        @Override
        public void handle(long now) {
            // Called on every animation frame while the timer runs; `updateWave` itself ignores
            // frames outside SEARCHING.
            updateWave();
        }
    };
    /** Polls the displayed position; restarted after each refresh of the position. */
    private final PauseTransition closeDelay = new PauseTransition(Duration.millis(100));

    /**
     * Null until `buildStage` assigns it, so the close and Escape handlers rely on `buildStage`
     * having finished before they fire.
     */
    private ConnectionState state;
    /**
     * Wall-clock start of the current search, used as the wave's time origin.
     */
    private long searchStartMillis;
    /** Last displayed position, kept to avoid useless board refreshes. */
    private Position lastPosition;

    /**
     * `connectionCheck` may be null, which selects the message-only mode in `buildStage`.
     */
    EboardConnectionDialog(BooleanSupplier connectionCheck, Supplier<Position> positionSupplier) {
        this.connectionCheck = connectionCheck;
        this.positionSupplier = positionSupplier;
    }

    /**
     * Shows the dialog of connection while
     * running the connection check in background and showing
     * a wave effect on the board during the search;
     * on success the current position is shown.
     */
    public static void showWithBoard(BooleanSupplier connectionCheck, Supplier<Position> positionSupplier,
            Window owner, List<String> stylesheets) {
        // Blocks until the stage closes, either by a button, Escape, the window's close control or
        // the auto-close.
        new EboardConnectionDialog(connectionCheck, positionSupplier)
                .buildStage(owner, stylesheets).showAndWait();
    }

    /**
     * Shows the dialog with only the message about the disabled eboard.
     */
    public static void showMessage(Window owner, List<String> stylesheets) {
        // null connectionCheck: connection status is not searched
        new EboardConnectionDialog(null, () -> null)
                .buildStage(owner, stylesheets).showAndWait();
    }

    /**
     * Must be called once per instance before showing, since owner and modality can only be set on
     * a stage not yet shown.
     */
    Stage buildStage(Window owner, List<String> stylesheets) {
        // Status icon: a colored circle with a glyph
        markPane.setMinSize(MARK_SIZE, MARK_SIZE);
        markPane.setMaxSize(MARK_SIZE, MARK_SIZE);
        // Status text
        messageLabel.setWrapText(true);
        messageLabel.setMaxWidth(226);
        HBox markRow = new HBox(markPane, messageLabel);
        markRow.getStyleClass().add("eboard-message-row");
        // Board view: square panel
        Controls.setSquareSize(board, BOARD_WIDTH);
        // The three buttons share one style and a minimum width of 90.
        for (Button button : new Button[] { retryButton, closeButton, okButton }) {
            button.getStyleClass().add("dialog-button");
            button.setMinWidth(90);
        }
        Region buttonSpacer = Widgets.spacer();
        HBox buttons = new HBox(buttonSpacer, retryButton, closeButton, okButton);
        buttons.getStyleClass().add("eboard-buttons");

        VBox content = new VBox(markRow, board, buttons);
        content.getStyleClass().addAll("dialog-root", "eboard-content");
        retryButton.setOnAction(event -> startSearch());
        closeButton.setOnAction(event -> closeStage());
        okButton.setOnAction(event -> closeStage());
        // Each finish of the 100 ms pause calls `refreshPosition`, which replays the pause,
        // forming a poll loop that runs while connected.
        closeDelay.setOnFinished(event -> refreshPosition());

        stage.setTitle(Messages.get("DIALOG_EBOARD_CONNECTION_TITLE"));
        // The owner is optional; without one the stage is modal to the whole application.
        if (owner != null) {
            stage.initOwner(owner);
        }
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        DialogScenes.centerStageOver(stage, owner);
        // The window's close button closes the dialog only when the state allows it
        Scene scene = DialogScenes.createWindowScene(stage, content, stylesheets,
                () -> { if (state.canClose()) { closeStage(); } });
        // A filter sees Escape before the controls do, and consuming it always keeps it from
        // reaching them, even when the dialog stays open.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                if (state.canClose()) {
                    closeStage();
                }
                event.consume();
            }
        });
        stage.setScene(scene);
        // Stopping the timer and the poll here ends per-frame and per-100-ms work however the
        // stage was closed.
        stage.setOnHidden(event -> {
            waveTimer.stop();
            closeDelay.stop();
        });

        // Message-only mode: no background work, DISCONNECTED at once, then a 3-second auto-close.
        if (connectionCheck == null) {
            state = ConnectionState.DISCONNECTED;
            refresh();
            scheduleAutoClose();
        } else {
            startSearch();
        }
        return stage;
    }

    /** Starts the search, refreshes the position after the check, and schedules the automatic close. */
    private void startSearch() {
        // `state` is set before `refresh` so the searching text and an empty board are shown at
        // once.
        state = ConnectionState.SEARCHING;
        // Clearing `lastPosition` keeps a position from an earlier connection from being shown
        // after Retry.
        lastPosition = null;
        searchStartMillis = System.currentTimeMillis();
        refresh();
        waveTimer.start();
        // Copied into a local so this task keeps its own start time even if Retry later overwrites
        // the field.
        long searchStart = searchStartMillis;
        // The executor has a single thread, so a Retry during a running check queues behind it,
        // and each task later reports its own result.
        EXECUTOR.execute(() -> {
            boolean connected = false;
            try {
                connected = connectionCheck.getAsBoolean();
                Timing.sleepRemainder(searchStart);
            } finally {
                boolean result = connected;
                // The result is copied to an effectively final local because the lambda cannot
                // capture the reassigned `connected`.
                Platform.runLater(() -> onSearchFinished(result));
            }
        });
    }

    private void onSearchFinished(boolean connected) {
        // The user may have closed the window during the check; the late result is dropped.
        if (!stage.isShowing()) {
            return;
        }
        waveTimer.stop();
        state = connected ? ConnectionState.CONNECTED : ConnectionState.ERROR;
        refresh();
        if (connected) {
            refreshPosition();
            // Only success starts polling and auto-close; ERROR stays open for Retry or Close.
            scheduleAutoClose();
        }
    }

    /**
     * Schedules the automatic close of the dialog after 3 seconds,
     * if the state has not changed in the meantime.
     */
    private void scheduleAutoClose() {
        // Captured so that a later state change cancels this close. For example, CONNECTED at 0 s,
        // then Retry at 1 s, gives SEARCHING at 3 s, so the stage stays open.
        ConnectionState scheduledState = state;
        PauseTransition delay = new PauseTransition(
                Duration.millis(3000));
        delay.setOnFinished(event -> {
            if (stage.isShowing() && state == scheduledState) {
                closeStage();
            }
        });
        delay.play();
    }

    private void updateWave() {
        if (state != ConnectionState.SEARCHING) {
            return;
        }
        double[] weights = Timing.computeHighlightWeights(
                System.currentTimeMillis() - searchStartMillis);
        // One weight per square of the 8×8 board, each scaled by two thirds; for example, 0.9
        // becomes 0.6.
        for (int square = 0; square < 64; square++) {
            weights[square] *= WAVE_SCALE;
        }
        board.setHighlightWeights(
                Widgets.colorFrom("EBOARD_CONNECTION_WAVE"), weights);
    }

    /**
     * Shows the current position in the board during the dialog.
     * Refreshed only while open and connected.
     */
    private void refreshPosition() {
        // Returning here also ends the 100 ms loop, because the pause is not replayed.
        if (!stage.isShowing() || state != ConnectionState.CONNECTED) {
            return;
        }
        Position position = positionSupplier.get();
        // Identity comparison: a supplier returning the same object skips the redraw, and a null
        // position keeps the last one on screen.
        if (position != null && position != lastPosition) {
            lastPosition = position;
            updateBoard();
        }

        // Restarted on every call, so the board is polled about every 100 ms while the dialog is
        // open and connected.
        closeDelay.playFromStart();
    }

    private void closeStage() {
        stage.close();
    }

    private void refresh() {
        // The text combines the current state with the configured model and port, read afresh on
        // every refresh.
        messageLabel.setText(EboardTexts.getConnectionStatusText(state,
                EboardFacade.getEboardModel(),
                Settings.getEboardPort()));
        markPane.getChildren().setAll(createMarkNodes());
        Widgets.markDanger(retryButton, state.isError());
        Widgets.markDanger(closeButton, state.isError());
        Widgets.markDanger(okButton, state.isFinal());
        // Enter triggers Retry after an error and Ok once finished
        retryButton.setDefaultButton(state.isError());
        okButton.setDefaultButton(state.isFinal());
        if (state.isError()) {
            retryButton.requestFocus();
        } else if (okButton.isVisible()) {
            okButton.requestFocus();
        }
        // The board is redrawn last, so it matches the state just shown in the message.
        updateBoard();
    }

    /**
     * Shows the position in the board; resets the wave effect outside the search
     * and shows the color tinting only in the error state.
     */
    private void updateBoard() {
        // While searching, the board speaks through the wave alone:
        Position showPosition = state == ConnectionState.SEARCHING || lastPosition == null
                ? new SimplePosition()
                : lastPosition;
        // The board state is replaced in full each time, so switching from SEARCHING to CONNECTED
        // shows the empty board until the first poll finds a position.
        board.applyState(new BoardChange(showPosition, null, null, null, null, null, null, 0));
        // clear the wave weights:
        if (state != ConnectionState.SEARCHING) {
            // Leaving SEARCHING clears the wave weights left by the last animation frame.
            board.setHighlightWeights((Color) null, null);
        }
        // Passing null removes the error wash as soon as the state leaves ERROR, for example on
        // Retry.
        board.setOverlayColor(state == ConnectionState.ERROR ? ERROR_TINT : null);
    }

    /**
     * Creates the status icon: a colored circle with a check mark,
     * a minus, or a cross inside.
     */
    private List<Node> createMarkNodes() {
        // An empty list clears the mark pane through `setAll`, so no icon shows during the search.
        if (state == ConnectionState.SEARCHING) {
            return List.of();
        }
        // The circle's color is looked up by the state's message key; radius 12 makes it 24 wide,
        // matching MARK_SIZE.
        Circle circle = new Circle(12, Widgets.colorFrom(state.getMessageKey()));
        SVGPath path = new SVGPath();
        // The default branch draws the cross for ERROR and for any other non-searching state.
        path.setContent(switch (state) {
            // Check
            case CONNECTED  -> "M6.5 12.5l4 4 7-8";
            // Minus
            case DISCONNECTED -> "M7 12h10";
            // ERROR
            default        -> "M8 8l8 8 M16 8l-8 8";
        });
        path.getStyleClass().add("eboard-mark-glyph");
        return List.of(circle, path);
    }

}
