/*
 * The game flow of the game screen, run by the commands the screen dispatches. It holds the games
 * loaded, the current one and its GameRecord, and moves a status machine: READY once a game is
 * loaded, WAITING_USER_MOVE or WAITING_COMPUTER_MOVE while it is played, END when it is over. The
 * computer's move is searched on the Connector's own thread (book first, then UciEngine.searchMove2
 * with the clock times) and comes back as a ParseMoveCommand, which applies the move of whichever
 * side is to move. A finished game gets its GameResult and is saved as an own game in the training
 * archive, and the outcome of an exercise is recorded in its training schedule; every change is
 * published to EboardService and ClockState, and the end of a game also as GAME_RESULT_CHANGED.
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
import it.chesslab.uci.EngineException;

import java.io.File;
import java.io.IOException;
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

    private final ExecutorService executor = ConcurrencyUtil.newSingleThreadExecutor(Connector.class.getSimpleName());

    private GameInfo[] games;
    private int gameIndex;
    private GameRecord record;
    private ConnectorStatus status = ConnectorStatus.DISABLED;
    /** Cresce a ogni partita, per scartare una mossa del motore cercata per una partita precedente. */
    private int gameCount;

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
    public void showMoveNumber() {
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

    /** Torna alla partita precedente della lista, pronta da giocare. */
    public void goBack() {
        if (games != null && gameIndex > 0) {
            gameIndex--;
        }
        resetBoard();
    }

    /** Lascia la partita corrente pronta, senza mosse. */
    public void resetBoard() {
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
        ExtendedCompletePosition position = record.getCurrentPosition();
        Move move = Resolver.getMove(position, from, to, false);
        if (move == null) {
            return null;
        }
        if (move.isPromotionUndefined()) {
            Resolver.completePromotionMove(position, move, piece);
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
        record.applyMove(move);
        GameResult result = record.getCurrentPosition().getGameResult();
        if (result != null) {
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
                    move = engine.searchMove2(position, whiteTime, blackTime, whiteIncrement, blackIncrement, movesToGo);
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
    public void setLevel(int color) {
        if (isPlaying()) {
            finish(new GameResult(Chess.getEnemyColor(color), color == 0 ? 2 : 3));
            publish();
        }
    }

    /** L'utente abbandona: la partita è persa. */
    public void skipToEnd() {
        if (isPlaying()) {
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
    public void flush() {
        try {
            engine.stopSearch();
        } catch (EngineException ex) {
            Log.warnWithCause("Ricerca del motore non fermata", ex);
        }
    }

    /** La scacchiera elettronica va preparata: il motore si ferma. */
    public void saveGame() {
        flush();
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
        for (Move move : Resolver.getMoves(current)) {
            CompletePosition after = new CompletePosition(current);
            Resolver.executeMove(after, move);
            if (Chess.equalsPositions(position, after)) {
                play(move);
                publish();
                return MoveDecision.DONE;
            }
        }
        return confirm ? MoveDecision.INVALID : MoveDecision.WAIT;
    }

    /** Nuova posizione iniziale per le partite caricate. */
    public void setPosition(CompletePosition position, int moveNumber) {
        GameInfo game = currentGame();
        if (game != null) {
            games[gameIndex] = new GameInfo(game.getPlayer(), game.getColor(), position.getFen(), game.getDescription(),
                    game.getProfile(), game.getTimeMode(), game.getTimeLimits(), game.getIncrementTimes());
        }
        resetBoard();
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

    /** Richiesta di abbandono di un esercizio; in una partita libera non si accoglie. */
    public Boolean setFlag(boolean confirmed) {
        return Boolean.FALSE;
    }

    /** Conferma dell'abbandono di un esercizio. */
    public void toggle(boolean confirmed) {
    }

    /** Altri esercizi del tema; le partite libere non ne hanno. */
    public boolean tryReserve() {
        return false;
    }

    /** Giudizio del motore sulla mossa errata di un esercizio di tattica. */
    public void save(GameInfo game, String fen, TacticsJudge.Judgement judgement) {
        if (judgement != null && game.getPlayer() instanceof ExerciseGame tactic) {
            tactic.applyJudgement(judgement);
        }
    }

    /** Mostra la soluzione di un esercizio. */
    public void showResult() {
        if (currentGame() != null && currentGame().getPlayer() instanceof ExerciseGame tactic) {
            tactic.showHint();
        }
    }

    /** Mossa rifiutata dalla scacchiera: la partita non cambia. */
    public void clearComment() {
    }

    /** Esercizio di tattica successivo. */
    public void exportGame() {
        showMoveNumber();
    }

    /** Aiuto del motore a profondità data; solo negli esercizi. */
    public void deleteGame(int depth) {
    }

    /** L'orologio di {@link GameClock} è cambiato. */
    public void clockChanged(ChessClock clock, Integer activeColor, long lowTimeThreshold) {
        clockState.update(clock, activeColor, lowTimeThreshold);
    }

    private void publish() {
        GameInfo game = currentGame();
        GameScoresheet scoresheet = record == null ? null : new GameScoresheet(record.getScoresheet(), record.getCursor(), null);
        File file = record == null ? null : record.getFile();
        GameResult result = record == null ? null : record.getResult();
        boolean undo = game != null && game.getPlayer().allowsUndo() && record != null && record.hasPlayerMoved();
        state.update(game, status, scoresheet, file, result, undo);
    }
}
