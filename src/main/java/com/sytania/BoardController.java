/*
 * Base for components that react to an electronic board while they are active. The constructor
 * registers three listeners on the shared dispatcher: game results go to onGameResult, new
 * positions are evaluated by computeAction, and board commands by computeActionForIndex. A WAIT
 * answer for a position is evaluated again after a pause on a shared background executor, with
 * ended set, unless a newer position has arrived, which positionVersion detects. Repeated position
 * errors sound only once until another action is handled, while command results always sound.
 */
package com.sytania;

import it.chesslab.chessboard.GameResult;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Position;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Base class of the components that react to the positions and commands of the electronic board.
 * Each subclass computes an {@link Action} from a position ({@link #computeAction}) or from a
 * command ({@link #computeActionForIndex}); this base plays the matching sound, evaluates again
 * after a pause a position that answered {@link Action#WAIT}, and keeps an error from sounding
 * twice in a row.
 */
public abstract class BoardController extends BaseComponent {

    /** Outcome of evaluating a board position or command. */
    public enum Action {
        CONFIRM,
        ERROR,
        IGNORE,
        /**
         * For a position this schedules a second evaluation instead of any sound; for a command it
         * is silent.
         */
        WAIT
    }

    /** Set once an error has been sounded, until an evaluation gives another action. */
    private volatile boolean errorReported = false;

    /** Counts board positions, so that a delayed evaluation overtaken by a newer position is dropped. */
    private final AtomicLong positionVersion = new AtomicLong();

    /**
     * Static, so every controller queues its delayed work on this one executor.
     */
    private static final ExecutorService waitExecutor = ConcurrencyUtil.newSingleThreadExecutor(BoardController.class.getSimpleName());

    /** Identifier of the component. */
    protected BoardController(String name) {
        super(name);
        // These listeners are never removed in this class; isActive gates each event instead.
        EventDispatcher.getInstance().addListener("GAME_RESULT_CHANGED", event -> {
            if (isActive()) {
                onGameResult((GameResult) event.getNewValue());
            }
        });
        EventDispatcher.getInstance().addListener("EBOARD_CHANGE_POSITION", event -> {
            // Bumped even while inactive, so a delayed evaluation scheduled before a deactivation
            // is dropped as well.
            long version = positionVersion.incrementAndGet();
            if (isActive()) {
                EboardEvent eboardEvent = (EboardEvent) event.getNewValue();
                Action action = computeAction(eboardEvent.getPosition(), false);
                if (action == Action.WAIT) {
                    scheduleEvaluation(eboardEvent.getPosition(), version);
                } else {
                    onKey(action);
                }
            }
        });
        EventDispatcher.getInstance().addListener("EBOARD_COMMAND", event -> {
            if (isActive()) {
                EboardEvent eboardEvent = (EboardEvent) event.getNewValue();
                Action action = computeActionForIndex(eboardEvent.getPosition(),
                        eboardEvent.getSquare());
                // A confirmed command clears the error memory so the next position error sounds.
                // Command errors bypass onKey and always sound.
                if (action == Action.CONFIRM) {
                    resetErrorFlag();
                }
                handleAction(action);
            }
        });
    }

    private void scheduleEvaluation(Position position, long version) {
        // Dopo 1500 ms la posizione si valuta di nuovo, se nel frattempo non ne e' arrivata un'altra.
        waitExecutor.execute(() -> {
            if (!ConcurrencyUtil.sleepUnlessShutdown(1500)) {
                return;
            }
            // Runs only if still active and no newer position arrived. If version 5 is scheduled
            // and version 6 arrives within 1500 ms, then 6 == 5 fails and the stale evaluation is
            // dropped.
            if (isActive() && positionVersion.get() == version) {
                // Here ended is true. A second WAIT reaches handleAction and is silent, with no
                // further retry.
                onKey(computeAction(position, true));
            }
        });
    }

    private void onKey(Action action) {
        // The first ERROR sounds and sets the flag. Later ERRORs stay silent until another action
        // reaches this method and clears it.
        if (action == BoardController.Action.ERROR) {
            if (!errorReported) {
                errorReported = true;
                SoundPlayer.playError();
            }
        } else {
            errorReported = false;
            handleAction(action);
        }
    }

    /** Lets the next error sound again. */
    protected final void resetErrorFlag() {
        errorReported = false;
    }


    /** Suspends the board clock and plays the move. */
    protected static void applyMove(Move move) {
        suspendClock();
        SoundPlayer.playMove(move);
    }

    /** True when the engine support is present and enabled. */
    protected static boolean isAnalysisEnabled() {
        // Missing support counts as disabled.
        EngineInfo engine = EventDispatcher.getInstance().getContext().getBean(EngineStatus2.class).getEngine();
        return engine != null && engine.isEnabled();
    }

    /** Runs at once, or in the background after a delay when analysis is enabled. */
    protected static void runAfterDelay(Runnable runnable) {
        // Without analysis the runnable runs at once on the caller's thread. With analysis it runs
        // on the shared executor after the delay from MoveRecorder.ratingFor, and not at all if
        // the sleep ends early.
        if (!isAnalysisEnabled()) {
            runnable.run();
        } else {
            waitExecutor.execute(() -> {
                if (ConcurrencyUtil.sleepUnlessShutdown(MoveRecorder.ratingFor(SoundPlayer.isNotationReady()))) {
                    runnable.run();
                }
            });
        }
    }

    /** Suspends the board clock. */
    protected static void suspendClock() {
        EventDispatcher.getInstance().getContext().getBean(EboardManager.class).takeBack();
    }

    /** Resumes the board clock. */
    protected static void resumeClock() {
        EventDispatcher.getInstance().getContext().getBean(EboardManager.class).resetSetup();
    }

    /** Plays the sound of a confirmation or of an error; other actions are silent. */
    private void handleAction(Action action) {
        if (action == Action.CONFIRM) {
            SoundPlayer.playConfirm();
        } else if (action == Action.ERROR) {
            SoundPlayer.playError();
        }
    }

    /**
     * Waits for the board to be set up in the game's position: the setup starts again from
     * revision 0, and computeAction starts the game once the board matches.
     */
    protected static void waitForBoardSetup() {
        resumeClock();
    }

    /** Clears the error memory and resumes the clock when the component is deactivated. */
    @Override
    protected void onActiveChanged(boolean active) {
        // Cleared on both activation and deactivation, so the first error after a switch always
        // sounds.
        errorReported = false;
        if (!active) {
            resumeClock();
        }
    }

    /** Reaction to the end of the game; nothing by default. */
    void onGameResult(GameResult result) {
    }

    /** Stops the board driver when it is ready, otherwise gives the controller the board as position source. */
    public void toggleClock() {
        EboardManager board = EventDispatcher.getInstance().getContext().getBean(EboardManager.class);
        if (board.isDriverReady()) {
            board.stopDriver();
            ChessController.getInstance().clearGame();
        } else {
            // The cast gives the method reference the BooleanSupplier target type for
            // setPositionSource.
            ChessController.getInstance().setPositionSource((BooleanSupplier) board::isAvailable, board::getPosition);
        }
    }

    /**
     * Computes the action for a board position; {@code ended} is true when the position is
     * evaluated again after a {@link Action#WAIT}.
     */
    protected abstract Action computeAction(Position position, boolean ended);

    /** The action for a position, evaluated as a fresh one. */
    public final Action evaluate(Position position) {
        return computeAction(position, false);
    }

    /**
     * Returns 1 when {@code takeBack} is set and the automatic-queen setting is on, otherwise the
     * controller's index following {@code from}.
     */
    protected static int resolveIndex(int from, boolean takeBack) {
        // In this case the index is fixed at 1 and the controller is not asked.
        if (takeBack && Settings.isAutoQueen()) {
            return 1;
        }
        return ChessController.getInstance().nextIndex(from);
    }

    /** The action for a move decision. */
    protected static Action toAction(MoveDecision decision) {
        return switch (decision) {
            // These become IGNORE, so they are silent but still clear the error memory in onKey.
            case DONE, BACK, NOTHING -> Action.IGNORE;
            case INVALID -> Action.ERROR;
            case WAIT -> Action.WAIT;
        };
    }

    /** True by default. */
    public boolean isInteractive() {
        return true;
    }

    /** False by default. */
    public boolean hasPendingWork2() {
        return false;
    }

    /** Computes the action for a board command with the given value. */
    protected abstract Action computeActionForIndex(Position position, int autoConfirm);
}
