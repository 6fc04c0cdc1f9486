/*
 * Runs the analysis mode of a chess board program. It opens a scoresheet, PGN files, library games
 * or a bare position into the shared game state, and turns board clicks, drags, keys and menu
 * actions into tasks sent through the EventDispatcher singleton. Almost every action that would
 * replace the current game first goes through confirmUnsavedGame or the static
 * confirmDiscardChanges, which ask to save, discard or cancel while gameState reports changes. The
 * static entry points fetch the single instance registered under ANALYZE_MODE from ModeManager,
 * switch to it and then call its instance methods. Long imports and reviews run inside
 * UiHandler.runOperation and hand their results out through one-element arrays, which are read
 * right after runOperation returns.
 */
package com.sytania;

import com.sytania.LibraryState.LibraryPage;
import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalFenException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Piece;
import it.chesslab.chessboard.Position;
import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.chesslab.scoresheet.ScoresheetToPgn;
import it.chesslab.scoresheet.ScoresheetVariant;
import it.ghero.commons.StringLib;
import it.ghero.commons.Validate;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/** Modalità di analisi delle partite. */
public final class AnalysisMode extends BoardController implements KeyHandler {
  /** Chiave del nome del modo di analisi. */
  public static final String ANALYZE_MODE = "ANALYZE";

  /** Chiave della partita da aprire. */
  public static final String SCORESHEET_KEY = "SCORESHEET";

  /** Chiave della posizione della partita da mostrare. */
  public static final String SCORESHEET_POSITION_KEY = "SCORESHEET_POSITION";

  /** Chiave dei file Pgn da aprire. */
  public static final String PGN_FILES_KEY = "PGN_FILES";

  /** Chiave dei file della libreria da aprire. */
  public static final String LIBRARY_GAMES_KEY = "LIBRARY_GAMES";

  /** Chiave della posizione da aprire in modalità analisi. */
  public static final String POSITION_KEY = "POSITION";

  /** Chiave dell'orientamento del colore. */
  public static final String COLOR_ORIENTATION_KEY = "COLOR_ORIENTATION";

  /** Chiave che avvia l'analisi all'apertura. */
  public static final String START_ANALYZE_KEY = "START_ANALYZE";

  /**
   * Injected board state. Its getCursor value is used as a colour by flipOrientation and is passed
   * to positionAfter by analyzeCurrentPosition.
   */
  @Inject
  private PositionBuilder boardPanel;

  /**
   * Injected state of the game on show. The dirty flag, cursor, index, origin and save flags that
   * steer confirmation, navigation and saving are all read from here.
   */
  @Inject
  private ScoresheetGameState gameState;

  /** Modalità di reperimento partite alle quali è possibile tornare con la navigazione. */
  private static final Set<String> SOURCE_MODES =
      Set.of("GAME", "LIBRARY", "LICHESS", "TRAINING", "REPERTOIRE", "REPERTOIRE_TEST");

  /** Esecutore della conferma asincrona all'apertura di una posizione dalla scacchiera. */
  private static final ExecutorService backgroundExecutor =
      ConcurrencyUtil.newSingleThreadExecutor(AnalysisMode.class.getSimpleName());

  /** Evita di accodare più conferme per clic ripetuti. */
  private final AtomicBoolean confirmRunning = new AtomicBoolean();

  /** Evita la doppia conferma quando il cambio modo è già stato confermato. */
  private boolean suppressUnsavedCheck;

  /**
   * Costruttore. Il valore passato è quello del modo di analisi.
   */
  public AnalysisMode() {
    // The mode registers under ANALYZE_MODE, the key that the static helpers pass to
    // ModeManager.getMode before casting the result to this class.
    super(ANALYZE_MODE);
  }

  /**
   * Apre la modalità di analisi con i parametri indicati, confermando eventuali partite non
   * salvate.
   *
   * @param modeParams parametri forniti al modo di analisi
   * @return {@code true} se l'analisi è stata aperta, {@code false} se l'operazione è stata
   *     annullata
   */
  public static boolean startAnalysis(Map<String, Object> modeParams) {
    ModeManager modeManager = ModeManager.getInstance();
    // The cast holds because the constructor registers this class under ANALYZE_MODE. If another
    // mode were registered under that key, this line would throw ClassCastException.
    AnalysisMode analysisMode = (AnalysisMode) modeManager.getMode(ANALYZE_MODE);
    String previousSourceKey = null;
    // The source mode and the unsaved check are handled only when entering from another mode. If
    // analysis is already current, the mode is reopened with the new parameters without any
    // prompt.
    if (modeManager.getCurrentMode() != analysisMode) {
      String currentKey = modeManager.getCurrentMode().getName();
      // Only modes listed in SOURCE_MODES are remembered as a place to return to. Coming from
      // LIBRARY stores LIBRARY, while coming from an unlisted mode stores nothing.
      if (SOURCE_MODES.contains(currentKey)) {
        previousSourceKey = currentKey;
      }
      // A cancel or a failed save returns false before anything is opened, so the current game
      // stays untouched.
      if (!confirmDiscardChanges(modeManager, analysisMode)) {
        return false;
      }
      // La conferma è appena stata eseguita: non va ripetuta all'apertura.
      analysisMode.suppressUnsavedCheck = true;
    }
    // The finally block clears suppressUnsavedCheck even if opening throws, so later calls to
    // confirmUnsavedGame ask again.
    try {
      modeManager.openModeWith(ANALYZE_MODE, modeParams);
    } finally {
      analysisMode.suppressUnsavedCheck = false;
    }
    // The source key is dispatched only after the mode has opened, and only if one was recorded
    // above.
    if (previousSourceKey != null) {
      // Memorizza la modalità di provenienza.
      EventDispatcher.getInstance().dispatch(new SetKeyTask(previousSourceKey));
    }
    return true;
  }

  /**
   * Torna alla modalità di provenienza, se nota.
   */
  public void reopenPreviousGame() {
    // The game title is used as the name of the mode to request. A null title leaves the current
    // mode as it is.
    String sourceKey = gameState.getTitle();
    if (sourceKey != null) {
      ModeManager.getInstance().requestMode(sourceKey);
    }
  }

  /**
   * Se la partita in analisi ha modifiche non salvate, chiede se salvarla, scartarla o
   * annullare. Restituisce {@code true} se è possibile proseguire.
   *
   * @param modeManager mode manager già interrogato
   * @param analysisMode modalità di analisi da aprire
   */
  private static boolean confirmDiscardChanges(ModeManager modeManager,
                                               AnalysisMode analysisMode) {
    // A game with no changes needs no prompt, so the caller goes on at once.
    if (!analysisMode.gameState.isDirty()) {
      return true;
    }
    // The three-way dialog is shown from inside analysis mode, so that mode is requested first.
    if (modeManager.getCurrentMode() != analysisMode) {
      // Passa prima alla modalità di analisi.
      modeManager.requestMode(ANALYZE_MODE);
    }
    // If the request did not make analysis current, the instance's simple yes/no confirmation is
    // used instead of the three-way dialog.
    if (modeManager.getCurrentMode() != analysisMode) {
      return analysisMode.confirmUnsavedGame();
    }
    // The choice index follows the order of the button keys: 0 is save and open, 1 is discard and
    // open, 2 is cancel.
    int choice = UiHandler.getInstance().showChoice(
        "ANALYZE_NOT_SAVED_OPEN",
        null,
        2,
        false,
        new String[] {"BUTTON_ANALYZE_SAVE_AND_OPEN", "BUTTON_ANALYZE_DISCARD_AND_OPEN",
            "DIALOG_CANCEL"});
    // After the save attempt the dirty flag is read again. A save that was abandoned or that
    // failed therefore keeps the user on the current game.
    if (choice == 0) {
      analysisMode.saveGameIfNeeded();
      return !analysisMode.gameState.isDirty();
    }
    // Only choice 1 goes on without saving. Cancel, and any value other than 0 or 1, returns
    // false.
    return choice == 1;
  }

  @Override
  public void configure(Map<String, Object> modeParams) {
    // Every key is read from this map, so a null map is rejected up front.
    Validate.notNull(modeParams);
    // A missing key reads as null. A value of the wrong type fails with ClassCastException at
    // these casts.
    Scoresheet scoresheet = (Scoresheet) modeParams.get(SCORESHEET_KEY);
    ScoresheetPosition scoresheetPosition =
        (ScoresheetPosition) modeParams.get(SCORESHEET_POSITION_KEY);
    File[] pgnFiles = (File[]) modeParams.get(PGN_FILES_KEY);
    File[] libraryFiles = (File[]) modeParams.get(LIBRARY_GAMES_KEY);
    CompletePosition position = (CompletePosition) modeParams.get(POSITION_KEY);
    Integer orientation = (Integer) modeParams.get(COLOR_ORIENTATION_KEY);
    Boolean startAnalyze = (Boolean) modeParams.get(START_ANALYZE_KEY);
    // The sources exclude each other and are checked in this order: scoresheet, PGN files, library
    // files, position. A map that holds both SCORESHEET and POSITION opens only the scoresheet,
    // and SCORESHEET_POSITION is used only together with a scoresheet.
    if (scoresheet != null) {
      openScoresheet(scoresheet, scoresheetPosition);
    } else if (pgnFiles != null) {
      openPgnFiles(pgnFiles);
    } else if (libraryFiles != null) {
      // ClearTask is sent only when the library games loaded. On failure openLibraryGames has
      // already reported the error, and the result of openPgnFiles is not checked at all.
      if (openLibraryGames(libraryFiles)) {
        EventDispatcher.getInstance().dispatch(new ClearTask());
      }
    } else {
      // Apre la posizione indicata o una nuova posizione.
      openPosition(
          Objects.requireNonNullElseGet(
              position, () -> new CompletePosition()));
    }
    // The orientation is applied after the content has been opened, and only when the key is
    // present.
    if (orientation != null) {
      EventDispatcher.getInstance().dispatch(new SetColorTask(orientation));
    }
    // Registra gli ascoltatori della scacchiera.
    ChessController.getInstance().listener().setMoveResolver(
        new BoardListener.MoveResolver() {
          @Override
          public Move pieceMoved(int source, int target) {
            // Drops on the board go through makeMove, whose Move, or null, is returned to the
            // board listener.
            return makeMove(source, target);
          }
        });
    ChessController.getInstance().listener().setSquareListener(new BoardListener.SquareListener() {
      @Override
      public void squareClicked(int button, int squareIndex) {
        // The mouse button goes into the first argument of toggleSquareMark and the clicked square
        // into the second.
        toggleSquareMark(button, squareIndex);
      }
      @Override
      public void squareDragged(int button, int sourceSquare, int targetSquare) {
        // The button arrives as the button argument of toggleArrow, followed by the two squares.
        toggleArrow(button, sourceSquare, targetSquare);
      }
    });
    // Boolean.TRUE.equals treats a missing START_ANALYZE value as false. ClearAllTask is sent
    // last, after the listeners are in place.
    if (Boolean.TRUE.equals(startAnalyze)) {
      EventDispatcher.getInstance().dispatch(new ClearAllTask());
    }
  }

  /**
   * Apre una partita a partire dal relativo oggetto.
   *
   * @param newScoresheet partita
   * @param newPosition posizione da cui partire
   */
  private void openScoresheet(Scoresheet newScoresheet,
      ScoresheetPosition newPosition) {
    // The game and its starting node travel together in one PositionSaveTask. The node is null
    // when configure received no SCORESHEET_POSITION.
    EventDispatcher.getInstance().dispatch(new PositionSaveTask(newScoresheet, newPosition));
  }

  /**
   * Apre uno o più file Pgn. Restituisce {@code true} se l'operazione è andata a buon fine, lancia
   * avvisi d'errore altrimenti.
   *
   * @param files file definiti come vettore di oggetti {@link File}
   */
  private boolean openPgnFiles(File[] files) {
    // Every file is checked before any is opened. A single match among several files stops the
    // whole batch, and nothing is loaded.
    for (var file : files) {
      if (PgnFiles.isPgnFile(file)) {
        // The file name is stored under PGN_TOO_BIG through ExerciseNavigation, and false tells
        // callers not to add the file to the recent list.
        ExerciseNavigation.persistValue("PGN_TOO_BIG", "FILE", file.getName());
        return false;
      }
    }
    // Read errors come back from the dispatch as GameFileException. They are logged when warnings
    // are enabled and then shown to the user through reportPgnError.
    try {
      EventDispatcher.getInstance().dispatch(new FileOpenTask(files));
      return true;
    } catch (GameFileException e) {
      if (Log.isWarnEnabled()) {
        Log.warnThrowable(e);
      }
      reportPgnError(e, files);
      return false;
    }
  }

  /**
   * Apre una o più partite della libreria.
   *
   * @param files file da cui caricare le partite
   * @return {@code true} se l'apertura è riuscita
   */
  private boolean openLibraryGames(File[] files) {
    // Same error handling as openPgnFiles, but without the per-file pre-check and using
    // FileLoadTask.
    try {
      EventDispatcher.getInstance().dispatch(new FileLoadTask(files));
      return true;
    } catch (GameFileException e) {
      if (Log.isWarnEnabled()) {
        Log.warnThrowable(e);
      }
      reportPgnError(e, files);
      return false;
    }
  }

  /**
   * Segnala un errore PGN con il nome del file e, quando noto, l'indice della partita.
   *
   * @param e eccezione emersa durante il caricamento
   * @param files file passati all'operazione, come fallback se l'errore non indica il file
   */
  private static void reportPgnError(GameFileException e, File[] files) {
    // The file named by the exception takes precedence. Without one, the passed files are
    // summarised by describeFiles.
    var fileName = e.getFile() != null
        ? e.getFile().getName()
        : describeFiles(files);
    // Message priority is: several games in one file, then a specific game index above 0, then a
    // generic error. An index of 0 or below therefore counts as unknown.
    if (e.isMultipleGames()) {
      UiHandler.getInstance().logWarning("PGN_SEVERAL_GAMES", Map.of("FILE", fileName));
    } else if (e.getIndex() > 0) {
      // The index is written with String.valueOf, so game 12 appears as 12, without grouping.
      UiHandler.getInstance().logWarning("INVALID_PGN_GAME", Map.of("GAME", String.valueOf(e.getIndex()),
          "FILE", fileName));
    } else {
      UiHandler.getInstance().logWarning("INVALID_PGN_EXCEPTION", Map.of("FILES", fileName));
    }
  }

  /**
   * Joins at most three names. Five files a, b, c, d and e give "a, b, c, …", and an empty array
   * gives an empty string.
   */
  private static String describeFiles(File[] files) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < files.length && i < 3; i++) {
      names.add(files[i].getName());
    }
    return String.join(", ", names) + (files.length > 3 ? ", …" : "");
  }

  /**
   * Apre una posizione a partire dal relativo oggetto.
   *
   * @param newPosition posizione
   */
  private void openPosition(CompletePosition newPosition) {
    // The game state receives the bare position, with no game attached.
    EventDispatcher.getInstance().dispatch(new PositionSaveTask(newPosition));
    // The error flag is reset only on this path, after the position has been sent. openScoresheet
    // leaves it as it is.
    resetErrorFlag();
  }

  /**
   * Se la partita è stata modificata, mostra un messaggio di conferma per abbandonare le
   * modifiche. Restituisce {@code true} nel caso in cui l'utente confermi o non sia necessario
   * confermare, {@code false}, altrimenti.
   *
   * @return {@code true} se è possibile procedere con l'operazione
   */
  private boolean confirmUnsavedGame() {
    // suppressUnsavedCheck is true only while startAnalysis opens the mode, so a save or discard
    // choice made there is not followed by a second prompt here.
    if (gameState.isDirty() && !suppressUnsavedCheck) {
      return UiHandler.getInstance().askYesNo("CONFIRM_ANALYZE_NOT_SAVED_GAME", null, true);
    } else {
      return true;
    }
  }

  /**
   * Apre una nuova posizione ottenuta a partire da quella corrente della partita.
   */
  public void analyzeCurrentPosition() {
    if (confirmUnsavedGame()) {
      // Only the FEN of the cursor node is kept, so the new analysis starts from that position
      // with no move history.
      var realFen = gameState.getCursor().getPosition().getFen();
      int boardCursor = boardPanel.getOrientation();
      // positionAfter receives the board cursor as its second argument. A null result means
      // nothing is opened.
      var completePosition = ChessController.getInstance()
          .positionAfter(new CompletePosition(realFen), boardCursor);
      if (completePosition != null) {
        openPosition(completePosition);
      }
    }
  }

  /**
   * Finestra di selezione del file Pgn da aprire.
   */
  public void openPgnFile() {
    if (confirmUnsavedGame()) {
      // The filter patterns and their labels are parallel arrays, matched by index.
      File file = UiHandler.getInstance().chooseFile("OPEN_PGN_FILE", null, new String[] {"*.pgn"},
          new String[] {Messages.get("FILE_FILTER_PGN")});
      if (file != null) {
        // A non-null data root means the chosen file lies inside a data folder. The warning names
        // that folder and nothing is opened.
        File dataDir = DataFolders.findDataRoot(file);
        if (dataDir != null) {
          UiHandler.getInstance().logWarning("LOAD_PGN_EXCEPTION", Map.of("FOLDER", dataDir.getAbsolutePath()));
          return;
        }
        // The file joins the recent list only when opening succeeded.
        if (openPgnFiles(new File[] { file })) {
          EventDispatcher.getInstance().dispatch(new AddRecentFileTask(file));
        }
      }
    }
  }

  /**
   * @return {@code true} se la partita ha subito modifiche
   */
  public boolean isGameModified() {
    // Reads hasUnsavedChanges, which is a different query from the isDirty flag used by the
    // confirmation prompts.
    return this.gameState.canSaveGame();
  }

  /**
   * Crea una nuova partita in bianco.
   */
  public void newGame() {
    if (confirmUnsavedGame()) {
      // The same default position that configure opens when no source is given.
      openPosition(new CompletePosition());
    }
  }

  /**
   * Restituisce la lista dei file aperti di recente.
   *
   * @return lista dei file a partire dal più recente
   */
  public List<File> getRecentPgnFiles() {
    // The dispatched task returns the list directly.
    return EventDispatcher.getInstance().query(new ListRecentFilesTask());
  }

  /**
   * Apre il file Pgn indicato.
   *
   * @param recentFile file da aprire
   */
  public void openRecentPgnFile(File recentFile) {
    // An entry that no longer points to a regular file is removed from the recent list and
    // reported before any unsaved-change prompt. The user is therefore not asked to give up
    // changes for a file that cannot be opened.
    if (!recentFile.isFile()) {
      EventDispatcher.getInstance().dispatch(new RemoveRecentFileTask(recentFile));
      UiHandler.getInstance().logInfo("RECENT_PGN_FILE_NOT_FOUND", Map.of("FILE", recentFile.getAbsolutePath()));
      return;
    }
    if (confirmUnsavedGame()) {
      // Same data-folder refusal as openPgnFile, applied to the recent entry.
      File dataDir = DataFolders.findDataRoot(recentFile);
      if (dataDir != null) {
        UiHandler.getInstance().logWarning("LOAD_PGN_EXCEPTION", Map.of("FOLDER", dataDir.getAbsolutePath()));
        return;
      }
      // On success the file is added again, which brings it back into the recent list.
      if (openPgnFiles(new File[] { recentFile })) {
        EventDispatcher.getInstance().dispatch(new AddRecentFileTask(recentFile));
      }
    }
  }

  /**
   * Svuota l'elenco dei file recenti.
   */
  public void clearRecentPgnFiles() {
    // A failure while clearing is logged when warnings are enabled and shown to the user as an
    // error.
    try {
      EventDispatcher.getInstance().dispatch(new ClearRecentFilesTask());
    } catch (IOException e) {
      if (Log.isWarnEnabled()) {
        Log.warnWithCause("Impossibile svuotare l'elenco dei file recenti", e);
      }
      UiHandler.getInstance().showError("RECENT_PGN_FILES_CLEAR_EXCEPTION");
    }
  }

  /**
   * Apre la pagina della libreria adatta alla partita corrente.
   */
  public void selectGamesSource() {
    // Navigating takes precedence: it reopens the page kept by GameSelection. Analysis without
    // navigation opens own games, and when neither holds, the search page opens.
    var mode = (gameState.isAnalysisMode() || gameState.isNavigating())
        ? (gameState.isNavigating()
            ? GameSelection.getMode()
            : LibraryPage.OWN_GAMES)
        : LibraryPage.SEARCH;
    ExerciseNavigation.showInLibrary(mode);
  }

  /**
   * Rende corrente la lista reperita e apre una partita locale, confermando le modifiche non
   * salvate della modalità di analisi.
   *
   * @param games partite reperite
   * @param position indice della partita da aprire
   */
  public static boolean openLibraryGame(List<GameRecord2> games, int position) {
    ModeManager modeManager = ModeManager.getInstance();
    AnalysisMode analysisMode = (AnalysisMode) modeManager.getMode(ANALYZE_MODE);
    // The prompt may itself switch to analysis mode. A cancel returns false before any page state
    // changes.
    if (!confirmDiscardChanges(modeManager, analysisMode)) {
      return false;
    }
    // The request can be refused. The page mode is set to OWN_GAMES before that is checked, so it
    // changes even when false is returned.
    modeManager.requestMode(ANALYZE_MODE);
    GameSelection.setMode(LibraryPage.OWN_GAMES);
    if (modeManager.getCurrentMode() != analysisMode) {
      return false;
    }
    // If the file is missing or fails to load, the user is sent back to the library.
    if (!analysisMode.openOwnGameAt(games, position)) {
      modeManager.requestMode("LIBRARY");
      return false;
    }
    return true;
  }

  /**
   * Apre una partita della libreria e mostra le sue statistiche.
   *
   * @param games partite reperite
   * @param position indice della partita
   */
  public static void showGameStatistics(List<GameRecord2> games, int position) {
    if (!openLibraryGame(games, position)) {
      return;
    }
    // STATISTICS replaces the OWN_GAMES page mode that openLibraryGame has just set.
    GameSelection.setMode(LibraryPage.STATISTICS);
    // The depth label is the name of the statistics group when there is one, and otherwise the
    // label of the game.
    GameStatistics.Group group = games.get(position).getStatistics().getGroup();
    EventDispatcher.getInstance().dispatch(
        new SetDepthTask(group != null ? group.getName() : games.get(position).getLabel()));
  }

  /**
   * Apre la partita indicata della lista reperita e la rende corrente.
   *
   * @param games partite reperite
   * @param position indice della partita
   * @return {@code true} se la partita è aperta
   */
  private boolean openOwnGameAt(List<GameRecord2> games, int position) {
    // The record's path is resolved against the games directory. position must be a valid index
    // into games, because get throws otherwise.
    File pgn = games.get(position).fileIn(PgnGames.getGamesDirectory());
    if (!pgn.isFile()) {
      UiHandler.getInstance().showWarning("OWN_GAME_FILE_MISSING");
      return false;
    }
    // A load failure has already been reported by openLibraryGames.
    if (!openLibraryGames(new File[] {pgn})) {
      return false;
    }
    // The selection and the position/count pair are updated only after a successful load.
    // Navigation therefore keeps pointing at the last game that opened.
    GameSelection.select(games, position);
    // For example, position 4 in a list of 10 games sends SetPairTask(4, 10).
    EventDispatcher.getInstance().dispatch(new SetPairTask(position, games.size()));
    return true;
  }

  /**
   * Rende corrente la raccolta selezionata e apre la partita indicata, confermando eventuali
   * modifiche non salvate.
   *
   * @param result reperimento della libreria
   * @param globalIndex indice globale della partita
   */
  public static void openCollectionGame(SearchUtils.SearchResult result, int globalIndex) {
    ModeManager modeManager = ModeManager.getInstance();
    AnalysisMode analysisMode = (AnalysisMode) modeManager.getMode(ANALYZE_MODE);
    // A null result or a negative index returns before any prompt is shown.
    if (result == null || globalIndex < 0
        || !confirmDiscardChanges(modeManager, analysisMode)) {
      return;
    }
    // An index with no matching entry ends without a message, after the prompt has already run.
    var entry = SearchUtils.findEntry(result, globalIndex);
    if (entry != null) {
      modeManager.requestMode(ANALYZE_MODE);
      // The entry opens only if analysis became current. A failed open returns to the library.
      if (modeManager.getCurrentMode() == analysisMode
          && !analysisMode.openCollectionEntry(entry)) {
        modeManager.requestMode("LIBRARY");
      }
    }
  }

  @Override
  protected void onShow() {
    var dispatcher = EventDispatcher.getInstance();
    // Each time the mode is shown, a refresh task is sent.
    dispatcher.dispatch(new RefreshViewTask());
  }

  /**
   * Passa alla partita precedente della sequenza corrente.
   */
  public void goBackward() {
    // navigateBy decides which sequence this step applies to.
    navigateBy(-1);
  }

  /**
   * Passa alla partita successiva della sequenza corrente.
   */
  public void goForward() {
    navigateBy(1);
  }

  /**
   * Passo avanti o indietro nella sequenza corrente: le partite del file aperto, la lista
   * reperita dalla libreria o le voci della ricerca.
   *
   * @param offset passo di navigazione, negativo per tornare indietro
   */
  private void navigateBy(int offset) {
    // The open PGN file takes precedence, then the library list, then the search results.
    if (gameState.isAnalysisMode()) {
      // There is no bounds check here. Index 3 with offset -1 asks goToGame for game 2, and
      // goToGame asks about unsaved changes itself.
      goToGame(gameState.getIndex() + offset);
    } else if (gameState.isNavigating()) {
      // A negative neighbour index skips the step without any prompt.
      int index = GameSelection.neighbourIndex(offset);
      if (index >= 0 && confirmUnsavedGame()) {
        openOwnGameAt(GameSelection.getGames(), index);
      }
    } else if (confirmUnsavedGame()) {
      // Search results are stepped only after confirmation. A null entry means nothing is opened.
      var entry = SearchUtils.stepEntry(offset);
      if (entry != null) {
        openCollectionEntry(entry);
      }
    }
  }

  /**
   * Apre una voce della libreria e applica i parametri acquisiti.
   *
   * @param entry voce selezionata
   */
  private boolean openCollectionEntry(SearchUtils.Entry entry) {
    // file stays null unless the entry points into a PGN file; it is then passed to SetRangeTask.
    File file = null;
    // A level of 0 or above means a game inside a PGN file. That file is reopened only when it
    // differs from the open one, and CheckSetupTask must accept level, first and second before
    // level and depth are applied.
    if (entry.level() >= 0) {
      if (!entry.files()[0].equals(gameState.getPgnFile()) && !openPgnFiles(entry.files())) {
        return false;
      }
      if (!EventDispatcher.getInstance()
          .query(new CheckSetupTask(entry.level(), entry.first(), entry.second()))) {
        UiHandler.getInstance().logWarning("COLLECTIONS_GAME_NOT_FOUND", Map.of("FILE", entry.files()[0].getName()));
        return false;
      }
      EventDispatcher.getInstance().dispatch(new SetLevelTask(entry.level()));
      EventDispatcher.getInstance().dispatch(new SetDepthTask(entry.depth()));
      file = entry.files()[0];
    } else if (entry.files() != null) {
      if (!openLibraryGames(entry.files())) {
        return false;
      }
      EventDispatcher.getInstance().dispatch(new SetDepthTask(entry.depth()));
    } else {
      // With neither, the entry is a database game: its PGN is read from the archive and shown
      // with no file behind it, so it does not go back through openCollectionGame.
      Scoresheet game = SearchUtils.readGame(entry.result(), entry.index());
      if (game == null) {
        UiHandler.getInstance().logWarning("SEARCH_GAMES_GAME_NOT_READ", Map.of());
        return false;
      }
      EventDispatcher.getInstance().dispatch(new PositionSaveTask(game, null));
      EventDispatcher.getInstance().dispatch(new SetDepthTask(entry.depth()));
    }
    // Colour and range are applied for every kind of entry.
    EventDispatcher.getInstance().dispatch(new SetColorTask(entry.color()));
    EventDispatcher.getInstance().dispatch(new SetRangeTask(entry.from(), entry.to(), file));
    return true;
  }

  /**
   * Importa le partite del proprio account remoto e segnala l'eventuale interruzione con
   * conteggio delle partite già archiviate.
   *
   * @param serviceName nome del servizio con cui si richiede il reperimento delle partite
   */
  public void importOnlineGames(final String serviceName) {
    // One-element arrays carry the outcome out of the anonymous operation, because local variables
    // captured by it must be effectively final.
    final RetrieveResult[] result = new RetrieveResult[1];
    final boolean[] cancelled = new boolean[1];
    UiHandler.getInstance().runOperation(new AbstractOperation(true, true) {
      @Override
      public OperationResult run(ProgressListener progress) {
        try {
          RetrieveResult retrieved = EventDispatcher.getInstance().dispatch(
              new LoadGameTask(serviceName, progress));
          result[0] = retrieved;
          // Cancellation is read after the task returns. A cancelled import ends with a plain
          // success, and the partial count is reported after the operation closes.
          cancelled[0] = progress.isCancelled();
          if (cancelled[0]) {
            return new OperationResult(OperationResult.Status.SUCCESS);
          }
          // An error stored in the result means the import stopped partway. It is reported below,
          // together with the saved count.
          if (retrieved.getError() != null) {
            // L'errore viene segnalato dopo la chiusura dell'operazione.
            return OperationResult.success();
          }
          // The count picks the message: 0 gives NONE, 1 gives ONE, anything else gives MANY with
          // a pluralised count, as in 7 games.
          int count = retrieved.getGames().size();
          if (count == 0) {
            return new OperationResult(OperationResult.Status.SUCCESS, "RETRIEVE_COMPLETED_NONE");
          }
          if (count == 1) {
            return new OperationResult(OperationResult.Status.SUCCESS, "RETRIEVE_COMPLETED_ONE");
          }
          return new OperationResult(OperationResult.Status.SUCCESS, "RETRIEVE_COMPLETED_MANY",
              null, Map.of("GAMES", Messages.getPlural(count, "COUNT_GAMES")));
        } catch (ProviderException e) {
          // Each Kind maps to one key. Being a switch expression over an enum, it must cover every
          // constant to compile.
          String key = switch (e.getKind()) {
            case USER_NOT_FOUND -> "RETRIEVE_USER_NOT_FOUND";
            case ACCOUNT_CLOSED -> "RETRIEVE_ACCOUNT_CLOSED";
            case RATE_LIMITED -> "RETRIEVE_RATE_LIMITED";
            case CONNECTION -> "RETRIEVE_CONNECTION_FAILED";
            case CERTIFICATE -> "RETRIEVE_CERTIFICATE_FAILED";
            case OTHER -> "RETRIEVE_EXCEPTION";
          };
          var params = Map.of(
              "SOURCE", Messages.get("ONLINE_SOURCE_" + serviceName.toUpperCase()),
              "USER", StringLib.safe(e.getDetail()));
          // Closed accounts log a single line and pass null instead of the exception, so no cause
          // is attached to the result.
          if (e.getKind() == ProviderException.FailureKind.ACCOUNT_CLOSED) {
            // Per l'account chiuso registra solo il messaggio, senza eccezione.
            if (Log.isWarnEnabled()) {
              Log.warn("Import partite online: account " + e.getDetail() + " chiuso su "
                  + serviceName);
            }
            return new OperationResult(OperationResult.Status.ERROR, key, null, params);
          }
          // Every other failure keeps the exception in the result it returns.
          return new OperationResult(OperationResult.Status.ERROR, key, e, params);
        }
      }
    }.setLabel("DIALOG_PGN_RETRIEVE_" + serviceName.toUpperCase() + "_PROGRESS_TITLE").setEnabled(true));
    // retrieved stays null if the task threw ProviderException, because the array is filled only
    // after dispatch returns.
    var retrieved = result[0];
    var builder = new DialogBuilder();
    // The cancellation header appears only when some games were fetched. A cancel with 0 games
    // adds nothing.
    if (cancelled[0] && retrieved != null && !retrieved.getGames().isEmpty()) {
      builder.setHeader("RETRIEVE_CANCELED",
          Map.of("GAMES", Messages.getPlural(retrieved.getGames().size(), "COUNT_GAMES")));
    }
    // Only a ProviderException stored in the result produces the interruption message, and
    // CONNECTION selects its own key.
    if (retrieved != null && retrieved.getError() instanceof ProviderException e) {
      if (Log.isWarnEnabled()) {
        Log.warnWithCause("Importazione partite " + serviceName + " interrotta dopo "
            + retrieved.getGames().size() + " partite salvate", e);
      }
      String key = e.getKind() == ProviderException.FailureKind.CONNECTION
          ? "RETRIEVE_INTERRUPTED_CONNECTION" : "RETRIEVE_INTERRUPTED";
      builder.addMessage(key, Map.of(
          "N", Messages.getPlural(retrieved.getGames().size(), "COUNT_GAMES"),
          "SOURCE", Messages.get("ONLINE_SOURCE_" + serviceName.toUpperCase())));
    }
    // Skipped games are added last. show displays nothing when neither a header nor a message was
    // added.
    reportSkippedGames(builder, retrieved, "ONLINE_GAMES_SKIPPED_NO_DATE");
    builder.show();
  }

  /**
   * Crea una nuova partita OTB del giocatore indicato, chiedendo la posizione iniziale e i dati
   * mancanti.
   *
   * @param playerName nome del giocatore con il bianco
   */
  public void newOtbGame(String playerName) {
    if (!confirmUnsavedGame()) {
      return;
    }
    // The new game is marked OTB, the player goes on White and today's date is set before the
    // starting position is asked for.
    var scoresheet = new Scoresheet();
    PgnGames.setSource(scoresheet, "OTB");
    scoresheet.setTag("White", playerName);
    ScoresheetTags.setDate(scoresheet, LocalDate.now().format(ScoresheetTags.DATE_FORMAT));
    // The loop repeats the position and data prompt until the required data are present. A null
    // position ends without opening anything.
    while (true) {
      var position = ChessController.getInstance().positionOf(scoresheet, playerName);
      if (position == null) {
        return;
      }
      // Player tags that match the name are rewritten to the given name before the required data
      // are checked.
      fillPlayerNames(scoresheet, playerName);
      if (GameDataChecks.hasRequiredData(scoresheet, playerName)) {
        // The game opens from its root, either the standard start or the chosen position.
        Scoresheet resultScoresheet = copyWithRootPosition(scoresheet, position);
        openScoresheet(resultScoresheet, resultScoresheet.getRootPosition());
        return;
      }
      UiHandler.getInstance().logInfo("OWN_GAME_DATA_MISSING", Map.of("NAME", playerName));
    }
  }

  /**
   * Se la posizione indicata non è quella iniziale standard, crea una nuova partita che parte da
   * essa con gli stessi tag; altrimenti restituisce la partita originale.
   *
   * @param source partita di partenza
   * @param root posizione iniziale scelta
   * @return partita da mostrare
   */
  private static Scoresheet copyWithRootPosition(Scoresheet source, CompletePosition root) {
    // A root equal to the standard start FEN keeps the original object. Any other root creates a
    // new game from that FEN and copies every tag by name.
    if ("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1".equals(root.getFen())) {
      return source;
    }
    // Only tags are copied, not moves. The callers pass games that have no moves yet.
    var scoresheet = new Scoresheet(root.getFen());
    for (String tag : source.getTagNames()) {
      scoresheet.setTag(tag, source.getTag(tag));
    }
    return scoresheet;
  }

  /**
   * Riporta al nome indicato i tag dei giocatori che gli corrispondono.
   *
   * @param scoresheet partita da aggiornare
   * @param playerName nome del giocatore
   */
  static void fillPlayerNames(Scoresheet scoresheet, String playerName) {
    // Only White and Black are checked. When PgnGames.sameName reports a match, the tag is
    // overwritten with the exact name passed in.
    for (var tag : List.of("White", "Black")) {
      if (PgnGames.sameName(scoresheet.getTag(tag), playerName)) {
        scoresheet.setTag(tag, playerName);
      }
    }
  }

  /**
   * Salva la partita corrente tra le proprie partite, chiedendo i dati mancanti, e segnala se era
   * già presente o se non è stata riaperta.
   *
   * @param playerName nome del giocatore
   */
  private void saveOwnGame(String playerName) {
    // Filling and saving act on the object returned by getClone.
    var scoresheet = gameState.getCursor()
        .getGame().getClone();
    fillPlayerNames(scoresheet, playerName);
    // The loop repeats until the required data are present. False from isValidScoresheet ends
    // without saving.
    while (!GameDataChecks.hasRequiredData(scoresheet, playerName)) {
      UiHandler.getInstance().logInfo("OWN_GAME_DATA_MISSING", Map.of("NAME", playerName));
      if (!ChessController.getInstance().isValidScoresheet(scoresheet, playerName)) {
        return;
      }
      fillPlayerNames(scoresheet, playerName);
    }
    PgnGames.setPlayerColorByName(scoresheet, playerName);
    AppSettings.SaveResult result;
    try {
      // A write failure reports SAVE_PGN_WRITE_FAILED and skips the index refresh.
      result = EventDispatcher.getInstance().dispatch(new FetchScoresheetTask(scoresheet));
    } catch (GameFileException e) {
      handlePgnWriteError(e, "SAVE_PGN_WRITE_FAILED");
      return;
    }
    // The index is refreshed before the outcome is reported, even when the game was already
    // present.
    EventDispatcher.getInstance().dispatch(new RefreshIndexTask());
    if (result.isAlreadyPresent()) {
      UiHandler.getInstance().showInfo("OWN_GAME_ALREADY_PRESENT");
    } else if (result.isNotReopened()) {
      UiHandler.getInstance().showWarning("OWN_GAME_SAVED_NOT_REOPENED");
    }
  }

  /**
   * Aggiunge al riepilogo il numero di partite scartate, se ve ne sono.
   */
  private static void reportSkippedGames(DialogBuilder builder, RetrieveResult result, String key) {
    // A null result or a skipped count of zero adds nothing.
    if (result != null && result.getSkippedCount() > 0) {
      builder.addMessage(key, Map.of("N", Messages.getPlural(result.getSkippedCount(), "COUNT_GAMES")));
    }
  }

  /**
   * Costruisce l'avviso riepilogativo dell'importazione di più partite o della revisione del PGN.
   */
  public static final class DialogBuilder {
    /**
     * title holds the key of the first message added and names the dialog when no header is set.
     */
    private String title;
    private final List<String> messages = new ArrayList<>();
    /**
     * The header key and its parameters are set together by setHeader and read together by show.
     */
    private String headerKey;
    private Map<String, String> headerParams;

    public void setHeader(String key, Map<String, String> params) {
      this.headerKey = key;
      this.headerParams = params;
    }

    public void addMessage(String key) {
      addMessage(key, null);
    }

    public void addMessage(String key, Map<String, String> params) {
      // Only the first key sets the title; later messages keep it.
      if (title == null) {
        title = key;
      }
      // Each key is looked up with the DIALOG_ prefix, so REVIEW_INTERRUPTED reads
      // DIALOG_REVIEW_INTERRUPTED.
      messages.add(Messages.getWithParams("DIALOG_" + key, params));
    }

    public void show() {
      // With no messages, a header is shown on its own as a simple message. With neither, nothing
      // appears.
      if (messages.isEmpty()) {
        if (headerKey != null) {
          UiHandler.getInstance().showMessage(headerKey, headerParams);
        }
        return;
      }
      // Copying into parts leaves the messages list unchanged, so show can be called more than
      // once.
      List<String> parts = new ArrayList<>(messages);
      String key = title;
      // A header goes first and also names the title. Header REVIEW_CANCELED with one message
      // gives the title DIALOG_REVIEW_CANCELED_TITLE and two paragraphs separated by a blank line.
      if (headerKey != null) {
        parts.addFirst(
            Messages.getWithParams("DIALOG_" + headerKey, headerParams));
        key = headerKey;
      }
      UiHandler.getInstance().showText(
          Messages.get("DIALOG_" + key + "_TITLE"),
          String.join("\n\n", parts));
    }
  }

  /**
   * The index is not range-checked here. Confirmation comes first, and false means the current
   * game was kept.
   */
  public boolean goToGame(int index) {
    if (!confirmUnsavedGame()) {
      return false;
    }
    EventDispatcher.getInstance().dispatch(new SetLevelTask(index));
    return true;
  }

  public Move makeMove(int source, int target) {
    // The first attempt passes -1 as the promotion index.
    Move move = EventDispatcher.getInstance().dispatch(
        new MakeMoveTask(source, target, -1));
    // When the returned move leaves the promotion open, the piece is asked for the side to move
    // and the move is sent a second time with that index.
    if (move != null && move.isPromotionUndefined()) {
      var position = gameState.getCursor().getPosition();
      int index = ChessController.getInstance().nextIndex(position.getActiveColor());
      // -1 from the promotion prompt returns null, and no second move is sent.
      if (index == -1) {
        return null;
      }
      return EventDispatcher.getInstance().dispatch(new MakeMoveTask(source, target, index));
    }
    return move;
  }

  public void flipOrientation() {
    // The board cursor is treated as a colour, and its enemy colour becomes the new orientation.
    int cursor = boardPanel.getOrientation();
    EventDispatcher.getInstance().dispatch(new SetColorTask(Chess.getEnemyColor(cursor)));
  }

  public void goToStart() {
    EventDispatcher.getInstance().dispatch(new GoToStartTask());
  }

  public void pageBack() {
    EventDispatcher.getInstance().dispatch(new PageBackTask());
  }

  public void goToPreviousMove() {
    EventDispatcher.getInstance().dispatch(new PreviousMoveTask());
  }

  public void goToNextMove() {
    var cursorPosition = gameState.getCursor().getPosition();
    // A leaf has no next move, so nothing is sent.
    if (cursorPosition.isLeaf()) {
      return;
    }
    // The move into the main child is sent, so this step always follows the main line and never a
    // side variation.
    String moveNotation = cursorPosition.getMainChild().getParentMove().getNotation();
    EventDispatcher.getInstance().dispatch(new SetEngineTask(moveNotation));
  }

  /**
   * Porta la posizione corrente alla mossa del formulario con l'identificativo indicato.
   */
  public void setAnnotation(int id) {
    EventDispatcher.getInstance().dispatch(new SetNumberTask(id));
  }

  public void promoteVariant() {
    EventDispatcher.getInstance().dispatch(new PromoteVariantTask());
  }

  public void previousSiblingVariant() {
    // The variation changes place with the one before it.
    EventDispatcher.getInstance().dispatch(new MoveVariantTask(-1));
  }

  public void nextSiblingVariant() {
    EventDispatcher.getInstance().dispatch(new MoveVariantTask(1));
  }

  public void goToPreviousVariant() {
    // -1 and 1 step to the neighbouring variation, backward and forward.
    EventDispatcher.getInstance().dispatch(new SetIndexTask(-1));
  }

  public void goToNextVariant() {
    EventDispatcher.getInstance().dispatch(new SetIndexTask(1));
  }

  public void pageForward() {
    EventDispatcher.getInstance().dispatch(new PageForwardTask());
  }

  public void goToEnd() {
    EventDispatcher.getInstance().dispatch(new GoToEndTask());
  }

  public void selectChild(int index) {
    EventDispatcher.getInstance().dispatch(new SelectChildTask(index));
  }

  public void saveGame() {
    // A game that is not live is never written here. If it is recordable, its scoresheet is shown
    // instead.
    if (!gameState.isLiveGame()) {
      if (gameState.isRecordable()) {
        ChessController.getInstance().showScoresheet(
            gameState.getCursor().getGame().getClone());
      }
      return;
    }
    // Writing follows only when the tag dialog was confirmed.
    if (saveCurrentGame()) {
      saveGameIfNeeded();
    }
  }

  /**
   * Chiede di modificare i dati della partita, completando quelli della partita OTB del
   * giocatore impostato. Restituisce {@code true} se i dati sono stati confermati.
   */
  private boolean saveCurrentGame() {
    // A game without moves goes through saveOtbStart, which also lets the starting position be
    // chosen.
    if (isEmptyGameTree()) {
      return saveOtbStart();
    }
    var scoresheet = gameState.getCursor().getGame().getClone();
    String ownerName = getActivePlayerName();
    // True for OTB games when a player name is set and either no player colour is stored or the
    // owner is one of the players. Only then must the required data be complete.
    boolean requireRepertoire =
        ownerName != null
        && "OTB".equals(PgnGames.getSource(scoresheet))
        && (PgnGames.getPlayerColorIndex(scoresheet) == null
        || PgnGames.getPlayerIndex(scoresheet, ownerName) != null);
    // previous keeps the state before editing, so the player colour can be carried over after each
    // pass through the dialog.
    var previous = scoresheet.getClone();
    while (true) {
      // False from the dialog ends with false, and nothing is dispatched.
      if (!ChessController.getInstance().isValidScoresheet(scoresheet,
          ownerNameFor(scoresheet, ownerName))) {
        return false;
      }
      PgnGames.inheritPlayerColor(scoresheet, previous);
      if (!requireRepertoire) {
        break;
      }
      fillPlayerNames(scoresheet, ownerName);
      if (!GameDataChecks.hasRequiredData(scoresheet, ownerName)) {
        UiHandler.getInstance().logInfo("OWN_GAME_DATA_MISSING", Map.of("NAME", ownerName));
        // Missing data lead back to the dialog with a note instead of failing.
        continue;
      }
      PgnGames.setPlayerColorByName(scoresheet, ownerName);
      break;
    }
    // The edited game is sent only after the loop has been left through a break.
    EventDispatcher.getInstance().dispatch(new ScoresheetShowTask(scoresheet));
    return true;
  }

  /**
   * Per una partita senza mosse chiede dati e posizione iniziale, e la sostituisce con quella
   * ottenuta.
   */
  private boolean saveOtbStart() {
    var scoresheet = gameState.getCursor().getGame().getClone();
    String ownerName = getActivePlayerName();
    // The player name is passed only for OTB games. A null position ends without any change.
    var position = ChessController.getInstance().positionOf(scoresheet,
        ownerNameFor(scoresheet, ownerName));
    if (position == null) {
      return false;
    }

    // The OTB data check applies only when a player name is set. Missing data end with false
    // instead of prompting again.
    if (ownerName != null && "OTB".equals(PgnGames.getSource(scoresheet))) {
      fillPlayerNames(scoresheet, ownerName);
      if (!GameDataChecks.hasRequiredData(scoresheet, ownerName)) {
        UiHandler.getInstance().logInfo("OWN_GAME_DATA_MISSING", Map.of("NAME", ownerName));
        return false;
      }
    }

    // The result becomes the current game, rooted at the chosen start.
    Scoresheet resolved = copyWithRootPosition(scoresheet, position);
    EventDispatcher.getInstance().dispatch(new PositionSetTask(
        resolved, resolved.getRootPosition()));
    return true;
  }

  /** Restituisce il nome del giocatore solo per le partite OTB. */
  static String ownerNameFor(Scoresheet scoresheet, String activeName) {
    // For a game whose source is not OTB, the dialogs receive null as the player name.
    return "OTB".equals(PgnGames.getSource(scoresheet)) ? activeName : null;
  }

  /**
   * @return nome del giocatore impostato, o {@code null} se l'impostazione è vuota
   */
  private String getActivePlayerName() {
    String name = Settings.getPgnPlayerName();
    // An empty setting becomes null, which the save code treats as "no player", skipping the OTB
    // checks.
    return name.isEmpty() ? null : name;
  }

  public void deleteVariantBranch() {
    ScoresheetVariant variant = gameState.getCursor()
        .getPosition().getScoresheetVariant();
    // Outside a variation, nothing happens.
    if (variant == null) {
      return;
    }
    int count = 0;
    // The count is the size of the subtree under the child whose move matches the variation's
    // move. If several match, the last one wins. With no match the count stays 0, which needs no
    // confirmation.
    for (var child : variant.getPosition().getChildren()) {
      if (child.getParentMove().getNotation()
          .equals(variant.getMove().getNotation())) {
        count = countMoves(child);
      }
    }
    if (confirmDeletion("CONFIRM_DELETE_VARIANT", count)) {
      EventDispatcher.getInstance().dispatch(new DeleteVariantTask());
    }
  }

  private static int countMoves(
      ScoresheetPosition position) {
    // Counts the node itself plus all its descendants. A node with two leaf children gives 3.
    int count = 1;
    for (var child : position.getChildren()) {
      count += countMoves(child);
    }
    return count;
  }

  /**
   * Chiede conferma dell'eliminazione, indicando quante mosse comprende.
   */
  private static boolean confirmDeletion(String key, int count) {
    // One move or fewer is deleted without asking.
    return count <= 1 || UiHandler.getInstance().askYesNo(key, Map.of("MOVES", Messages.getPlural(count, "COUNT_MOVES")));
  }

  public void start() {
    EventDispatcher.getInstance().dispatch(new StartTask());
  }

  public void stop() {
    EventDispatcher.getInstance().dispatch(new StopTask());
  }

  public void resetBoard() {
    EventDispatcher.getInstance().dispatch(new ResetBoardTask());
  }

  public void deleteMove() {
    var cursorPosition = gameState.getCursor().getPosition();
    // The root has no move to remove.
    if (cursorPosition.isRoot()) {
      return;
    }
    // The count includes the cursor node, since it is removed along with the moves after it.
    if (confirmDeletion("CONFIRM_REMOVE_MOVE", countMoves(cursorPosition))) {
      EventDispatcher.getInstance().dispatch(new RedoTask());
    }
  }

  public void deleteChildren() {
    int count = 0;
    // Counts every move below the cursor but not the cursor itself. With no children, nothing
    // happens.
    for (var children : gameState.getCursor().getPosition().getChildren()) {
      count += countMoves(children);
    }
    if (count > 0 && confirmDeletion("CONFIRM_REMOVE_CHILDREN", count)) {
      EventDispatcher.getInstance().dispatch(new UndoTask());
    }
  }

  public void toggleNag(int nag) {
    EventDispatcher.getInstance().dispatch(new SetLevelIndexTask(nag));
  }

  public void clearNags() {
    EventDispatcher.getInstance().dispatch(new HideThreatsTask());
  }

  public void toggleSquareMark(int button, int square) {
    EventDispatcher.getInstance().dispatch(new SetPairIntTask(button, square));
  }

  public void toggleArrow(int button, int from, int to) {
    EventDispatcher.getInstance().dispatch(new SetTripleTask(button, from, to));
  }

  public void setComment(String comment) {
    EventDispatcher.getInstance().dispatch(new SetNameTask(comment));
  }

  public void clearBoard() {
    if (UiHandler.getInstance().askYesNo("CONFIRM_CLEAR", null, true)) {
      EventDispatcher.getInstance().dispatch(new ClearArrowsTask());
    }
  }

  /**
   * Revisiona la partita corrente o le partite scelte del file PGN aperto, mostrando l'esito al
   * termine.
   */
  public void reviewGames() {
    List<AppSettings.GameEntry> games = EventDispatcher.getInstance().query(new GetEntriesTask());
    boolean[] selected = null;

    boolean confirmed;
    // Null entries means only the game in memory is reviewed, after the check on existing notes.
    if (games == null) {
      confirmed = canReplaceNotes();
    } else {
      String[] titles = new String[games.size()];
      boolean[] pending = new boolean[games.size()];
      int pendingGames = 0;
      // titles and pending are parallel arrays indexed like games, and pendingGames counts the
      // flags that are set.
      for (int i = 0; i < games.size(); i++) {
        AppSettings.GameEntry game = games.get(i);
        titles[i] = game.getTitle();
        pending[i] = game.isToReview();
        pendingGames += pending[i] ? 1 : 0;
      }
      // With no flag set, an info message worded for one game or for several is shown, and nothing
      // runs.
      if (pendingGames == 0) {
        UiHandler.getInstance().showInfo(
            games.size() == 1 ? "REVIEW_ALREADY_DONE_ONE" : "REVIEW_ALREADY_DONE");
        return;
      }
      if (games.size() == 1) {
        // Una sola partita non richiede la selezione dall'elenco.
        selected = pending;
      } else {
        // The same flag array is passed twice. A null result, or one with no game ticked, cancels
        // the review.
        selected = UiHandler.getInstance().chooseOptions("REVIEW_GAMES", titles, pending, pending, false);
      }
      confirmed = (selected != null) && anySelected(selected);
      // La revisione modifica la partita corrente: prima va salvata o scartata.
      int currentIndex = gameState.getIndex();
      // The unsaved-changes prompt is needed only when the open game is among those selected. The
      // bounds check keeps an index of -1, or one beyond the list, out of the array.
      if (confirmed && currentIndex >= 0 && currentIndex < selected.length && selected[currentIndex]) {
        confirmed = confirmUnsavedGame();
      }
      // For a single game the check on notes follows, as in the null branch.
      if (confirmed && games.size() == 1) {
        confirmed = canReplaceNotes();
      }
    }
    if (!confirmed) {
      return;
    }
    // selectedGames is null only on the single in-memory path, which selects FetchResultTask
    // below.
    final boolean[] selectedGames = selected;
    final SavedFlags[] reviewResult = new SavedFlags[1];
    final TacticsResult[] tacticsResult = new TacticsResult[1];
    final boolean[] cancelled = new boolean[1];
    UiHandler.getInstance().runOperation(new AbstractOperation(true, true) {
      @Override
      public OperationResult run(ProgressListener listener) {
        // AddLineTask is sent inside the operation, before the review starts.
        EventDispatcher.getInstance().dispatch(new AddLineTask());
        try {
          TacticsResult result;
          int saved;
          if (selectedGames == null) {
            result = EventDispatcher.getInstance().dispatch(new FetchResultTask(listener));
            saved = 1; // Solo la partita in memoria.
          } else {
            SavedFlags review =
                EventDispatcher.getInstance().dispatch(new SaveFlagsTask(selectedGames, listener));
            reviewResult[0] = review;
            result = review.getResult();
            // In caso di errore non si riepilogano partite completate.
            saved = (review.getError() == null) ? review.getGameCount() : 0;
          }
          tacticsResult[0] = result;
          cancelled[0] = listener.isCancelled();
          // Read after both branches have stored their results, so the error can be shown after
          // the operation closes.
          if (reviewResult[0] != null && reviewResult[0].getError() != null) {
            // L'errore viene segnalato dopo la chiusura dell'operazione.
            return OperationResult.success();
          }
          // A cancel, or zero games saved, gives a success without any message.
          if (listener.isCancelled() || saved == 0) {
            return new OperationResult(OperationResult.Status.SUCCESS);
          }
          // One game or many selects the text, and describeTactics appends counts. Five games with
          // 3 tactics found read the MANY message followed by TACTICS_MISSED_FOUND with N set to
          // 3.
          String text;
          if (saved == 1) {
            text = Messages.get("DIALOG_REVIEW_COMPLETED_ONE");
          } else {
            text = Messages.getWithParams("DIALOG_REVIEW_COMPLETED_MANY",
                Map.of("GAMES", Messages.getPlural(saved, "COUNT_GAMES")));
          }
          return new OperationResult(OperationResult.Status.SUCCESS, "REVIEW_COMPLETED_TEXT", null,
              Map.of("TEXT", text + describeTactics(result, saved > 1)));
        } catch (ReviewException e) {
          // A TacticsException from either branch becomes an error result keyed REVIEW_EXCEPTION.
          return new OperationResult(OperationResult.Status.ERROR, "REVIEW_EXCEPTION", e);
        }
      }
    }.setLabel("DIALOG_REVIEW_PROGRESS_TITLE").setEnabled(true));
    // reviewResult is set only on the multi-game path, so the summary dialog appears only there.
    // The single-game path shows only a save failure.
    var review = reviewResult[0];
    if (review != null) {
      var dialog = new DialogBuilder();
      // TOTAL is the number of games ticked. Cancelling after 4 of 12 shows 4 saved out of 12.
      if (cancelled[0] && review.getSavedCount() > 0) {
        dialog.setHeader("REVIEW_CANCELED",
            Map.of("GAMES", Messages.getPlural(review.getSavedCount(), "COUNT_GAMES"),
                "TOTAL", TextFormat.groupThousands(countSelected(selectedGames))));
      }
      if (review.getError() != null) {
        if (Log.isWarnEnabled()) {
          Log.warnWithCause("Revisione multipla interrotta dopo " + review.getSavedCount()
              + " partite salvate", review.getError());
        }
        dialog.addMessage("REVIEW_INTERRUPTED", Map.of("N",
            Messages.getPlural(review.getSavedCount(), "COUNT_GAMES")));
      }
      // File names are joined with commas into a single message.
      if (!review.savedFiles().isEmpty()) {
        dialog.addMessage("REVIEW_SAVE_PARTIAL", Map.of("FILES",
            review.savedFiles().stream()
                .map(File::getName).collect(Collectors.joining(", "))));
      }
      if (review.getResult() != null && review.getResult().hasFailure()) {
        var payload = TacticsErrors.buildSaveError(review.getResult().getFailure());
        // The failure's title and body become one more message in the same dialog.
        dialog.addMessage(payload.getTitle(), payload.getBody());
      }
      dialog.show();
    } else if (tacticsResult[0] != null && tacticsResult[0].hasFailure()) {
      TacticsErrors.buildSaveError(tacticsResult[0].getFailure()).show();
    }
  }

  /**
   * Se la partita contiene già annotazioni, chiede conferma prima che la revisione le
   * sostituisca.
   */
  private boolean canReplaceNotes() {
    var root = gameState.getCursor().getGame();
    // Without annotations it returns true without asking.
    return !ScoresheetAnnotations.hasAnnotations(root)
        || UiHandler.getInstance().askYesNo("CONFIRM_REVIEW_REPLACES_NOTES", null, true);
  }

  private static boolean anySelected(boolean[] selected) {
    return countSelected(selected) > 0;
  }

  /**
   * For the flags true, false, true the count is 2.
   */
  private static int countSelected(boolean[] selected) {
    int count = 0;
    for (boolean flag : selected) {
      count += flag ? 1 : 0;
    }
    return count;
  }

  /** Testo aggiuntivo con il numero di tattiche mancate trovate. */
  private static String describeTactics(TacticsResult result, boolean multipleGames) {
    // With no result, nothing is appended.
    if (result == null) {
      return "";
    }
    StringBuilder text = new StringBuilder();
    // Each part starts with a space so it can follow the completion text directly. Counts are
    // grouped, so 1200 is written with a thousands separator.
    if (result.getFoundCount() > 0) {
      text.append(" ").append(Messages.getWithParams("TACTICS_MISSED_FOUND", Map.of("N", TextFormat.groupThousands(result.getFoundCount()))));
    }
    // The count of tactics with no player is added only when several games were reviewed.
    if (multipleGames && result.getNoPlayerCount() > 0) {
      text.append(" ").append(Messages.getWithParams("TACTICS_MISSED_NO_PLAYER", Map.of("N", TextFormat.groupThousands(
          result.getNoPlayerCount()))));
    }
    return text.toString();
  }

  public void reloadGame() {
    // Reloading replaces the current game, so it asks first.
    if (confirmUnsavedGame()) {
      EventDispatcher.getInstance().dispatch(new ReloadTask());
    }
  }

  /**
   * Salva la partita corrente tra le proprie partite o nel suo file PGN.
   */
  public void saveGameIfNeeded() {
    // Nothing is saved unless canSave allows it.
    if (!gameState.canSaveChanges()) {
      return;
    }
    if (gameState.isLiveNew()) {
      // Own games need a player name from the prompt, and null ends the save. All other games go
      // to a PGN file.
      String playerName = PlayerNames.getDefaultPlayerName();
      if (playerName != null) {
        saveOwnGame(playerName);
      }
      return;
    }
    saveToPgnFile();
  }

  /**
   * Salva la partita nel file PGN corrente oppure, se non disponibile, in un file scelto
   * dall'utente.
   */
  private void saveToPgnFile() {
    AppSettings.SaveStatus status;
    try {
      // A write failure is reported and stops before any index is touched.
      status = EventDispatcher.getInstance().dispatch(new FetchStatusTask());
    } catch (GameFileException e) {
      handlePgnWriteError(e, "SAVE_PGN_WRITE_FAILED");
      return;
    }
    // OK means the game was written to its current file. Library games then refresh the index, and
    // collection results update the collection index for that file.
    if (status == AppSettings.SaveStatus.OK) {
      if (gameState.isLibraryGame()) {
        EventDispatcher.getInstance().dispatch(new RefreshIndexTask());
      }
      if (gameState.getSource() == ScoresheetGameState.GameSource.COLLECTION_RESULT) {
        CollectionIndexes.update(gameState.getPgnFile());
      }
      return;
    }
    // When tag data are needed, a cancelled tag dialog stops the save. Any other status that is
    // not OK goes straight to choosing a new file.
    if (status == AppSettings.SaveStatus.DIALOG_SCORESHEET_TAGS && !saveCurrentGame()) {
      return;
    }
    File file = UiHandler.getInstance().saveFile("CREATE_PGN_FILE", null, new String[] {"*.pgn"},
        new String[] {Messages.get("FILE_FILTER_PGN")});
    if (file != null) {
      // A target inside a data folder is refused with a warning that names that folder.
      File dataDir = DataFolders.findDataRoot(file);
      if (dataDir != null) {
        UiHandler.getInstance().logWarning("SAVE_PGN_FAILED", Map.of("FOLDER", dataDir.getAbsolutePath()));
        return;
      }
      try {
        EventDispatcher.getInstance().dispatch(new FileSelectTask(file));
      } catch (GameFileException e) {
        handlePgnWriteError(e, "SAVE_PGN_WRITE_FAILED");
        return;
      }
      // The new file joins the recent list only after a successful write.
      EventDispatcher.getInstance().dispatch(new AddRecentFileTask(file));
    }
  }

  /**
   * Aggiunge al file PGN aperto una nuova partita, a partire dalla posizione scelta.
   */
  public void addNewGameToFile() {
    if (confirmUnsavedGame()) {
      Scoresheet scoresheet = new Scoresheet();
      // null is passed as the player name, so no OTB data are asked for.
      CompletePosition position = ChessController.getInstance().positionOf(scoresheet, null);
      if (position != null) {
        Scoresheet newScoresheet = scoresheet;
        // Same rule as copyWithRootPosition, written out here: a non-standard start builds a new
        // game from that FEN and copies its tags.
        if (!"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1".equals(position.getFen())) {
          newScoresheet = new Scoresheet(position.getFen());
          for (String tag : scoresheet.getTagNames()) {
            newScoresheet.setTag(tag, scoresheet.getTag(tag));
          }
        }
        try {
          EventDispatcher.getInstance().dispatch(new SaveScoresheetTask(newScoresheet));
        } catch (GameFileException e) {
          handlePgnWriteError(e, "PGN_GAMES_WRITE_FAILED");
        }
      }
    }
  }

  public void deleteGame() {
    // Deletion runs only after the user confirms, and a write failure shows
    // PGN_GAMES_WRITE_FAILED.
    if (UiHandler.getInstance().askYesNo("CONFIRM_PGN_DELETE_GAME", null, true)) {
      try {
        EventDispatcher.getInstance().dispatch(new SaveGameTask());
      } catch (GameFileException e) {
        handlePgnWriteError(e, "PGN_GAMES_WRITE_FAILED");
      }
    }
  }

  public void saveGamesToFile() {
    try {
      // saveGamesToFile and saveGamesAppend share SetFlagTask and differ only in the flag passed.
      EventDispatcher.getInstance().dispatch(new SetFlagTask(true));
    } catch (GameFileException e) {
      handlePgnWriteError(e, "PGN_GAMES_WRITE_FAILED");
    }
  }

  public void saveGamesAppend() {
    try {
      EventDispatcher.getInstance().dispatch(new SetFlagTask(false));
    } catch (GameFileException e) {
      handlePgnWriteError(e, "PGN_GAMES_WRITE_FAILED");
    }
  }

  private static void handlePgnWriteError(GameFileException e, String messageKey) {
    // Logs only when warnings are enabled, then always shows the given message key.
    if (Log.isWarnEnabled()) {
      Log.warnThrowable(e);
    }
    UiHandler.getInstance().showError(messageKey);
  }

  public void clearAllData() {
    ChessController.getInstance().newGame();
  }

  public void copyFen() {
    // Copies the position at the cursor, not the start of the game.
    var fen = gameState.getCursor().getPosition().getFen();
    UiHandler.getInstance().copyToClipboard(fen);
  }

  public void copyPgn() {
    // Copies the whole game, whatever node the cursor is on.
    var pgn = ScoresheetToPgn.getPgn(gameState.getCursor().getGame());
    UiHandler.getInstance().copyToClipboard(pgn);
  }

  public void pasteFromClipboard() {
    var clipboard = UiHandler.getInstance().getAppName();
    // A null value ends without effect.
    if (clipboard == null) {
      return;
    }
    // The trimmed text is tried as a FEN first. Only if that fails is the untrimmed text parsed as
    // PGN.
    var text = clipboard.trim();
    if (isFen(text)) {
      var position = new CompletePosition(text);
      // A FEN that parses but describes an invalid position is refused.
      if (!position.isValid()) {
        UiHandler.getInstance().showWarning("PASTE_IMPOSSIBLE_POSITION");
        return;
      }
      // A game without moves is replaced in place without a prompt. If it already had a save
      // target, the new position is saved at once.
      if (isEmptyGameTree()) {
        boolean hadSaveTarget = gameState.getPgnFile() != null;
        EventDispatcher.getInstance().dispatch(new PositionSetTask(position));
        if (hadSaveTarget) {
          saveGameIfNeeded();
        }
      } else if (confirmUnsavedGame()) {
        openPosition(position);
      }
    } else {
      var newScoresheet = parsePgn(clipboard);
      if (newScoresheet == null) {
        UiHandler.getInstance().showWarning("PASTE_INVALID_FEN_OR_PGN");
        return;
      }
      // A parsed game whose start FEN fails PgnGames.isValidFen is refused.
      if (!PgnGames.isValidFen(newScoresheet.getRootPosition().getFen())) {
        UiHandler.getInstance().showWarning("PASTE_IMPOSSIBLE_POSITION");
        return;
      }
      // The cursor goes to the end of the main line, found by following main children down to a
      // leaf.
      var leaf = newScoresheet.getRootPosition();
      while (!leaf.isLeaf()) {
        leaf = leaf.getMainChild();
      }
      // Same rule as for FEN: an empty game is replaced without a prompt, otherwise the user
      // confirms first.
      if (isEmptyGameTree()) {
        EventDispatcher.getInstance().dispatch(new PositionSetTask(newScoresheet, leaf));
      } else if (confirmUnsavedGame()) {
        openScoresheet(newScoresheet, leaf);
      }
    }
  }

  /**
   * @return {@code true} se l'albero della partita non contiene mosse
   */
  private boolean isEmptyGameTree() {
    // True when the root has no children, whatever tags the game has.
    return gameState.getCursor().getGame().getRootPosition()
        .getNumberOfChildren() == 0;
  }

  /**
   * @param text rappresentazione di una posizione
   * @return {@code true} se la rappresentazione è di un FEN
   */
  private static boolean isFen(final String text) {
    if (text == null) {
      return false;
    }
    // Any text the CompletePosition constructor accepts counts as FEN. Only IllegalFenException
    // means no, and other exceptions propagate.
    try {
      new CompletePosition(text);
      return true;
    } catch (IllegalFenException e) {
      return false;
    }
  }

  /**
   * Se il testo è una partita in formato PGN con mosse o tag, la converte in oggetto
   * {@link Scoresheet}, altrimenti restituisce {@code null}.
   *
   * @param pgn rappresentazione di una partita nel formato PGN
   * @return partita
   */
  private static Scoresheet parsePgn(final String pgn) {
    // Blank text is rejected before parsing.
    if (StringLib.isBlank(pgn)) {
      return null;
    }
    Scoresheet scoresheet;
    try {
      // A parse error and a null result both give null.
      scoresheet = PgnGames.parsePgn(pgn);
    } catch (InvalidPgnException e) {
      return null;
    }
    if (scoresheet == null) {
      return null;
    }
    // Metadata are cleared before the check, and the game must then have at least one move or tag.
    // Text that parses to an empty game returns null.
    PgnGames.clearGameMetadata(scoresheet);
    boolean isValid = scoresheet.getRootPosition().getNumberOfChildren() > 0
        || scoresheet.getTagNames().length > 0;
    return isValid ? scoresheet : null;
  }

  public void selectOpeningTree(String treeName) {
    EventDispatcher.getInstance().dispatch(new SetStringTask(treeName));
  }

  public void useLichessExplorer(
      AnalysisOptions opts) {
    EventDispatcher.getInstance().dispatch(new ApplyTask(opts));
  }

  public void loadGameByName(String gameName) {
    EventDispatcher.getInstance().dispatch(new SetTextTask(gameName));
  }

  public void startEngineAnalysis() {
    EventDispatcher.getInstance().dispatch(new ClearAllTask());
  }

  public void stopEngineAnalysis() {
    EventDispatcher.getInstance().dispatch(new AddLineTask());
  }

  public void clearTags() {
    EventDispatcher.getInstance().dispatch(new ShowTreeTask());
  }

  public void flipBoard() {
    EventDispatcher.getInstance().dispatch(new FlipBoardTask());
  }

  public void setPlayer(boolean isWhite) {
    EventDispatcher.getInstance().dispatch(new SetEnabledTask(isWhite));
  }

  public void setOtherPlayer(boolean isBlack) {
    EventDispatcher.getInstance().dispatch(new SetBoolTask(isBlack));
  }

  public void setEngineLineCount(int lines) {
    EventDispatcher.getInstance().dispatch(new SetLinesTask(lines));
  }

  public void skipMoves() {
    try {
      // A save failure is logged when warnings are enabled and then shown through the dialog built
      // from the exception.
      EventDispatcher.getInstance().dispatch(new ScheduledWriteTask());
    } catch (RepertoireSaveException e) {
      if (Log.isWarnEnabled()) {
        Log.warnWithCause("Mossa dimenticata non registrata", e);
      }
      OpeningPositions.fromException(e).show();
    }
  }

  public void openRepertoire() {
    EventDispatcher.getInstance().dispatch(new RemoveLineTask());
  }

  public void showRepertoireLine() {
    RepertoireQuery.Result data = EventDispatcher.getInstance().dispatch(new RepertoireQuery());
    // Without a known repertoire index, the mode is not switched.
    if (data.getRepertoireIndex() == null) {
      return;
    }
    var modeParams = new HashMap<String, Object>();
    // The side comes from the index, and LINE is added only when a line is present.
    modeParams.put("REPERTOIRE", Side.fromIndex(data.getRepertoireIndex()));
    if (data.getLine() != null) {
      modeParams.put("LINE", data.getLine());
    }
    ModeManager.getInstance().openModeWith("REPERTOIRE", modeParams);
  }

  @Override
  public boolean hasPendingWork2() {
    // Always reports true.
    return true;
  }

  @Override
  protected Action computeAction(
      Position position, boolean whiteTurn) {
    // The outcome of BuildScoresheetTask is mapped by toAction. BACK also plays the board sound
    // with false.
    var outcome = EventDispatcher.getInstance().dispatch(
        new BuildScoresheetTask(position, whiteTurn));
    if (outcome == MoveDecision.BACK) {
      SoundPlayer.playBoardSound(false);
    }
    return toAction(outcome);
  }

  @Override
  public Action computeActionForIndex(Position position, int index) {
    Piece piece = position.getPiece(index);
    // Only a king on the given square triggers anything. Other pieces and empty squares are
    // ignored.
    if (piece == null || !piece.isKing()) {
      return Action.IGNORE;
    }
    var newGame = EboardManager.createCompletePosition(position, piece.getColor());
    // A null result from createCompletePosition is reported as an error.
    if (newGame == null) {
      return Action.ERROR;
    }
    // La conferma delle modifiche può mostrare dialoghi: viene eseguita in background, mentre
    // la conferma visiva è immediata.
    if (gameState.isDirty()) {
      // compareAndSet lets only one confirmation be queued at a time. Clicks that arrive while one
      // is pending are dropped, yet they still return CONFIRM.
      if (confirmRunning.compareAndSet(false, true)) {
        backgroundExecutor.execute(() -> {
          try {
            // isAnalysisEnabled is read when the task runs, on the single background thread, not
            // when the click arrived.
            if (isAnalysisEnabled() && confirmUnsavedGame()) {
              openPosition(newGame);
            }
          } finally {
            // The flag is cleared in finally, so a prompt that throws does not block later clicks.
            confirmRunning.set(false);
          }
        });
      }
    } else {
      openPosition(newGame);
    }
    // CONFIRM is returned at once, before the background prompt has been answered.
    return Action.CONFIRM;
  }

  @Override
  public boolean onKey(KeyAction key) {
    // A handled key returns true. Any other key returns false.
    switch (key) {
      case ARROW_RIGHT -> goToNextMove();
      case ARROW_LEFT -> goToPreviousMove();
      case ARROW_UP -> goToPreviousVariant();
      case ARROW_DOWN -> goToNextVariant();
      case HOME -> goToStart();
      case END -> goToEnd();
      case PAGE_UP -> pageBack();
      case PAGE_DOWN -> pageForward();
      case DELETE -> deleteMove();
      // The COMMENT key calls saveGame on ChessController, not the saveGame of this class.
      case COMMENT -> ChessController.getInstance().saveGame();
      default -> { return false; }
    }
    return true;
  }

  @Override
  public boolean isEnabled() {
    // Checking whether the mode is enabled runs the unsaved-changes confirmation, so this query
    // can show a dialog.
    return confirmUnsavedGame();
  }

  @Override
  public boolean isAvailable() {
    // Always reports true.
    return true;
  }

  @Override
  public void onRefresh() {
    // The stored source key is cleared with null before AddLineTask is sent.
    EventDispatcher.getInstance().dispatch(new SetKeyTask(null));
    EventDispatcher.getInstance().dispatch(new AddLineTask());
  }
}
