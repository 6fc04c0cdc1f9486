/*
 * Controls the training mode. configure either resumes an open session or closes it. Exercise
 * series, tactics and single puzzles are started by building a GameLoadResult and passing its
 * games to startGames. Repertoire work is handed to the repertoire mode. Whether a session is open
 * is read from the injected SessionState and changed only by dispatching SetSessionOpenCommand.
 * While the session is closed, board actions are ignored and the mode is not interactive.
 * startGames calls configure again with a GAMES entry, so the superclass sets up the games before
 * the session is opened.
 */
package com.sytania;

import com.sytania.Connector.ConnectorStatus;
import com.sytania.RepertoireTrainer.Mode;
import com.sytania.PracticeState.Goal;
import com.sytania.SessionState.Page;

import it.chesslab.chessboard.Position;
import it.ghero.commons.Validate;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TrainingActivity extends GameScreenController {

  public static final String TRAINING_MODE = "TRAINING";

  /**
   * Source of the session-open flag, the support page and today's statistics.
   */
  @Inject private SessionState trainingState;
  /**
   * Provides the current game configuration, its readiness and the connector status that
   * finishGame reads.
   */
  @Inject private EboardService gameSession;

  public TrainingActivity() {
    super(TRAINING_MODE);
  }

  @Override
  public void configure(final Map<String, Object> params) {
    Validate.notNull(params);
    // startGames supplies GAMES, so this path only lets the superclass configure those games and
    // skips the resume logic.
    if (params.get("GAMES") != null) {
      super.configure(params);
      return;
    }
    final GameInfo kingConfig = gameSession.getCurrentGame();
    // A session is resumed only when it is open and the game uses an engine. A null game takes the
    // closing path below.
    if (trainingState.getSessionOpen() && kingConfig != null && kingConfig.isEngineBacked()) {
      updateClock();
      refreshBoard();
      // A new game starts only when the service reports that it is ready. Otherwise the restored
      // board is left as it is.
      if (gameSession.isMoveReady()) {
        startNewGame();
      }
      return;
    }
    // No session to resume: clear the move resolver and close the session.
    ChessController.getInstance().listener().setMoveResolver(null);
    EventDispatcher.getInstance().dispatch(new SetSessionOpenCommand(false));
  }

  @Override
  protected void onShow() {
    // With no session open, the page stored in the session state is shown again; an open
    // session's game goes back on the board.
    if (!trainingState.getSessionOpen()) {
      EventDispatcher.getInstance().dispatch(new SetPageCommand(trainingState.getPage()));
    } else {
      super.onShow();
    }
  }

  @Override
  protected Action computeAction(final Position position, final boolean checkmate) {
    // While no session is open, every board action becomes IGNORE, whatever the superclass would
    // decide.
    return trainingState.getSessionOpen() ? super.computeAction(position, checkmate) : Action.IGNORE;
  }

  @Override
  public boolean isInteractive() {
    return trainingState.getSessionOpen() && super.isInteractive();
  }

  @Override
  public Action computeActionForIndex(final Position position, final int idx) {
    return trainingState.getSessionOpen() ? super.computeActionForIndex(position, idx) : Action.IGNORE;
  }

  public void setPage(final Page page) {
    // The tactics archive is prepared before the page is shown. Its boolean result is not checked
    // here.
    if (page == Page.TACTICS) {
      TacticsArchive.ensureTacticsArchive();
    }
    EventDispatcher.getInstance().dispatch(new SetPageCommand(page));
  }

  /**
   * Switches to this mode, ends a finished game and shows the {@code page} when no session is
   * open.
   */
  public void openPage(final Page page) {
    // requestMode may be refused, so isActive is checked again and the call does nothing if the
    // mode did not change.
    if (!isActive()) {
      ModeManager.getInstance().requestMode(TRAINING_MODE);
      if (!isActive()) {
        return;
      }
    }
    // finishGame may close the session, so the session flag must be read after it.
    finishGame();
    if (!trainingState.getSessionOpen()) {
      setPage(page);
    }
  }

  public void loadSeries(final GameLoadResult result) {
    // A failed load is logged only when it has an error message. Otherwise it returns without any
    // notice.
    if (!result.isLoaded()) {
      final String reason = result.getErrorMessage();
      if (reason != null) {
        UiHandler.getInstance().logInfo(
            "TRAINING_SERIES_EMPTY",
            Map.of("REASON", reason));
      }
      return;
    }
    final GameInfo[] names = result.getGames();
    // A null or empty list of games does nothing, which also protects the names[0] access in
    // startGames.
    if (names != null && names.length > 0) {
      startGames(names);
    }
  }

  /**
   * Starts training with the given configurations and opens the session.
   */
  public void startGames(final GameInfo[] names) {
    final Map<String, Object> params = new HashMap<>();
    params.put("GAMES", names);
    configure(params);
    EventDispatcher.getInstance().dispatch(new SetSessionOpenCommand(true));
    // Only the first configuration decides the start: with no tag a new game starts, with a tag an
    // existing game is opened. An empty array throws here.
    if (names[0].getTag() == null) {
      startNewGame();
    } else {
      syncGameState();
    }
  }

  /** Clears the session and closes it when the game is over, ready or disabled. */
  public void finishGame() {
    final ConnectorStatus gameStatus = gameSession.getStatus();
    // Any other connector status leaves the session and the game as they are.
    if (gameStatus == ConnectorStatus.END
        || gameStatus == ConnectorStatus.READY
        || gameStatus == ConnectorStatus.DISABLED) {
      clearSession();
      EventDispatcher.getInstance().dispatch(new SetSessionOpenCommand(false));
    }
  }

  public void startExercises() {
    final StatisticsSnapshot snapshot = trainingState.getToday();
    if (snapshot == null) {
      return;
    }
    // With exercises due, series 0 starts with no names. Otherwise the exercises page is shown.
    if (snapshot.getExerciseStats().getDueCount() > 0) {
      startSeries(0, List.of());
    } else {
      setPage(Page.EXERCISES);
    }
  }

  public void startRepertoire() {
    final StatisticsSnapshot snapshot = trainingState.getToday();
    if (snapshot == null) {
      return;
    }
    if (snapshot.getRepertoireStats().getDueCount() > 0) {
      // Due repertoire items are trained as tactics on a theme derived from today's snapshot.
      startTactics(TrainingThemes.themeFrom(snapshot));
      return;
    }
    // Nothing due: open the repertoire in build or practice mode.
    final RepertoireMode repertoireMode = findRepertoireActivity();
    if (repertoireMode != null) {
      repertoireMode.setMode(
          snapshot.getRepertoireStats().isBuildMode() ? Mode.BUILD : Mode.PRACTICE);
    }
  }

  /**
   * Starts the training series at {@code index}; {@code names} is applied only to series 1.
   */
  public void startSeries(final int index, final List<String> names) {
    final GameLoadResult result = new GameLoadResult();
    // A type that is missing from the allowed list gives index -1 here. The method stops whenever
    // select refuses the index.
    if (!result.select(seriesIndex(ExerciseVariant.class))) {
      return;
    }
    // The names filter is applied only for series 1. Series 0, as used by startExercises, ignores
    // it.
    if (index == 1) {
      result.setNames(names);
    }
    result.setIndex(index);
    result.load();
    // A failed load is always passed on so that it gets logged. A successful load is passed on
    // only when a default player name exists.
    if (!result.isLoaded() || PlayerNames.getDefaultPlayerName() != null) {
      loadSeries(result);
    }
  }

  /**
   * Starts the tactics of {@code theme}.
   */
  public void startTactics(final Theme theme) {
    // If the archive is not available, nothing is loaded.
    if (!TacticsArchive.ensureTacticsArchive()) {
      return;
    }
    final GameLoadResult result = new GameLoadResult();
    if (!result.select(seriesIndex(ExerciseGame.class))) {
      return;
    }
    result.setTheme(theme);
    result.load();
    loadSeries(result);
  }

  /** Re-opens the given puzzles; shows a message when none is found. */
  public void redoTactic(final List<String> puzzleIds) {
    if (!TacticsArchive.ensureTacticsArchive()) {
      return;
    }
    // A null result means none of the given ids matched a puzzle.
    final GameInfo puzzle = EventDispatcher.getInstance().query(new ListedPuzzleTask(puzzleIds));
    if (puzzle == null) {
      UiHandler.getInstance().showInfo("TACTICS_REDO_NONE");
      return;
    }
    startGames(new GameInfo[] { puzzle });
  }

  /**
   * Starts the tactics for today's statistics, when available.
   */
  public void resumeRepertoire() {
    final StatisticsSnapshot snapshot = trainingState.getToday();
    if (snapshot != null) {
      startTactics(TrainingThemes.themeFrom(snapshot));
    }
  }

  /** Loads {@code side}'s repertoire in the repertoire mode and shows today's scope. */
  public void loadRepertoire(final Side side) {
    final RepertoireMode repertoireMode = findRepertoireActivity();
    if (repertoireMode != null) {
      repertoireMode.setRepertoire(side);
      repertoireMode.startPractice(Goal.TODAY);
    }
  }

  /** Switches to the repertoire mode; null when it is not the current mode afterwards. */
  private static RepertoireMode findRepertoireActivity() {
    // The switch may be refused. The instanceof check then returns null, and callers skip their
    // work.
    ModeManager.getInstance().requestMode("REPERTOIRE");
    return ModeManager.getInstance().getCurrentMode() instanceof RepertoireMode repertoireMode
        ? repertoireMode
        : null;
  }

  @Override
  public String getTitle() {
    // Key of the back target shown for this mode.
    return "TRAINING_BACK_TO_PAGES";
  }

  @Override
  public void onLeave() {
    // Leaving by "back" ends a finished game and closes the session.
    finishGame();
  }

  /**
   * Studies the {@code exerciseIds}: switches to the {@link StudyActivity} with the given
   * exercises.
   */
  public void studyExercises(final List<String> exerciseIds) {
    // Map.of rejects a null list with NullPointerException.
    ModeManager.getInstance().openModeWith(StudyActivity.STUDY_MODE, Map.of(StudyActivity.EXERCISE_IDS_KEY, exerciseIds));
  }

  /**
   * Starts an analysis of the given PGN files.
   */
  public void loadPgnFiles(final File[] files) {
    final Map<String, Object> params = new HashMap<>();
    params.put("PGN_FILES", files);
    AnalysisMode.startAnalysis(params);
  }

  /**
   * The index of {@code type} in {@link GameInfo#ALLOWED_PLAYER_TYPES} ({@code -1} when it
   * is not there).
   */
  private static int seriesIndex(final Class<? extends Player> type) {
    // indexOf compares classes with equals, so only the exact class matches and a subclass gives
    // -1.
    return Arrays.asList(GameInfo.ALLOWED_PLAYER_TYPES).indexOf(type);
  }

  public boolean isSessionOpen() {
    return trainingState.getSessionOpen();
  }
}
