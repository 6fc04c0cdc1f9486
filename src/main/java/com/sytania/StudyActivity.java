/*
 * Runs a study mode in which the user can only watch. configure passes the chosen exercise ids to
 * the rest of the app and switches off move entry on the board. advance replays the positions of
 * the current scoresheet one at a time on a background thread, with a 700 ms pause between them.
 * The navigation methods do nothing while a replay runs. A generation counter, bumped by
 * onRefresh, lets a running replay notice that it is stale, and it stops a stale replay from
 * clearing the running flag of a newer one.
 */
package com.sytania;

import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Position;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.Validate;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class StudyActivity extends BoardController implements KeyHandler {

  public static final String STUDY_MODE = "STUDY";

  public static final String EXERCISE_IDS_KEY = "EXERCISE_IDS";

  public static final String FROM_TRAINING_KEY = "FROM_TRAINING";

  private static final long DELAY_MS = 700L;

  /**
   * This is static and single-threaded, so replays from every instance run one after another. A
   * new replay can wait up to one DELAY_MS pause while a stale replay finishes its sleep.
   */
  private static final ExecutorService EXECUTOR =
      ConcurrencyUtil.newSingleThreadExecutor(StudyActivity.class.getSimpleName());

  /**
   * Volatile because advance sets it on the caller's thread and the replay thread clears it in its
   * finally block. Every navigation method checks it.
   */
  private volatile boolean running = false;

  /**
   * Each onRefresh increments this. A replay keeps the value it started with and stops once the
   * current value differs.
   */
  private final AtomicInteger generation = new AtomicInteger();

  public StudyActivity() {
    super(STUDY_MODE);
  }

  @Override
  public void configure(final Map<String, Object> params) {
    Validate.notNull(params);

    // A List value is turned into Strings by casting each element, so a non-String element throws
    // ClassCastException. A missing or non-list value gives an empty filter. For example, ["a",
    // "b"] stays ["a", "b"].
    final List<String> filter =
        params.get(EXERCISE_IDS_KEY) instanceof List ids ? ids.stream().map(String.class::cast).toList() : List.of();

    // Only Boolean.TRUE counts, so a missing key or the string "true" gives false.
    final boolean fromTraining = Boolean.TRUE.equals(params.get(FROM_TRAINING_KEY));
    EventDispatcher.getInstance().dispatch(new SelectNamesCommand(filter, fromTraining));
    
    // Moves made on the board are ignored and no square listener is set.
    ChessController.getInstance().listener().setMoveResolver(new BoardListener.MoveResolver() {

      @Override
      public Move pieceMoved(final int fromIndex, final int toIndex) {
        return null;
      }
    });
    
    ChessController.getInstance().listener().setSquareListener(null);
  }

  @Override
  public void onRefresh() {
    // The counter is incremented even when no replay runs, so a replay that is still queued on
    // EXECUTOR also finds itself stale.
    generation.incrementAndGet();
    if (running) {
      running = false;
      // The replay thread will not send this flag again, because its finally block sees the
      // changed generation.
      EventDispatcher.getInstance().dispatch(new FlagCommand(false));
    }
  }

  public void advance() {
    if (running) {
      return;
    }
    // The query result is cast without a check, on the assumption that it holds ScoresheetPosition
    // elements.
    final List<ScoresheetPosition> scoresheetPositions = (List<ScoresheetPosition>) (List<?>) EventDispatcher.getInstance().query(new PositionsQuery());
    if (scoresheetPositions.isEmpty()) {
      return;
    }
    // A single position is shown at once as the last one, without setting running or using the
    // executor.
    if (scoresheetPositions.size() == 1) {
      EventDispatcher
          .getInstance()
          .dispatch(new PositionCommand(scoresheetPositions.getFirst(), scoresheetPositions, true));
      return;
    }
    running = true;
    EventDispatcher.getInstance().dispatch(new FlagCommand(true));
    // Read after the flag is raised. Any onRefresh from here on makes this replay stale.
    final int startGeneration = generation.get();
    EXECUTOR.execute(() -> {
      try {
        for (int i = 0; i < scoresheetPositions.size(); i++) {
          // Checked before each position. With 3 positions and an onRefresh during the first
          // pause, the loop returns at i = 1.
          if (generation.get() != startGeneration) {
            return;
          }
          // True only for the final index, for example i = 2 when there are 3 positions.
          final boolean last = i == scoresheetPositions.size() - 1;
          EventDispatcher
              .getInstance()
              .dispatch(
                  new PositionCommand(
                      scoresheetPositions.get(i),
                      scoresheetPositions,
                      last,
                      () -> generation.get() == startGeneration));
          // There is no pause after the last position, so 3 positions take two pauses, about 1400
          // ms. A false result, which means shutdown, ends the replay early.
          if (!last && !ConcurrencyUtil.sleepUnlessShutdown(DELAY_MS)) {
            return;
          }
        }
      } finally {
        // Only the replay that is still current clears running. A stale one leaves the state to
        // whoever made it stale.
        if (generation.get() == startGeneration) {
          running = false;
          EventDispatcher.getInstance().dispatch(new FlagCommand(false));
        }
      }
    });
  }

  public void stepBack() {
    if (!running) {
      EventDispatcher.getInstance().dispatch(new ResetCommand2());
    }
  }

  public void selectMove(final int index) {
    if (!running) {
      EventDispatcher.getInstance().dispatch(new SecondIndexCommand(index));
    }
  }

  public void selectLine(final int index) {
    if (!running) {
      EventDispatcher.getInstance().dispatch(new IndexCommand(index));
    }
  }

  public void goHome() {
    if (!running) {
      EventDispatcher.getInstance().dispatch(new RefreshCommand2());
    }
  }

  public void goEnd() {
    if (!running) {
      EventDispatcher.getInstance().dispatch(new ActionCommand());
    }
  }

  public void jumpToMove(final int ply) {
    if (!running) {
      EventDispatcher.getInstance().dispatch(new SelectIndexCommand(ply));
    }
  }

  public void openTraining() {
    ModeManager.getInstance().openMode(TrainingActivity.TRAINING_MODE);
  }

  @Override
  public boolean isInteractive() {
    return false;
  }

  @Override
  public boolean onKey(final KeyAction action) {
    // Both arrows are reported as consumed even when a running replay makes the call do nothing.
    if (action == KeyAction.ARROW_LEFT) {
      stepBack();
      return true;
    }
    if (action == KeyAction.ARROW_RIGHT) {
      advance();
      return true;
    }
    return false;
  }

  @Override
  protected Action computeAction(final Position position, final boolean checkmate) {
    return Action.IGNORE;
  }

  @Override
  protected Action computeActionForIndex(final Position position, final int idx) {
    return Action.IGNORE;
  }
}
