/*
 * Runs a two-sided chess clock over ChessClock with optional multi-stage time controls. start
 * launches a countdown loop on this clock's own executor. Ticks, pauses and moves charge elapsed
 * time under the object lock, and a generation counter makes the loop exit after any stop.
 * Completing a stage adds the next stage's start time, and a move adds the stage increment. The
 * first side to reach zero is reported once through SetLevelCommand, and every change is pushed to
 * the injected Connector with the running colour.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.ChessClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

/**
 * Game clock built on {@link ChessClock}: it counts down the running side on a background worker,
 * adds increments and the time of later time-control stages, reports a flag fall, runs an
 * optional low-time callback and publishes every change to its {@link Connector}.
 */
public final class GameClock {

    /** Worker that counts down the running side. */
    private final ExecutorService executor;

    /** No colour. */
    private static final int NONE = -1;

    /**
     * Row 0 is white and row 1 black. Each row lists stages in order, and a stage of -1 moves is
     * open-ended. Null means no clock.
     */
    private TimeControl[][] timeControls;
    /**
     * Moves played by each colour, reset to zero with every new set of controls.
     */
    private int[] movesDone;

    private ChessClock chessClock;

    /**
     * NONE when no side is running.
     */
    private int activeColor;
    /**
     * The first flagged colour, kept until reset so that a flag is reported only once.
     */
    private int loserColor;

    /** Incremented whenever the running side stops, so that a stale countdown ends. */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Time of the last charge. Each update subtracts now minus this and then advances it, so no
     * interval is counted twice.
     */
    private long lastTickMillis;
    /**
     * Read for every time charge; being package-visible, it can be replaced from the same package.
     */
    LongSupplier timeSource = System::currentTimeMillis;

    /**
     * Must be set before the first publish, which setTimeControls already triggers through reset.
     */
    @Inject
    private Connector listener;
    private static final boolean SHOW_CLOCK = true;
    private static final boolean SHOW_SCORE = false;

    public GameClock() {
        this(null);
    }

    public GameClock(String name) {
        executor = ConcurrencyUtil.newSingleThreadExecutor(GameClock.class.getSimpleName() + (name == null ? "" : "-" + name));
    }

    /** Colour whose low time triggers {@link #lowTimeCallback}. */
    private int warnedColor = NONE;
    /**
     * Until setTimeControls runs, this is the threshold for a zero start time.
     */
    private long lowTimeThreshold = LowTimeWarning.thresholdFor(0L);
    private Runnable lowTimeCallback;
    private boolean lowTimeFired;

    void setTimeControls(TimeControl[] white, TimeControl[] black) {
        setTimeControls(white, black, NONE, null);
    }

    /**
     * Sets the time-control stages of both sides (null {@code white} for no clock) and the
     * callback run once when {@code warnColor} falls below its low-time threshold.
     */
    synchronized void setTimeControls(TimeControl[] white, TimeControl[] black, int warnColor, Runnable onLowTime) {
        // black is used only when white is non-null; a null white also drops the move counts.
        if (white != null) {
            timeControls = new TimeControl[][]{white, black};
            movesDone = new int[]{0, 0};
        } else {
            timeControls = null;
            movesDone = null;
        }
        this.warnedColor = white != null && Chess.isColor(warnColor) ? warnColor : NONE;
        // The threshold comes from the warned side's first-stage start time. The callback is kept
        // only when the threshold is below that start, so with a 300000 ms start it is kept only
        // if thresholdFor(300000) is under 300000.
        long startMillis = this.warnedColor == NONE ? 0L : toMillis(timeControls[this.warnedColor][0].getClock());
        lowTimeThreshold = LowTimeWarning.thresholdFor(startMillis);
        lowTimeCallback = this.warnedColor != NONE && lowTimeThreshold < startMillis ? onLowTime : null;
        lowTimeFired = false;
        // Every new set of controls restarts both clocks and ends any running countdown.
        reset();
    }

    /** Hours, minutes and seconds in milliseconds. */
    private static long toMillis(int[] hms) {
        // Example: {1, 30, 0} gives 3600000 + 1800000 = 5400000 ms.
        return hms[0] * 3600000L + hms[1] * 60000L + hms[2] * 1000L;
    }

    /** The stage that applies to the moves played by {@code color}; -1 moves marks the last stage. */
    private TimeControl currentControl(int color) {
        int moves = movesDone[color];
        int total = 0;
        for (int index = 0; index < timeControls[color].length; index++) {
            int stageMoves = timeControls[color][index].getMovesPerPeriod();
            if (stageMoves == -1) {
                return timeControls[color][index];
            }
            total += stageMoves;
            // Stage move counts are summed in order. With stages of 40 and -1 moves, moves 0 to 39
            // use stage 0 and move 40 onward uses stage 1.
            if (moves < total) {
                return timeControls[color][index];
            }
        }
        // Reached only when every stage has a fixed count and the moves played exceed their sum.
        throw new IllegalStateException();
    }

    private synchronized void reset() {
        if (timeControls != null) {
            chessClock = new ChessClock();
            chessClock.setClock(0, timeControls[0][0].getClock());
            chessClock.setClock(1, timeControls[1][0].getClock());
        } else {
            chessClock = null;
        }
        activeColor = NONE;
        loserColor = NONE;
        // Bumping the generation ends any countdown loop still running.
        generation.incrementAndGet();
        // Publishes a stopped clock; with no controls the Connector receives a null ChessClock.
        publish(false);
    }

    int getWhiteTime() {
        // ChessClock time in milliseconds, narrowed to int; 0 without a clock.
        return chessClock != null ? (int) chessClock.getTime(0) : 0;
    }

    int getBlackTime() {
        return chessClock != null ? (int) chessClock.getTime(1) : 0;
    }

    int getWhiteIncrement() {
        return movesDone != null ? currentControl(0).getIncrement() * 1000 : 0;
    }

    int getBlackIncrement() {
        return movesDone != null ? currentControl(1).getIncrement() * 1000 : 0;
    }

    /** Moves the running side still has to play in its stage; 0 without a clock or in the last stage. */
    int getMovesToNextControl() {
        if (movesDone == null) {
            return 0;
        }
        // Requires a running side, since activeColor indexes movesDone.
        int moves = movesDone[activeColor];
        int total = 0;
        for (int index = 0; index < timeControls[activeColor].length; index++) {
            int stageMoves = timeControls[activeColor][index].getMovesPerPeriod();
            if (stageMoves == -1) {
                return 0;
            }
            total += stageMoves;
            if (moves < total) {
                // Example: with stages of 40 and 20 moves and 45 played, total reaches 60 at the
                // second stage, so 15 remain.
                return total - moves;
            }
        }
        throw new IllegalStateException();
    }

    /** Starts the countdown of {@code color}; nothing without a clock. */
    synchronized void start(int color) {
        // Starting again without a stop is refused, as is any value that is not a colour.
        if (this.activeColor != NONE) {
            throw new IllegalStateException();
        }
        if (!Chess.isColor(color)) {
            throw new IllegalArgumentException();
        }
        if (chessClock != null) {
            this.activeColor = color;
            lastTickMillis = timeSource.getAsLong();
            // The loop lives only while the generation still equals this captured value.
            int current = generation.get();
            executor.execute(() -> tick(current));
        }
    }

    /** Countdown loop, every 100 ms until the generation changes, the flag falls or shutdown. */
    private void tick(int runGeneration) {
        // A pause, a move or a reset bumps the generation, so the loop exits on its next check.
        while (this.generation.get() == runGeneration) {
            Integer loser = update(runGeneration, false);
            if (loser != null) {
                // Reported from the worker thread outside the clock lock; endRun then stops the
                // run.
                EventDispatcher.getInstance().dispatch(new SetLevelCommand(loser.intValue()));
                endRun(runGeneration);
                break;
            }
            if (!ConcurrencyUtil.sleepUnlessShutdown(100L)) {
                break;
            }
        }
    }

    private synchronized void endRun(int runGeneration) {
        // A stop between update and here has already cleared the state, so nothing is done twice.
        if (this.generation.get() != runGeneration) {
            return;
        }
        publish(false);
        activeColor = NONE;
        this.generation.incrementAndGet();
    }

    /**
     * Charges the elapsed time to the running side, adding its increment when {@code moveMade};
     * returns the flagged colour the first time a side reaches zero, otherwise null.
     */
    private synchronized Integer update(int runGeneration, boolean moveMade) {
        if (this.generation.get() != runGeneration) {
            return null;
        }
        long now = timeSource.getAsLong();
        chessClock.decTime(activeColor, (int) (now - lastTickMillis));
        lastTickMillis = now;
        // An exact comparison with zero after the elapsed time is charged.
        boolean flagged = chessClock.getTime(activeColor) == 0L;
        // A side that has just flagged gets no increment. The stage is chosen before the move is
        // counted, since halt calls addMove after update.
        if (moveMade && !flagged) {
            TimeControl control = currentControl(activeColor);
            chessClock.incTime(activeColor, control.getIncrement() * 1000);
        }
        // Only the first flag is returned; loserColor stays set until reset.
        if (flagged && loserColor == NONE) {
            loserColor = activeColor;
            publish(false);
            return loserColor;
        }
        // Fires at most once per setTimeControls and only for the warned colour. It runs under the
        // clock lock on whichever thread charged the time.
        if (lowTimeCallback != null && !lowTimeFired && activeColor == warnedColor && chessClock.getTime(activeColor) < lowTimeThreshold) {
            lowTimeFired = true;
            lowTimeCallback.run();
        }
        publish(true);
        return null;
    }

    /** Stops the running side without a move; returns the flagged colour, if any. */
    Integer pause() {
        // A pause adds no increment and counts no move.
        return halt(false);
    }

    /**
     * Records a move of {@code color}: with a stopped clock it only counts the move, otherwise it
     * stops the running side, which must be {@code color}.
     */
    synchronized Integer moveMade(int color) {
        // With a stopped clock the move is only counted, which can still add a stage's time.
        // Without any clock the call falls through to halt, which does nothing.
        if (chessClock != null && activeColor == NONE) {
            addMove(color);
            publish(false);
            return null;
        }
        // While a countdown runs, a move by the other side is refused.
        if (activeColor != NONE && activeColor != color) {
            throw new IllegalStateException();
        }
        return halt(true);
    }

    /** Counts a move of {@code color}, adding the next stage's time when a stage is completed. */
    private void addMove(int color) {
        // Counts first, then adds the next stage's start time exactly at a stage boundary. With
        // stages of 40 and -1 moves, the 40th move adds stage 1's start time.
        int moves = ++movesDone[color];
        int total = 0;
        for (int index = 0; index < timeControls[color].length; index++) {
            int stageMoves = timeControls[color][index].getMovesPerPeriod();
            if (stageMoves != -1) {
                total += stageMoves;
                if (moves == total) {
                    int[] hms = timeControls[color][index + 1].getClock();
                    int hours = hms[0];
                    int minutes = hms[1];
                    int seconds = hms[2];
                    chessClock.incTime(color, hours * 3600000 + minutes * 60000 + seconds * 1000);
                }
            }
        }
    }

    private synchronized Integer halt(boolean moveMade) {
        // The order matters: charge the time, count the move, publish as stopped, then clear
        // activeColor and bump the generation so that the loop exits.
        if (chessClock != null && activeColor != NONE) {
            Integer loser = update(generation.get(), moveMade);
            if (moveMade) {
                addMove(activeColor);
            }
            publish(false);
            activeColor = NONE;
            generation.incrementAndGet();
            return loser;
        }
        return null;
    }

    private void publish(boolean running) {
        // The running colour is passed only while running, otherwise null, together with the
        // low-time threshold.
        listener.clockChanged(chessClock, running ? Integer.valueOf(activeColor) : null, lowTimeThreshold);
    }
}
