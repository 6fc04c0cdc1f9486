/*
 * The game flow of the game screen, run by the commands the screen dispatches. It holds the games
 * loaded, the current one and its GameRecord, and moves a status machine: READY once a game is
 * loaded, WAITING_USER_MOVE or WAITING_COMPUTER_MOVE while it is played, END when it is over. The
 * computer's move is searched on the Connector's own thread (book first, then UciEngine.searchMoveWithClock
 * with the clock times, a node-limited human level padded to a simulated thinking time) and comes
 * back as a ParseMoveCommand, which applies the move of whichever side is to move; a draw offered
 * by the user is judged by the internal engine on that thread too. A finished game gets its GameResult and is saved as an own game in the training
 * archive, and the outcome of an exercise is recorded in its training schedule; every change is
 * published to EboardService and ClockState, and the end of a game also as GAME_RESULT_CHANGED.
 * In a tactics puzzle (ExerciseGame) the opponent's moves come from the solution, a user move off
 * the solution waits as WRONG_MOVE for the engine's judgement, and the end of the puzzle is
 * recorded in the puzzle store instead of being saved. The position shown by the game, with the
 * last move and the result on the kings, goes to the main board (PositionBuilder) with the user's
 * colour at the bottom; without a game the board shows the start position the setup previews.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.ChessClock;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.ExtendedCompletePosition;
import it.chesslab.chessboard.GameResult;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Position;
import it.chesslab.chessboard.PromotionUndefinedException;
import it.chesslab.chessboard.Resolver;
import it.chesslab.openingtree.OpeningTreeException;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.chesslab.uci.EngineAnalysisState;
import it.chesslab.uci.EngineException;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.concurrent.ExecutorService;

/**
 * Svolgimento delle partite della schermata di gioco.
 */
public final class Connector {

    /** Stato della partita corrente. */
    public enum ConnectorStatus {
        /** Nessuna partita. */
        DISABLED,
        /** Partita caricata, non ancora cominciata. */
        READY,
        WAITING_USER_MOVE,
        WAITING_COMPUTER_MOVE,
        /** Mossa errata dell'utente in un esercizio. */
        WRONG_MOVE,
        UCI_ANALYZE,
        /** Partita conclusa. */
        END
    }

    /** Motivo della chiusura per un errore del motore. */
    static final String ENGINE_FAILED = "GAME_ENGINE_FAILED";

    @Inject
    private EboardService state;
    @Inject
    private ClockState clockState;
    @Inject
    private UciEngine engine;
    @Inject
    private OpeningTree2 books;
    @Inject
    private ExerciseLibrary exercises;
    @Inject
    private PuzzleSource puzzles;
    @Inject
    private PositionBuilder board;
    @Inject
    private InternalEngineAnalysis drawJudge;

    private final ExecutorService executor = ConcurrencyUtil.newSingleThreadExecutor(Connector.class.getSimpleName());

    private GameInfo[] games;
    private int gameIndex;
    private GameRecord record;
    private ConnectorStatus status = ConnectorStatus.DISABLED;
    /** Cresce a ogni partita, per scartare una mossa del motore cercata per una partita precedente. */
    private volatile int gameCount;
    /** La posizione iniziale che l'impostazione mostra sulla scacchiera, finché non c'è una partita. */
    private CompletePosition setupPosition;

    /**
     * Carica le partite da giocare; con {@code null} tiene quelle che ci sono.
     */
    public void addPlayers(GameInfo[] games) {
        if (games != null) {
            this.games = games;
            gameIndex = 0;
            record = null;
            status = games.length > 0 ? ConnectorStatus.READY : ConnectorStatus.DISABLED;
        }
        publish();
    }

    private GameInfo currentGame() {
        return games == null || gameIndex >= games.length ? null : games[gameIndex];
    }

    /** Comincia la partita corrente dalla sua posizione iniziale. */
    private void begin() {
        GameInfo game = currentGame();
        if (game == null) {
            return;
        }
        gameCount++;
        record = new GameRecord(game);
        status = record.getCurrentPosition().getActiveColor() == game.getColor()
                ? ConnectorStatus.WAITING_USER_MOVE
                : ConnectorStatus.WAITING_COMPUTER_MOVE;
    }

    /** Ricomincia da capo la partita corrente (nuova partita, rivincita). */
    public void newGame() {
        begin();
        publish();
    }

    /** Comincia la partita corrente; a partita conclusa, la successiva del giocatore o della lista. */
    public void startGame() {
        if (status == ConnectorStatus.END) {
            GameInfo next = currentGame().getPlayer().getDefaultSlot();
            if (next != null) {
                games[gameIndex] = next;
            } else if (gameIndex + 1 < games.length) {
                gameIndex++;
            }
        }
        if (status == ConnectorStatus.READY || status == ConnectorStatus.END) {
            begin();
        }
        publish();
    }

    /** Vero se dopo la partita corrente la lista ne ha un'altra. */
    public boolean hasNextGame() {
        return games != null && gameIndex + 1 < games.length;
    }

    /** Torna alla partita precedente della lista, pronta da giocare. */
    public void goBack() {
        if (games != null && gameIndex > 0) {
            gameIndex--;
        }
        resetBoard();
    }

    /** Lascia la partita corrente pronta, senza mosse. */
    public void resetBoard() {
        gameCount++;
        record = null;
        status = currentGame() == null ? ConnectorStatus.DISABLED : ConnectorStatus.READY;
        publish();
    }

    /**
     * Gioca la mossa di chi ha il tratto: dell'utente mentre attende la sua mossa (o, a partita
     * pronta, con l'utente al tratto, cominciandola), del computer mentre attende la sua.
     *
     * @param piece il pezzo di promozione, -1 se nessuno
     * @return la mossa giocata, null se non giocabile ora
     */
    public Move parseMove(int from, int to, int piece) {
        GameInfo game = currentGame();
        if (status == ConnectorStatus.READY && game != null
                && new CompletePosition(game.getName()).getActiveColor() == game.getColor()) {
            begin();
        }
        boolean computer = status == ConnectorStatus.WAITING_COMPUTER_MOVE;
        if (status != ConnectorStatus.WAITING_USER_MOVE && !computer) {
            return null;
        }
        // La mossa si gioca in fondo alla partita, anche se l'utente ne sta rivedendo le mosse.
        record.goToEnd();
        ExtendedCompletePosition position = record.getCurrentPosition();
        Move move = Resolver.getMove(position, from, to, false);
        if (move == null) {
            return null;
        }
        if (move.isPromotionUndefined()) {
            Resolver.completePromotionMove(position, move, piece);
        }
        if (!computer && game.getPlayer() instanceof ExerciseGame tactic
                && tactic.evaluateMove(position, move, null).isFlagged()) {
            // Mossa diversa dalla soluzione: resta sulla scacchiera finché il motore la giudica.
            record.goToEnd();
            record.applyMove(move);
            status = ConnectorStatus.WRONG_MOVE;
            publish();
            return move;
        }
        play(move);
        if (computer) {
            EventDispatcher.getInstance().queueNotification("GAME_MOVE_READY", move);
        }
        publish();
        return move;
    }

    /** Aggiunge la mossa alla partita e passa il tratto, o la conclude. */
    private void play(Move move) {
        record.goToEnd();
        ExtendedCompletePosition before = record.getCurrentPosition();
        record.applyMove(move);
        markMove(before, move);
        GameResult result = record.getCurrentPosition().getGameResult();
        if (record.getConfig().getPlayer() instanceof ExerciseGame tactic
                && (result != null || tactic.getTimeLimits(record.getCurrentPosition()) != null)) {
            finishTactic(tactic);
        } else if (result != null) {
            finish(result);
        } else {
            status = status == ConnectorStatus.WAITING_USER_MOVE
                    ? ConnectorStatus.WAITING_COMPUTER_MOVE
                    : ConnectorStatus.WAITING_USER_MOVE;
        }
    }

    /**
     * Conclude la partita col risultato dato (null per un'interruzione senza esito) e, se ha un
     * risultato, la salva tra le partite proprie; di un esercizio registra anche l'esito
     * nell'allenamento.
     */
    private void finish(GameResult result) {
        status = ConnectorStatus.END;
        if (result == null) {
            return;
        }
        record.setResult(result, null);
        EventDispatcher.getInstance().queueNotification("GAME_RESULT_CHANGED", result);
        Throwable pgnError = null;
        Throwable exerciseError = null;
        try {
            record.setFile(PgnGames.saveGameIfNew(new TrainingFileNamer(), record.getScoresheet()));
        } catch (IOException | RuntimeException ex) {
            pgnError = ex;
        }
        GameInfo game = record.getConfig();
        if (game.getPlayer() instanceof ExerciseVariant && game.getTag() != null) {
            try {
                exercises.recordTraining(game.getTag(), reachesGoal(game, result));
            } catch (IOException ex) {
                exerciseError = ex;
            }
        }
        if (pgnError != null || exerciseError != null) {
            EventDispatcher.getInstance().queueNotification("END_GAME_SAVE_FAILED",
                    new SaveFailure(pgnError, exerciseError, null));
        }
    }

    /** Vero se l'utente ha vinto o, in un esercizio da pattare, almeno pattato. */
    private boolean reachesGoal(GameInfo game, GameResult result) {
        Exercise exercise = exercises.findExercise(game.getTag());
        return result.getResult() == game.getColor()
                || result.getResult() == 2 && exercise != null && exercise.getGoalResult() == 1;
    }

    /**
     * Conclude il problema di tattica (un problema non completato conta come non risolto), ne
     * registra il tentativo nell'archivio dei problemi e lo chiude verso il problema seguente della
     * sessione, o l'uscita se non ce ne sono.
     */
    private void finishTactic(ExerciseGame tactic) {
        status = ConnectorStatus.END;
        int seconds = tactic.getElapsedSeconds();
        EventDispatcher.getInstance().queueNotification("GAME_RESULT_CHANGED", tactic.getResult());
        try {
            puzzles.recordAttempt(tactic.getPuzzle(), tactic.isSolvedWithoutHelp(), seconds, LocalDateTime.now());
        } catch (ArchiveException ex) {
            EventDispatcher.getInstance().queueNotification("END_GAME_SAVE_FAILED", new SaveFailure(null, null, ex));
        }
        tactic.finish(tactic.getSession().hasRemaining() ? TacticsArchive.ExitAction.NEXT : TacticsArchive.ExitAction.QUIT);
    }

    /**
     * Cerca la mossa del computer sul thread del Connector, prima nel libro d'apertura poi col
     * motore della partita; la mossa trovata torna come {@link ParseMoveCommand}.
     */
    public void searchMove(int whiteTime, int blackTime, int whiteIncrement, int blackIncrement, int movesToGo) {
        if (status != ConnectorStatus.WAITING_COMPUTER_MOVE) {
            return;
        }
        GameInfo game = record.getConfig();
        CompletePosition position = new CompletePosition(record.getCurrentPosition().getFen());
        int searched = gameCount;
        if (game.getPlayer() instanceof ExerciseGame tactic) {
            // Nella tattica l'avversario gioca la mossa seguente della soluzione, dopo una pausa.
            ExtendedCompletePosition current = new ExtendedCompletePosition(record.getCurrentPosition());
            executor.execute(() -> {
                if (ConcurrencyUtil.sleepUnlessShutdown(tactic.adjustLevel(0)) && searched == gameCount) {
                    Move move = tactic.pickMove(current).getMove();
                    EventDispatcher.getInstance().dispatch(new ParseMoveCommand(move.getFromSquare(), move.getToSquare(),
                            move.isPromotionMove() ? move.getPromotionPieceType() : -1));
                }
            });
            return;
        }
        executor.execute(() -> {
            Move move;
            try {
                move = bookMove(game, position);
                if (move == null) {
                    if (engine.getProcessDescription() == null
                            || !game.getDescription().equals(engine.getProcessDescription().getEngineName())) {
                        engine.closeClient();
                        engine.logDebug(game.getDescription());
                    }
                    long started = System.currentTimeMillis();
                    move = engine.searchMoveWithClock(position, whiteTime, blackTime, whiteIncrement, blackIncrement, movesToGo);
                    // Un livello umano (a limite di nodi) risponde dopo un tempo di pensata simulato.
                    engine.simulateThinking(started,
                            EngineLimits.computeMoveTime(position.getActiveColor() == 0 ? whiteTime : blackTime));
                }
            } catch (EngineException ex) {
                EventDispatcher.getInstance().dispatch(new ClearGameCommand());
                EventDispatcher.getInstance().notifyProperty("GAME_CLOSED_ON_ERROR", new ClosedGameInfo(ENGINE_FAILED, ex));
                return;
            }
            if (searched == gameCount) {
                EventDispatcher.getInstance().dispatch(new ParseMoveCommand(move.getFromSquare(), move.getToSquare(),
                        move.isPromotionMove() ? move.getPromotionPieceType() : -1));
            }
        });
    }

    /**
     * Nella verifica del repertorio segna la mossa dell'utente, col NAG dell'icona del suo stato nel
     * libro e nel repertorio del lato.
     */
    private void markMove(ExtendedCompletePosition position, Move move) {
        GameInfo game = record.getConfig();
        if (!(game.getPlayer() instanceof OpeningVariant variant) || position.getActiveColor() != game.getColor()
                || game.getProfile() == null || !books.contains(game.getProfile())) {
            return;
        }
        try {
            OpeningWalker walker = new OpeningWalker(books.openBook(game.getProfile()),
                    EventDispatcher.getInstance().getContext().getBean(RepertoireService.class).loadIndex(variant.getOpeningLine()));
            walker.setPosition(position);
            int[] icons = variant.evaluateMove(position, move, walker.snapshot()).getSquares();
            // Il NAG che la scacchiera mostra con quell'icona.
            for (int nag = 0; icons != null && nag < 256; nag++) {
                if (FenUtils.nagToIconIndex(nag) == icons[0]) {
                    record.getCursor().getParentMove().addNag(nag);
                    break;
                }
            }
        } catch (OpeningTreeException ex) {
            Log.warnWithCause("Mossa della verifica non segnata", ex);
        }
    }

    /** La mossa del libro della partita nella posizione, null senza libro o senza mossa. */
    private Move bookMove(GameInfo game, CompletePosition position) {
        if (game.getProfile() == null || !books.contains(game.getProfile())) {
            return null;
        }
        try {
            OpeningWalker walker = books.createWalker(game.getProfile());
            walker.setPosition(position);
            String notation = game.getPlayer().formatComment(walker);
            return notation == null ? null : Resolver.getMoveFromShortNotation(position, notation);
        } catch (OpeningTreeException | IllegalNotationException | PromotionUndefinedException ex) {
            Log.warnWithCause("Mossa del libro non letta", ex);
            return null;
        }
    }

    /** La bandierina del colore è caduta: perde per il tempo. */
    public void loseOnTime(int color) {
        if (isPlaying()) {
            finish(new GameResult(Chess.getEnemyColor(color), color == 0 ? 2 : 3));
            publish();
        }
    }

    /** L'utente abbandona: la partita è persa, il problema di tattica non risolto. */
    public void resign() {
        if (isPlaying() && record.getConfig().getPlayer() instanceof ExerciseGame tactic) {
            finishTactic(tactic);
            publish();
        } else if (isPlaying()) {
            finish(new GameResult(Chess.getEnemyColor(record.getConfig().getColor()), 4));
            publish();
        }
    }

    /** L'utente interrompe la partita: nessun esito. */
    public void quit() {
        if (isPlaying()) {
            finish(null);
            publish();
        }
    }

    /** Chiude la partita dopo un errore imprevisto, senza esito. */
    public void clearGame() {
        quit();
    }

    /** La schermata viene lasciata: la ricerca del motore si ferma. */
    public void stopSearch() {
        try {
            engine.stopSearch();
        } catch (EngineException ex) {
            Log.warnWithCause("Ricerca del motore non fermata", ex);
        }
    }

    /** La scacchiera elettronica va preparata: il motore si ferma. */
    public void prepareEboard() {
        stopSearch();
    }

    private boolean isPlaying() {
        return status == ConnectorStatus.WAITING_USER_MOVE || status == ConnectorStatus.WAITING_COMPUTER_MOVE
                || status == ConnectorStatus.WRONG_MOVE || status == ConnectorStatus.UCI_ANALYZE;
    }

    /**
     * La posizione arrivata dalla scacchiera elettronica mentre si attende la mossa dell'utente: la
     * mossa che vi porta viene giocata.
     *
     * @param confirm vero se la posizione è rimasta ferma: allora una posizione irraggiungibile è un errore
     */
    public MoveDecision analyzePosition(Position position, boolean confirm) {
        if (status != ConnectorStatus.WAITING_USER_MOVE) {
            return MoveDecision.NOTHING;
        }
        ExtendedCompletePosition current = record.getCurrentPosition();
        if (Chess.equalsPositions(position, current)) {
            return MoveDecision.NOTHING;
        }
        Move move = moveTo(current, position);
        if (move != null) {
            play(move);
            publish();
            return MoveDecision.DONE;
        }
        return confirm ? MoveDecision.INVALID : MoveDecision.WAIT;
    }

    /** La mossa legale che porta da {@code before} a {@code position}, promozione compresa; null se nessuna. */
    static Move moveTo(CompletePosition before, Position position) {
        for (Move move : Resolver.getMoves(before)) {
            // Una promozione si prova con ogni pezzo.
            for (int piece = 1; piece <= (move.isPromotionMove() ? 4 : 1); piece++) {
                if (move.isPromotionMove()) {
                    Resolver.completePromotionMove(before, move, piece);
                }
                CompletePosition after = new CompletePosition(before);
                Resolver.executeMove(after, move);
                if (Chess.equalsPositions(position, after)) {
                    return move;
                }
            }
        }
        return null;
    }

    /**
     * La posizione iniziale scelta nell'impostazione di una nuova partita: la scacchiera la mostra
     * finché l'impostazione è aperta; le partite caricate restano come sono.
     */
    public void setPosition(CompletePosition position, int moveNumber) {
        setupPosition = position;
        board.setPosition(position);
    }

    public void stepBack() {
        if (record != null && record.stepBack()) {
            publish();
        }
    }

    public void stepForward() {
        if (record != null && record.stepForward()) {
            publish();
        }
    }

    public void returnToStart() {
        if (record != null && record.goToRoot()) {
            publish();
        }
    }

    public void goToEnd() {
        if (record != null && record.goToEnd()) {
            publish();
        }
    }

    public Boolean canUndo() {
        return state.canUndo();
    }

    /**
     * Lascia la mossa errata della tattica, una volta giudicata: la mossa si ritira e, se il giudizio
     * ha mostrato la soluzione, la prossima mossa è quella mostrata. In una partita libera non si accoglie.
     */
    public Boolean dismissWrongMove(boolean confirmed) {
        if (status == ConnectorStatus.WRONG_MOVE && currentGame().getPlayer() instanceof ExerciseGame tactic
                && !tactic.isJudging()) {
            String wrong = record.getCursor().getParentMove().getNotation();
            record.goBack();
            record.getCursor().removeChildByNotation(wrong);
            tactic.clearFeedback(tactic.isHinting());
            status = ConnectorStatus.WAITING_USER_MOVE;
            publish();
        }
        return Boolean.FALSE;
    }

    /** Conferma dell'abbandono di un esercizio. */
    public void toggle(boolean confirmed) {
    }

    /** Il problema seguente della sessione di tattica conclusa; le partite libere non ne hanno. */
    public boolean tryReserve() {
        GameInfo next = status == ConnectorStatus.END && currentGame().getPlayer() instanceof ExerciseGame
                ? currentGame().getPlayer().getDefaultSlot() : null;
        if (next == null) {
            return false;
        }
        games[gameIndex] = next;
        begin();
        publish();
        return true;
    }

    /** Giudizio del motore sulla mossa errata di un esercizio di tattica. */
    public void applyJudgement(GameInfo game, String fen, TacticsJudge.Judgement judgement) {
        if (game.getPlayer() instanceof ExerciseGame tactic) {
            // Senza motore la mossa diversa dalla soluzione è un errore.
            tactic.applyJudgement(judgement != null ? judgement
                    : new TacticsJudge.Judgement(LocalizedText.of("TACTICS_JUDGE_MISTAKE"), TacticsJudge.Verdict.MISTAKE, null));
            publish();
        }
    }

    /** Mostra la soluzione di un esercizio. */
    public void showSolution() {
        if (currentGame() != null && currentGame().getPlayer() instanceof ExerciseGame tactic) {
            tactic.showHint();
            publish();
        }
    }

    /** Mossa rifiutata dalla scacchiera: la partita non cambia. */
    public void rejectMove() {
    }

    /** Esercizio di tattica successivo. */
    public void nextExercise() {
        startGame();
    }

    /** Aiuto del motore a profondità data; solo negli esercizi. */
    public void requestHint(int depth) {
    }

    /** L'orologio di {@link GameClock} è cambiato. */
    public void clockChanged(ChessClock clock, Integer activeColor, long lowTimeThreshold) {
        clockState.update(clock, activeColor, lowTimeThreshold);
    }

    /**
     * La patta proposta dall'utente al suo tratto: il motore interno valuta la posizione e il
     * computer accetta se non sta meglio; altrimenti la rifiuta e la partita continua.
     */
    public void offerDraw() {
        if (status != ConnectorStatus.WAITING_USER_MOVE || currentGame().getPlayer() instanceof ExerciseGame) {
            return;
        }
        String fen = record.getCurrentPosition().getFen();
        int offered = gameCount;
        executor.execute(() -> {
            boolean accepted;
            try {
                drawJudge.setLineCount(1);
                EngineAnalysisState.EngineLine line = drawJudge.analyzeNodes(fen, EngineAnalyzer.NODE_LIMIT)[0];
                // Il punteggio è dell'utente, che ha il tratto.
                accepted = line != null && (line.getMateInMoves() != null ? line.getMateInMoves() > 0 : line.getScore() >= 0);
            } catch (EngineException ex) {
                Log.warnWithCause("Proposta di patta non valutata", ex);
                accepted = false;
            }
            if (accepted) {
                EventDispatcher.getInstance().dispatch(new OfferDrawCommand(offered));
            } else {
                UiHandler.getInstance().showNotice("GAME_DRAW_DECLINED", null);
            }
        });
    }

    /** Il computer ha accettato la patta proposta nella partita {@code offered}. */
    public void agreeDraw(int offered) {
        if (offered == gameCount && isPlaying()) {
            finish(new GameResult(2, 4));
            EventDispatcher.getInstance().queueNotification("GAME_DRAW_AGREED", record.getResult());
            publish();
        }
    }

    private void publish() {
        GameInfo game = currentGame();
        GameScoresheet scoresheet = record == null ? null : new GameScoresheet(record.getScoresheet(), record.getCursor(), null);
        File file = record == null ? null : record.getFile();
        GameResult result = record == null ? null : record.getResult();
        boolean undo = game != null && game.getPlayer().allowsUndo() && record != null && record.hasPlayerMoved();
        state.update(game, status, scoresheet, file, result, undo,
                game != null && game.getPlayer() instanceof ExerciseSession session ? session : null);
        showBoard(game, result);
    }

    /** La posizione della partita sulla scacchiera principale, con l'ultima mossa, la sua icona e il risultato. */
    private void showBoard(GameInfo game, GameResult result) {
        if (record == null) {
            CompletePosition start = game != null ? new CompletePosition(game.getName()) : setupPosition;
            if (start != null) {
                board.setPosition(start);
            }
        } else {
            ScoresheetPosition cursor = record.getCursor();
            CompletePosition position = new CompletePosition(cursor.getFen());
            Move last = null;
            if (!cursor.isRoot()) {
                try {
                    last = Resolver.getMoveFromShortNotation(new CompletePosition(cursor.getParentPosition().getFen()),
                            cursor.getParentMove().getShortNotation());
                } catch (IllegalNotationException | PromotionUndefinedException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            board.setGameState(position, last == null ? null : new int[] { last.getFromSquare(), last.getToSquare() },
                    last, null, null, null);
            // L'icona della mossa (il segno della verifica del repertorio) e, alla fine, il risultato.
            board.setAnnotations(FenUtils.appendNagMarkers(cursor.getParentMove(),
                    cursor.isLeaf() ? FenUtils.appendResultMarkers(result, position, null) : null));
        }
        if (game != null) {
            board.setOrientation(game.getColor());
        }
    }
}
