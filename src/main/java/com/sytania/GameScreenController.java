/*
 * Drives the game screen of an electronic board by reacting to bus events, physical board
 * positions, square clicks and key presses. Each reaction reads the connector status and current
 * game from the eboard service, dispatches events on the shared EventDispatcher, and then calls
 * refreshBoard to re-arm the move resolver, start the clock turn or send the clock times to the
 * engine. The per-mode GameClock is shared by every path: user moves, computer moves, resignations
 * and errors all feed it, and any flag it returns becomes a SetLevelCommand. Blocking work such as
 * dialogs, engine judgement and delayed confirmations runs on a static two-thread pool, and two
 * AtomicBooleans keep at most one restart and one king-click request queued.
 */
package com.sytania;

import com.sytania.Connector.ConnectorStatus;
import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.GameResult;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Piece;
import it.chesslab.chessboard.Position;
import it.chesslab.chessboard.Resolver;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.chesslab.uci.EngineException;
import it.ghero.commons.Validate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller schermata Game.
 */
public class GameScreenController extends BoardController implements KeyHandler {
    /**
     * Mode name used by the no-argument constructor, and tested in configure, updateClock and
     * onGameResult so that some behaviour applies only to this mode and not to subclasses built
     * with another mode.
     */
    public static final String GAME_MODE = "GAME";
    /**
     * Key under which the GameInfo array travels in the data map read by configure.
     */
    public static final String GAMES_KEY = "GAMES";

    /**
     * Esecutore della schermata di gioco.
     */
    private static final ExecutorService backgroundExecutor =
            ConcurrencyUtil.newFixedThreadPool(2, GameScreenController.class.getSimpleName());
    /**
     * Evita di accodare più gestioni del click sul Re.
     */
    private final AtomicBoolean computeQueued = new AtomicBoolean();
    /**
     * Evita di accodare più richieste di ripartenza a fine partita.
     */
    private final AtomicBoolean endQueued = new AtomicBoolean();
    /**
     * Read by nearly every method for the connector status, current game, scoresheet and exercise
     * session; the constructor itself never touches it.
     */
    @Inject
    private EboardService eboardService;
    /**
     * Clock da utilizzare per il controllo del tempo.
     */
    private final GameClock clock;
    /**
     * Consulted only for the engine configuration and the position it holds, which decide whether
     * the engine replies and whether board setup must be awaited.
     */
    @Inject
    private EngineStatus2 engineSession;
    /**
     * Used only by judgeTacticMove on the background pool, and only after isAvailable returns
     * true.
     */
    @Inject
    private EngineAnalyzer engineAnalyzer;

    /**
     * Costruttore.
     */
    public GameScreenController() {
        // Delegates with GAME_MODE, so a plain instance gets every behaviour tied to that mode
        // name.
        this(GAME_MODE);
    }

    /**
     * Subclasses pass their own mode, which selects both the mode name handed to the base class
     * and the GameClock fetched from the context.
     */
    protected GameScreenController(String mode) {
        super(mode);
        // The clock is resolved once and kept for the controller's whole life, so every later
        // clock call goes to this mode's clock.
        clock = new GameClock(mode);
        EventDispatcher.getInstance().getContext().injectInto(clock);

        // The listeners stay registered and fire for every controller instance, so the isActive
        // check limits handling to the screen being shown; a ready move from the bus goes to
        // onUserMove.
        EventDispatcher.getInstance().addListener("GAME_MOVE_READY", event -> {
            if (isActive()) {
                onUserMove((Move) event.getNewValue());
            }
        });
        EventDispatcher.getInstance().addListener("GAME_RESIGN", event -> {
            if (isActive()) {
                onResign();
            }
        });
        // An agreed draw takes the same path as a resignation, which only checks the clock timeout
        // and refreshes the board.
        EventDispatcher.getInstance().addListener("GAME_DRAW_AGREED", event -> {
            if (isActive()) {
                onResign();
            }
        });
        // The failure is handled only when this screen is active, so a save failure during another
        // mode shows nothing here.
        EventDispatcher.getInstance().addListener("END_GAME_SAVE_FAILED", event -> {
            if (isActive()) {
                handleSaveFailure((SaveFailure) event.getNewValue());
            }
        });
        EventDispatcher.getInstance().addListener("GAME_CLOSED_ON_ERROR", event -> {
            if (isActive()) {
                ClosedGameInfo info = (ClosedGameInfo) event.getNewValue();
                if (Log.isWarnEnabled()) {
                    Log.warnWithCause(
                            "Partita chiusa per un errore previsto (" + info.getReason() + ")", info.getCause());
                }
                // The clock timeout is settled before the dialog with the reason key is shown.
                clock.pause();
                UiHandler.getInstance().showDialog(info.getReason(), null);
            }
        });
    }

    /**
     * Mostra all'utente gli errori di salvataggio di fine partita: un solo errore con il proprio dialogo, più errori
     * riuniti in un unico dialogo {@code END_GAME_SAVE_FAILED}.
     *
     * @param failure gli errori di salvataggio di questa fine partita
     */
    private static void handleSaveFailure(SaveFailure failure) {
        // Insertion order is PGN, then exercise, then tactics, so the combined dialog lists
        // details in that order, and each key appears at most once.
        Map<String, Throwable> messages = new LinkedHashMap<>();
        if (failure.getPgnError() != null) {
            messages.put("GAME_PGN_SAVE_FAILED", failure.getPgnError());
        }
        if (failure.getExerciseError() != null) {
            // An exercise error that is an ErrorMessages instance counts as a refusal and gets the
            // refused key; any other throwable gets the generic failed key.
            String key = (failure.getExerciseError() instanceof SaveRejectedException)
                    ? "EXERCISE_SAVE_REFUSED_GAME"
                    : "EXERCISE_SAVE_FAILED";
            messages.put(key, failure.getExerciseError());
        }
        if (failure.getTacticsError() != null) {
            // Only the SAVE_REFUSED kind selects the refused key; every other kind is reported as
            // a failed save.
            boolean refused = failure.getTacticsError().getKind() == ArchiveException.ArchiveError.SAVE_REFUSED;
            messages.put(refused
                    ? "TACTICS_SAVE_REFUSED"
                    : "TACTICS_SAVE_FAILED", failure.getTacticsError());
        }

        // Every entry is logged and turned into a detail text from its DIALOG_-prefixed message,
        // even when there is only one, though the details are only shown in the multi-error case.
        List<String> details = new ArrayList<>();
        for (Map.Entry<String, Throwable> entry : messages.entrySet()) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause(
                        "Salvataggio di fine partita non riuscito (" + entry.getKey() + ")", entry.getValue());
            }
            details.add(Messages.getWithParams("DIALOG_" + entry.getKey(), SaveRejectedException.fileDetails(entry.getValue())));
        }
        // With one error that error's own key is the dialog; with two or three they are joined by
        // blank lines under END_GAME_SAVE_FAILED. An empty map also takes the else branch and
        // shows that dialog with empty TEXT.
        if (messages.size() == 1) {
            Map.Entry<String, Throwable> single = messages.entrySet().iterator().next();
            UiHandler.getInstance().showDialog(single.getKey(), SaveRejectedException.fileDetails(single.getValue()));
        } else {
            UiHandler.getInstance().showDialog("END_GAME_SAVE_FAILED",
                    Map.of("TEXT", String.join("\n\n", details)));
        }
    }

    /**
     * Always null here, and isBlocked requires this null, so an override that returns a title
     * makes isBlocked false.
     */
    public String getTitle() {
        return null;
    }

    public void onLeave() {
    }

    /** L'impostazione di una nuova partita è chiusa senza avviarla: la scacchiera torna alla partita. */
    public void cancel() {
        EventDispatcher.getInstance().dispatch(new AddPlayersCommand());
        refreshBoard();
    }

    /** Mostrata di nuovo, la schermata rimette la sua partita sulla scacchiera. */
    @Override
    protected void onShow() {
        EventDispatcher.getInstance().dispatch(new AddPlayersCommand());
    }

    /** Toglie le partite caricate: la sessione di allenamento è chiusa. */
    protected void clearSession() {
        EventDispatcher.getInstance().dispatch(new AddPlayersCommand(new GameInfo[0]));
        refreshBoard();
    }

    /**
     * Avvia il gioco dalla posizione data.
     *
     * @param pos  la posizione iniziale
     * @param move il valore inoltrato con la posizione
     */
    public void onSetupChanged(CompletePosition pos, int move) {
        // The resolver is cleared and stays cleared until a later refreshBoard installs one again.
        ChessController.getInstance().listener().setMoveResolver(null);
        EventDispatcher.getInstance().dispatch(new SetPositionCommand(pos, move));
    }

    public void startNewGame() {
        EventDispatcher.getInstance().dispatch(new NewGameCommand());
        // The refresh comes after the dispatch, so the resolver and clock turn follow the state
        // the new-game event produced.
        refreshBoard();
    }

    /**
     * Avvia il gioco con le partite lette, se presenti.
     *
     * @param result il risultato della lettura
     */
    public void start(GameLoadResult result) {
        // Returns on a failed load, with its reason, or on an empty game list; the board is reset
        // only when at least one game will start.
        result.load();
        if (!result.isLoaded()) {
            if (result.getErrorMessage() != null) {
                UiHandler.getInstance().showWarning("PLAY_SETUP_REJECTED", Map.of("REASON", result.getErrorMessage()));
            }
            return;
        }

        GameInfo[] games = result.getGames();
        if (games == null || games.length == 0) {
            return;
        }

        EventDispatcher.getInstance().dispatch(new ResetBoardCommand());
        startWithGames(games);
    }

    private void startWithGames(GameInfo[] games) {
        // Reuses configure with a map holding only the games, then tries to start the current game
        // through syncGameState.
        Map<String, Object> data = new HashMap<>();
        data.put(GAMES_KEY, games);
        configure(data);
        syncGameState();
    }

    /**
     * Avvia la partita corrente quando il servizio è pronto; con il motore attivo e la scacchiera fuori dalla
     * posizione iniziale attende prima la preparazione della scacchiera.
     */
    protected void syncGameState() {
        GameInfo info = eboardService.getCurrentGame();
        // Nothing starts unless the connector is READY and a current game exists.
        if (eboardService.getStatus() != ConnectorStatus.READY || info == null) {
            return;
        }

        EngineInfo config = engineSession.getEngine();
        Position currentPos = engineSession.getPosition();
        // If the engine is enabled and its position is unknown or differs from the game's start
        // position (built from the game name), the engine is stopped and board setup is awaited
        // instead. Otherwise the game starts at once.
        if (config != null && config.isEnabled()
                && (currentPos == null || !Chess.equalsPositions(currentPos, new CompletePosition(info.getName())))) {
            EventDispatcher.getInstance().dispatch(new SaveGameCommand());
            waitForBoardSetup();
            return;
        }

        nextExerciseOrTheme();
    }

    /**
     * Analizza lo scoresheet di gioco.
     */
    public void analyzeScoresheet() {
        GameInfo info = eboardService.getCurrentGame();
        GameScoresheet gameScoresheet = eboardService.getScoresheet();
        // Only a finished tactics game with a scoresheet is analysed; any other state returns
        // without effect.
        if (!isTacticsGame() || eboardService.getStatus() != ConnectorStatus.END || gameScoresheet == null) {
            return;
        }

        // Analysis receives the result of getClone rather than the scoresheet held by the service.
        Scoresheet scoresheet = gameScoresheet.getScoresheet().getClone();
        Map<String, Object> data = new HashMap<>();
        data.put("SCORESHEET", scoresheet);
        data.put("COLOR_ORIENTATION", info.getColor());
        data.put("START_ANALYZE", true);
        AnalysisMode.startAnalysis(data);
    }

    /**
     * Analizza la partita in corso dal file.
     */
    public void analyzePgnFile() {
        GameInfo info = eboardService.getCurrentGame();
        File file = eboardService.getScoresheetFile();
        // Needs a current game, a finished status and a scoresheet file; the file is analysed with
        // the game's colour as orientation.
        if (info == null || eboardService.getStatus() != ConnectorStatus.END || file == null) {
            return;
        }

        // The game was saved as an own game, which opens as a library game.
        Map<String, Object> data = new HashMap<>();
        data.put("LIBRARY_GAMES", new File[]{file});
        data.put("COLOR_ORIENTATION", info.getColor());
        data.put("START_ANALYZE", true);
        AnalysisMode.startAnalysis(data);
    }

    /**
     * Analizza il file di partita della sessione di tattica.
     */
    public void analyzeLoadedGame() {
        ExerciseSession exerciseSession = eboardService.getExerciseSession();
        // Requires a session with a file and a finished status; TacticsErrors.getGameFile maps that
        // file to a game file, and a null result means nothing is analysed.
        if (exerciseSession == null || exerciseSession.getFile() == null
                || eboardService.getStatus() != ConnectorStatus.END) {
            return;
        }

        File file = TacticsErrors.getGameFile(exerciseSession.getFile());
        if (file != null) {
            analyzeFile(file);
        }
    }

    /**
     * Analizza un file di partita
     *
     * @param file il file
     */
    private void analyzeFile(File file) {
        // Unlike the other analysis paths, this sets neither an orientation nor the START_ANALYZE
        // flag.
        Map<String, Object> data = new HashMap<>();
        data.put("PGN_FILES", new File[]{file});
        AnalysisMode.startAnalysis(data);
    }

    /**
     * Apre la modalità studio sull'esercizio appena giocato, a partita conclusa.
     */
    public void studyExercise() {
        GameInfo game = eboardService.getCurrentGame();
        // The game tag serves as the exercise id, so an untagged game, no available exercise or an
        // unfinished game opens nothing.
        if (game == null || game.getTag() == null || !eboardService.isExerciseAvailable()
                || eboardService.getStatus() != ConnectorStatus.END) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("EXERCISE_IDS", java.util.List.of(game.getTag()));
        data.put("FROM_TRAINING", true);
        ModeManager.getInstance().openModeWith("STUDY", data);
    }

    @Override
    public void configure(Map<String, Object> data) {
        // A null map is rejected, but a map without GAMES_KEY is allowed and yields null games.
        Validate.notNull(data);
        GameInfo[] games = (GameInfo[]) data.get(GAMES_KEY);
        // The steps run in order: resume the clock, load the games, reset the board only when no
        // games came in this mode, then set the clock for the now-current game and refresh the
        // board.
        resumeClock();
        EventDispatcher.getInstance().dispatch(new AddPlayersCommand(games));
        if (games == null && GAME_MODE.equals(getName())) {
            EventDispatcher.getInstance().dispatch(new ResetBoardCommand());
        }
        updateClock();
        refreshBoard();
    }

    /**
     * Passa all'esercizio o alla partita successiva; a tattica conclusa avanza nel tema.
     */
    public void nextExerciseOrTheme() {
        // Outside a finished tactics session, this just moves to the next exercise or game.
        if (eboardService.getExerciseSession() == null || eboardService.getStatus() != ConnectorStatus.END) {
            EventDispatcher.getInstance().dispatch(new ShowMoveNumberCommand());
            updateClock();
            refreshBoard();
            return;
        }

        int themeIndex = eboardService.getThemeIndex();
        // Any answer other than TRUE, null included, means the theme is finished and the notice is
        // shown.
        Boolean done = EventDispatcher.getInstance().dispatch(new ReserveCounterTask(themeIndex));
        if (!Boolean.TRUE.equals(done)) {
            UiHandler.getInstance().showNotice("TACTICS_THEME_FINISHED", null);
        }
        updateClock();
        refreshBoard();
    }

    public void replayGame() {
        // Same sequence as the other navigation actions: resume the clock, dispatch, reconfigure
        // the clock, refresh the board, then try to start a tagged game.
        resumeClock();
        EventDispatcher.getInstance().dispatch(new NewGameCommand());
        updateClock();
        refreshBoard();
        refreshNavigation();
    }

    /**
     * Passa alla tattica successiva; se non è un esercizio con analisi abilitata, alla partita successiva.
     */
    public void nextTactic() {
        GameInfo info = eboardService.getCurrentGame();
        // Untagged games and games without analysis fall back to nextExerciseOrTheme.
        if (info == null || info.getTag() == null || !isAnalysisEnabled()) {
            nextExerciseOrTheme();
            return;
        }

        resumeClock();
        EventDispatcher.getInstance().dispatch(new ExportGameCommand());
        updateClock();
        refreshBoard();
        refreshNavigation();
    }

    /**
     * Esegue l'esercizio precedente o la partita precedente in Tattica.
     */
    public void previousExercise() {
        // The clock is resumed before the event and reconfigured after it, so it is set for
        // whichever game becomes current.
        resumeClock();
        EventDispatcher.getInstance().dispatch(new GoBackCommand());
        updateClock();
        refreshBoard();
        refreshNavigation();
    }

    /**
     * Abbandona la tattica in corso.
     */
    public void quitTactic() {
        // Read before the quit event is dispatched, so it reflects the state the user quit from.
        boolean giveUp = eboardService.getExerciseSession() != null
                && eboardService.getStatus() == ConnectorStatus.END;
        resumeClock();

        // The theme-finished notice appears only when quitting a finished session and the bus
        // answer is not TRUE.
        Boolean done = EventDispatcher.getInstance().dispatch(new CanUndoCommand());
        if (giveUp && !Boolean.TRUE.equals(done)) {
            UiHandler.getInstance().showNotice("TACTICS_THEME_FINISHED", null);
        }
        updateClock();
        refreshBoard();
        refreshNavigation();
    }

    /**
     * Avvia la partita corrente se è un esercizio con analisi abilitata.
     */
    protected final void refreshNavigation() {
        // Only tagged games with analysis enabled are synced, and syncGameState still requires the
        // READY status.
        GameInfo info = eboardService.getCurrentGame();
        if (info == null || info.getTag() == null || !isAnalysisEnabled()) {
            return;
        }

        syncGameState();
    }

    /**
     * Configura il clock per la partita corrente.
     */
    protected final void updateClock() {
        GameInfo info = eboardService.getCurrentGame();
        if (info != null) {
            // avviso di tempo in esaurimento solo per le partite libere della modalità Game
            boolean live = GAME_MODE.equals(getName()) && !info.needsEngine() && info.getTag() == null;
            // The game's limits, increments and colour configure the clock; the low-time callback
            // is passed only when live is true.
            clock.setTimeControls(info.getTimeLimits(), info.getIncrementTimes(), info.getColor(),
                    live ? SoundPlayer::playLowTime : null);
        } else {
            // Without a current game the clock is configured with null settings.
            clock.setTimeControls(null, null);
        }
    }

    /**
     * Called by the resolver that refreshBoard installs. It returns the resolved move, or null
     * when the move is blocked, unresolvable or the promotion is cancelled, and in those cases the
     * clock is never charged.
     */
    public Move makeMove(int from, int to) {
        // effettua una mossa nella scacchiera
        ScoresheetPosition startPosition = eboardService.getScoresheet().getPosition();
        ScoresheetPosition exerciseStart = eboardService.getSelectedPosition();

        // Without a session, a move is blocked while the game is running and the scoresheet
        // position is not a leaf. In a session, it is blocked only while waiting for the user and
        // the selected start position is a different object from the current one.
        boolean blocked = eboardService.getExerciseSession() == null
                ? (eboardService.getStatus() != ConnectorStatus.END && !startPosition.isLeaf())
                : (exerciseStart != null && exerciseStart != startPosition && eboardService.getStatus() == ConnectorStatus.WAITING_USER_MOVE);
        if (blocked) {
            EventDispatcher.getInstance().dispatch(new ClearCommentCommand());
            return null;
        }

        // risolve la mossa dalle caselle di partenza e arrivo
        String startFen = startPosition.getFen();
        // The move is resolved against the scoresheet's current FEN, not against the physical
        // board.
        CompletePosition position = new CompletePosition(startFen);
        Move move = Resolver.getMove(position, from, to, false);
        if (move == null) {
            return null;
        }

        // gestisce la promozione
        if (move.isPromotionUndefined()) {
            // askPromotion gets the side to move and whether the player requires a clock; a result
            // of -1 drops the move.
            int type = resolveIndex(position.getActiveColor(), eboardService.getCurrentGame().getPlayer().requiresClock());
            if (type == -1) {
                return null;
            }

            Resolver.completePromotionMove(position, move, type);
        }

        // aggiorna il clock
        Integer expiredFlag = clock.moveMade(position.getActiveColor());

        // completa la mossa
        EventDispatcher.getInstance().dispatch(new ParseMoveCommand(from, to, move.getPromotionPieceType()));

        // A flag from the clock is highlighted only after the move event, and the clock was
        // charged to the side that was to move.
        if (expiredFlag != null) {
            EventDispatcher.getInstance().dispatch(new SetLevelCommand(expiredFlag));
        }

        // Re-arms or clears the resolver to match the status the move produced.
        refreshBoard();

        return move;
    }

    public void resign(boolean resignation) {
        // Always asks for confirmation; the argument reaches stopGame as its resignation flag.
        stopGame(resignation, true);
    }

    /**
     * Chiede la conferma e termina la partita per il motivo dato
     *
     * @param resignation     vero per l'abbandono (esito della partita), falso per l'interruzione (niente esito)
     * @param askConfirmation vero per chiedere prima la conferma all'utente
     */
    private void stopGame(boolean resignation, boolean askConfirmation) {
        // Tactics games use their own confirmation text whatever the resignation flag.
        String dialog = (isTacticsGame()) ? "CONFIRM_TACTICS_RESIGN"
                : ((resignation) ? "CONFIRM_GAME_RESIGN" : "CONFIRM_GAME_STOP");
        if (askConfirmation && !UiHandler.getInstance().askYesNo(dialog, null, true)) {
            return;
        }

        // A timed-out clock takes precedence: its flag is highlighted and no resign or stop event
        // is sent.
        Integer expiredFlag = clock.pause();
        if (expiredFlag != null) {
            EventDispatcher.getInstance().dispatch(new SetLevelCommand(expiredFlag));
        } else {
            EventDispatcher.getInstance().dispatch((resignation) ? new SkipToEndCommand() : new QuitCommand());
        }
        refreshBoard();
    }

    public void goToStart() {
        // The navigation methods only dispatch events; none of them refreshes the board.
        EventDispatcher.getInstance().dispatch(new ReturnToStartCommand());
    }

    public void goToEnd() {
        EventDispatcher.getInstance().dispatch(new GoToEndCommand());
    }

    public void goToPreviousMove() {
        EventDispatcher.getInstance().dispatch(new StepBackCommand());
    }

    public void goToNextMove() {
        EventDispatcher.getInstance().dispatch(new StepForwardCommand());
    }

    public void reportIllegalMove() {
        EventDispatcher.getInstance().dispatch(new ClearCommentCommand());
    }

    void onUserMove(Move move) {
        // Charges the clock to the side opposite the game colour, while makeMove charges the
        // mover; the move goes to playMove only with the engine enabled outside tactics.
        clock.moveMade(Chess.getEnemyColor(eboardService.getCurrentGame().getColor()));
        EngineInfo info = engineSession.getEngine();
        if (info != null && info.isEnabled() && !isTacticsGame()) {
            applyMove(move);
        }
        refreshBoard();
    }

    void onResign() {
        // Only settles the clock and refreshes; the resignation itself is handled by whoever
        // dispatched the event.
        clock.pause();
        refreshBoard();
    }

    @Override
    protected Action computeAction(Position position, boolean confirm) {
        // Decides what the board should do for a physical position. The checks run in order and
        // the first match wins, and tactics or engine-blocked games ignore every position.
        if (isTacticsGame()) {
            return Action.IGNORE;

        }

        if (isBlocked()) {
            return Action.IGNORE;
        }

        ConnectorStatus status = eboardService.getStatus();
        // When READY with a move ready, the game starts only if the board matches the start
        // position built from the game name; any other position is ignored.
        if (status == ConnectorStatus.READY && eboardService.isMoveReady()) {
            // scacchiera nella posizione iniziale della partita: la avvia
            String fileName = eboardService.getCurrentGame().getName();
            if (Chess.equalsPositions(position, new CompletePosition(fileName))) {
                nextExerciseOrTheme();
                return Action.CONFIRM;
            }

            return Action.IGNORE;
        }

        if (status == ConnectorStatus.END) {
            String fileName = eboardService.getCurrentGame().getName();
            if (Chess.equalsPositions(position, new CompletePosition(fileName))) {
                // compareAndSet lets only one restart confirmation be queued. Later matches while
                // it is pending still return CONFIRM but queue nothing, and confirmRestart clears
                // the flag in its finally block.
                if (endQueued.compareAndSet(false, true)) {
                    backgroundExecutor.execute(this::confirmRestart);
                }
                return Action.CONFIRM;
            }
            return Action.IGNORE;
        }

        if (status == ConnectorStatus.WAITING_USER_MOVE) {
            // The bus decides on the pending move. DONE means the user's move was accepted, so the
            // clock is charged to the user's colour and the board is refreshed.
            MoveDecision decision = EventDispatcher.getInstance().dispatch(new AnalyzePositionCommand(position, confirm));
            if (decision == MoveDecision.DONE) {
                Integer expiredFlag = clock.moveMade(eboardService.getCurrentGame().getColor());
                if (expiredFlag != null) {
                    EventDispatcher.getInstance().dispatch(new SetLevelCommand(expiredFlag));
                }

                refreshBoard();
                return Action.IGNORE;
            }

            // Any other decision is turned into an action by the overload.
            return toAction(decision);
        }

        if ((status == ConnectorStatus.WAITING_COMPUTER_MOVE || status == ConnectorStatus.UCI_ANALYZE)) {
            // durante il calcolo la scacchiera deve restare nella posizione corrente
            ScoresheetPosition storedPosition = eboardService.getScoresheet().getPosition();
            if (!Chess.equalsPositions(position, new CompletePosition(storedPosition.getFen()))) {
                // A mismatch becomes ERROR when confirmed, otherwise WAIT until the board returns
                // to the stored position.
                return (confirm) ? Action.ERROR : Action.WAIT;
            }
        }

        return Action.IGNORE;
    }

    @Override
    public boolean isInteractive() {
        // Interaction is refused for tactics and for games waiting on the engine.
        return !isTacticsGame() && !isBlocked();
    }

    /**
     * Indica se la partita corrente attende il motore e non accetta azioni dell'utente.
     *
     * @return bloccata a schermo
     */
    private boolean isBlocked() {
        GameInfo info = eboardService.getCurrentGame();
        // True only while getTitle is null and a current game needs the engine; no game means not
        // blocked.
        return getTitle() == null && info != null && info.needsEngine();
    }

    @Override
    public Action computeActionForIndex(Position position, int index) {
        // click su un Re in scacchiera; se è del colore dell'utente in attesa della sua mossa, chiede di terminare la partita
        Piece piece = position.getPiece(index);
        // Only a click on a king counts, and only in interactive mode; when a game can start, that
        // click runs previousExercise.
        if (piece != null && piece.isKing() && isInteractive()) {
            if (eboardService.canStartGame()) {
                previousExercise();
                return Action.CONFIRM;
            }

            if (eboardService.getStatus() == ConnectorStatus.WAITING_USER_MOVE) {
                GameInfo info = eboardService.getCurrentGame();
                // Only a king of the user's colour, while waiting for the user's move, queues
                // onKingClick. A human player's click counts as a resignation, any other as a
                // stop, and every other king click yields ERROR.
                if (info.getColor() == piece.getColor()) {
                    boolean resignation = info.getPlayer().isHuman();
                    // At most one king-click request is queued at a time; onKingClick releases the
                    // flag in its finally block.
                    if (computeQueued.compareAndSet(false, true)) {
                        backgroundExecutor.execute(() -> onKingClick(resignation));
                    }
                    return Action.CONFIRM;
                }
            }

            return Action.ERROR;
        }

        return Action.IGNORE;
    }

    /**
     * Richiede una conferma per ripetere l'esecuzione della partita in corso
     *
     * @see #computeAction(Position, boolean)
     */
    void confirmRestart() {
        // The status is checked before the blocking dialog and again after it, because the state
        // can change while the dialog is open. The finally block clears endQueued even if either
        // step throws.
        try {
            String dialog = (eboardService.getCurrentGame() != null && eboardService.getCurrentGame().getTag() != null)
                    ? "CONFIRM_EBOARD_RESTART_EXERCISE"
                    : "CONFIRM_EBOARD_RESTART";
            if (eboardService.getStatus() == ConnectorStatus.END && UiHandler.getInstance().askYesNo(dialog, null, true)) {
                if (eboardService.getStatus() == ConnectorStatus.END) {
                    nextExerciseOrTheme();
                }
            }
        } finally {
            endQueued.set(false);
        }
    }

    /**
     * Chiede conferma per l'abbandono della partita
     *
     * @param resignation vero per l'abbandono (esito della partita), falso per l'interruzione (niente esito)
     */
    void onKingClick(boolean resignation) {
        try {
            // The status is rechecked on the pool thread, because it may have left
            // WAITING_USER_MOVE since the click was queued.
            if (eboardService.getStatus() == ConnectorStatus.WAITING_USER_MOVE) {
                stopGame(resignation, true);
            }
        } finally {
            computeQueued.set(false);
        }
    }

    /**
     * Aggiorna lo stato della scacchiera.
     */
    protected final void refreshBoard() {
        // Starts with no resolver, so a resolver is set only for WAITING_USER_MOVE, or for READY
        // with the user to move.
        ChessController.getInstance().listener().setMoveResolver(null);

        ConnectorStatus status = eboardService.getStatus();
        boolean userIsActive = false;
        GameScoresheet record = eboardService.getScoresheet();
        // userIsActive compares the side to move with the game colour and stays false without a
        // scoresheet; a scoresheet is assumed to come with a current game.
        if (record != null) {
            userIsActive =
                    record.getPosition().getActiveColor() == eboardService.getCurrentGame().getColor();
        }

        // In both waiting states the clock turn goes to the side to move in the scoresheet.
        if (ConnectorStatus.WAITING_USER_MOVE == status || ConnectorStatus.WAITING_COMPUTER_MOVE == status) {
            int color = eboardService.getScoresheet().getPosition().getActiveColor();
            clock.start(color);
        }

        if (ConnectorStatus.WAITING_USER_MOVE == status || (ConnectorStatus.READY == status && userIsActive)) {
            // Each installed resolver sends square pairs to makeMove, whose null result rejects
            // the move.
            ChessController.getInstance().listener().setMoveResolver(new BoardListener.MoveResolver() {
                @Override
                public Move pieceMoved(int from, int to) {
                    return makeMove(from, to);
                }
            });

        } else if (ConnectorStatus.WAITING_COMPUTER_MOVE == status) {
            // comunica al motore lo stato dei clock
            GameClock currentClock = clock;
            // The clock is read on the pool thread, so the engine receives the times at that
            // moment rather than at refresh time.
            backgroundExecutor.execute(() -> {
                int whiteTime = currentClock.getWhiteTime();
                int blackTime = currentClock.getBlackTime();
                int whiteIncrement = currentClock.getWhiteIncrement();
                int blackIncrement = currentClock.getBlackIncrement();
                int timeToNextControl = currentClock.getMovesToNextControl();
                EngineMoveCommand eventValue =
                        new EngineMoveCommand(whiteTime, blackTime, whiteIncrement, blackIncrement, timeToNextControl);
                EventDispatcher.getInstance().dispatch(eventValue);
            });

        } else if (ConnectorStatus.WRONG_MOVE == status) {
            // mossa errata nella tattica: il motore ne giudica la qualità in background
            if (eboardService.getExerciseSession() != null && eboardService.getExerciseSession().hasPendingJudgement()) {
                // Judgement starts only while the session still reports a pending judgement.
                judgeTacticMove();
            }
        }
    }

    /**
     * Giudica in background con il motore la mossa errata della tattica e notifica l'esito con
     * {@code JudgementEvent}.
     */
    private void judgeTacticMove() {
        // The game and FEN are captured on the calling thread, so the judgement refers to the
        // position at call time even if play moves on.
        GameInfo game = eboardService.getCurrentGame();
        String fen = eboardService.getScoresheet().getPosition().getFen();
        backgroundExecutor.execute(() -> {
            TacticsJudge.Judgement judgement = null;
            // An unavailable analyzer and an EngineException both leave the judgement null, which
            // is still dispatched.
            try {
                if (engineAnalyzer.isAvailable()) {
                    judgement = engineAnalyzer.analyze(fen);
                }
            } catch (EngineException ex) {
                if (Log.isWarnEnabled()) {
                    Log.warnWithCause("Giudizio della mossa di tattica non riuscito", ex);
                }
            } finally {
                // l'esito viene notificato anche senza giudizio
                EventDispatcher.getInstance().dispatch(new SaveTask(game, fen, judgement));
                // Refreshes only if the screen is still active once the judgement is done.
                if (isActive()) {
                    refreshBoard();
                }
            }
        });
    }

    /**
     * Invia la richiesta senza conferma forzata.
     *
     * @see #dismissWrongMove(boolean)
     */
    public void dismissWrongMove() {
        dismissWrongMove(false);
    }

    /**
     * Invia la richiesta con conferma forzata.
     *
     * @see #dismissWrongMove(boolean)
     */
    public void dismissWrongMoveNow() {
        dismissWrongMove(true);
    }

    /**
     * Invia la richiesta e, se accettata, ne invia la conferma dopo un breve ritardo.
     *
     * @param confirmed il valore inoltrato con la richiesta e con la conferma
     */
    private void dismissWrongMove(boolean confirmed) {
        // The board refreshes at once; only a TRUE answer schedules the confirmation on the pool
        // about 700 ms later.
        Boolean dismissed = EventDispatcher.getInstance().dispatch(new SetFlagTask2(confirmed));
        refreshBoard();
        if (Boolean.TRUE.equals(dismissed)) {
            backgroundExecutor.execute(() -> {
                // The confirmation is skipped when the sleep reports shutdown or the screen is no
                // longer active, and activity is checked again before the second refresh.
                if (ConcurrencyUtil.sleepUnlessShutdown(700L) && isActive()) {
                    EventDispatcher.getInstance().dispatch(new ToggleFlagTask(confirmed));
                    if (isActive()) {
                        refreshBoard();
                    }
                }
            });
        }
    }

    /**
     * Richiede un suggerimento.
     *
     * @param depth la profondità
     */
    public void requestHint(int depth) {
        // The depth travels in the event; the refresh follows the state the hint produced.
        EventDispatcher.getInstance().dispatch(new DeleteGameTask(depth));
        refreshBoard();
    }

    public void showHint() {
        // in una tattica valutata il suggerimento richiede conferma
        ExerciseSession session = eboardService.getExerciseSession();
        // Without a session or in an unrated one, the hint is shown directly; a rated session
        // shows it only after confirmation.
        if (session == null || !session.isRated()
                || UiHandler.getInstance().askYesNo("CONFIRM_TACTICS_HINT", null, true)) {
            EventDispatcher.getInstance().dispatch(new ShowResultCommand());
            refreshBoard();
        }
    }

    /**
     * Modalità di gioco Tactics
     *
     * @return vero se la partita corrente è una tattica
     */
    private boolean isTacticsGame() {
        GameInfo game = eboardService.getCurrentGame();
        // A game counts as tactics only when its player is a TacticsMode; no game means false.
        return game != null && game.getPlayer() instanceof ExerciseGame;
    }

    @Override
    void onGameResult(GameResult result) {
        // esegue un suono in base alla fine di gioco
        GameInfo game = eboardService.getCurrentGame();
        // A tactics outcome comes from the session result and colour and plays at once; a null
        // session, a draw or any other outcome plays nothing.
        if (game != null && game.getPlayer() instanceof ExerciseGame) {
            ExerciseSession session = eboardService.getExerciseSession();
            GameScore.Outcome outcome = (session == null) ? null
                    : MoveRecorder.resultFor(session.getResult(), session.getColor());
            if (outcome == GameScore.Outcome.WIN) {
                SoundPlayer.playVictoryResult();
            } else if (outcome == GameScore.Outcome.LOSS) {
                SoundPlayer.playDefeatResult();
            }
        } else if (game != null && isAnalysisEnabled()) {
            GameScore.Outcome outcome;
            // For tagged games the win flag decides and anything but TRUE counts as a loss; free
            // engine-less games in GAME_MODE map the result by colour; all other games return
            // silently.
            if (game.getTag() != null) {
                outcome = (Boolean.TRUE.equals(eboardService.getUserWon()))
                        ? GameScore.Outcome.WIN
                        : GameScore.Outcome.LOSS;
            } else if (GAME_MODE.equals(getName()) && !game.needsEngine()) {
                outcome = MoveRecorder.resultFor(result, game.getColor());
            } else {
                return;
            }

            // Outside tactics the sound is delayed through runAfterDelay, and the default branch
            // plays nothing.
            switch (outcome) {
                case WIN -> runAfterDelay(SoundPlayer::playVictory);
                case LOSS -> runAfterDelay(SoundPlayer::playDefeat);
                case DRAW -> runAfterDelay(SoundPlayer::playDraw);
                default -> {
                }
            }
        }
    }

    @Override
    public boolean onKey(KeyAction action) {
        // While the engine blocks the game no key is handled, so returning false leaves the key to
        // other handlers.
        if (isBlocked()) {
            return false;
        }

        if (action == KeyAction.ARROW_RIGHT) {
            goToNextMove();
            return true;
        }

        if (action == KeyAction.ARROW_LEFT) {
            goToPreviousMove();
            return true;
        }

        if (action == KeyAction.HOME) {
            goToStart();
            return true;
        }

        if (action == KeyAction.END) {
            goToEnd();
            return true;
        }

        if (action == KeyAction.ENTER) {
            return handleEnter();
        }

        return false;
    }

    /**
     * Gestisce il tasto Invio.
     *
     * <li> senza tattica, se il gioco può partire esegue {@link #previousExercise()};
     * <li> in tattica, dopo una mossa errata esegue {@link #dismissWrongMove()};
     * <li> a tattica conclusa, prosegue nel tema o abbandona la tattica.
     *
     * @return vero se il tasto è stato gestito
     */
    private boolean handleEnter() {
        // Without a session, Enter works only when a game can start.
        ExerciseSession session = eboardService.getExerciseSession();
        if (session == null) {
            if (!eboardService.canStartGame()) {
                return false;
            }

            previousExercise();
            return true;
        }

        ConnectorStatus status = eboardService.getStatus();
        // A wrong tactic move that the session lets the user dismiss is answered with
        // dismissWrongMove.
        if (status == ConnectorStatus.WRONG_MOVE && session.canDismissWrongMove()) {
            dismissWrongMove();
            return true;
        }

        // Otherwise Enter works only after the tactic has ended: it continues the theme when the
        // theme index is positive, or quits when undo is possible.
        if (status != ConnectorStatus.END) {
            return false;
        }

        // prosegue nel tema
        if (eboardService.getThemeIndex() > 0) {
            nextExerciseOrTheme();
            return true;
        }

        // abbandona la tattica
        if (eboardService.canUndo()) {
            quitTactic();
            return true;
        }

        return false;
    }

    @Override
    public boolean isEnabled() {
        // Reports whether the screen may be left. Idle states allow it at once, while running
        // states ask first and, on consent, stop the game without asking a second time.
        return switch (eboardService.getStatus()) {
            case DISABLED, READY, END -> true;
            case WAITING_USER_MOVE, WAITING_COMPUTER_MOVE, WRONG_MOVE, UCI_ANALYZE -> {
                ExerciseSession session = eboardService.getExerciseSession();
                String dialog = (session == null) ? "CONFIRM_GAME_LEAVE" :
                        (session.isRated()) ? "CONFIRM_TACTICS_LEAVE" : "CONFIRM_TACTICS_LEAVE_UNRATED";
                if (!UiHandler.getInstance().askYesNo(dialog, null, true)) {
                    yield false;
                }

                GameInfo game = eboardService.getCurrentGame();
                // Counts as a resignation when there is no game or the player is human; otherwise
                // the game is only stopped.
                stopGame(game == null || game.getPlayer().isHuman(), false);
                yield true;
            }
        };
    }

    /**
     * Ferma il clock a partita non in corso; a partita in corso, per un errore in un thread di servizio, chiude la
     * partita.
     *
     * @param errors gli errori riscontrati durante l'operazione
     */
    @Override
    protected void reportErrors(List<? extends Throwable> errors) {
        super.reportErrors(errors);

        ConnectorStatus status = eboardService.getStatus();
        // These statuses count as a game in progress; in any other status only the clock timeout
        // is checked.
        boolean isAnalysis = (
                status == ConnectorStatus.WAITING_USER_MOVE
                        || status == ConnectorStatus.WAITING_COMPUTER_MOVE
                        || status == ConnectorStatus.WRONG_MOVE
                        || status == ConnectorStatus.UCI_ANALYZE);
        if (!isAnalysis) {
            clock.pause();
        }

        // chiude la partita in caso di errore imprevisto in un thread di servizio
        if (isAnalysis && isEngineThread(Thread.currentThread())) {
            // Only errors on a thread named with a known service prefix close the game, and a
            // RuntimeException while closing is logged rather than rethrown.
            try {
                clock.pause();
                EventDispatcher.getInstance().dispatch(new ClearGameCommand());
                refreshBoard();
            } catch (RuntimeException ex) {
                if (Log.isErrorEnabled()) {
                    Log.errorWithCause("Impossibile chiudere la partita dopo un errore imprevisto", ex);
                }
            }
        }
    }

    /**
     * Indica se il thread è un thread di servizio della partita.
     *
     * @param thread il thread
     *
     * @return vero se riconosciuto dal prefisso col nome del servizio
     */
    private static boolean isEngineThread(Thread thread) {
        // Matches a prefix followed by a hyphen: a name such as GameClock-3 matches, but GameClock
        // alone does not.
        String name = thread.getName();
        for (String prefix : engineThreadPrefixes) {
            if (name.startsWith(prefix + "-")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Prefissi nel nome dei thread dei tre servizi.
     */
    private static final String[] engineThreadPrefixes = {
            Connector.class.getSimpleName(),
            GameScreenController.class.getSimpleName(),
            GameClock.class.getSimpleName(),
    };

    @Override
    public void onRefresh() {
        // The clock timeout is settled before the close event is dispatched.
        clock.pause();
        EventDispatcher.getInstance().dispatch(new FlushTask());
    }
}
