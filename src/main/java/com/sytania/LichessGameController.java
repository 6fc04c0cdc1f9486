/*
 * Drives one Lichess game through the GameSession phases IDLE, SEARCHING, PLAYING and ENDED. It
 * also stores the user's rated and time-control choices in external settings. Server snapshots
 * (GameOutcome) enter through `onGameStarted` and `onGameRecordUpdated`. They pass through
 * `applyGameRecord`, which updates the turn, review and e-board flags. They then reach
 * `publishPosition`, which rebuilds the scoresheet, redraws the board and restarts the clock from
 * the snapshot's times. A finished snapshot is archived by `saveFinishedGame`. The private fields
 * carry state that exists only between snapshots: the latest snapshot, the pending premove, the
 * index saved on entering review, and a sticky warning flag. `clearState` resets all of these when
 * a new game begins.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Piece;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.StringLib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.LongSupplier;

public final class LichessGameController {

    /** Key of the rated flag. */
    public static final String RATED_KEY = "LICHESS_RATED";

    /** Key of the custom time control. */
    public static final String CUSTOM_TIME_CONTROL_KEY = "LICHESS_CUSTOM_TIME_CONTROL";

    /** Key of the preset time control. */
    public static final String TIME_CONTROL_KEY = "LICHESS_TIME_CONTROL";

    /** Value of the time control when a custom control is kept. */
    static final String CUSTOM_TIME_CONTROL_VALUE = "custom";

    /**
     * Used whenever the stored preset does not parse or is not one of TimeControl2.PRESETS.
     */
    static final TimeControl2 DEFAULT_TIME_CONTROL = new TimeControl2(15, 10);

    @Inject
    private GameSession session;

    @Inject
    private ClockState2 clockState;

    @Inject
    private PositionBuilder boardView;

    @Inject
    private ExternalSettings settingsStore;

    /**
     * Latest snapshot given to `applyGameRecord`; `setPendingProblemAndRefresh` redraws from it
     * and `setReviewing` reads its move count.
     */
    private GameOutcome currentGame;

    /**
     * Time of the latest snapshot; a redraw uses it as the clock baseline, so the clock is not
     * rebased to the moment of the redraw.
     */
    private long lastUpdateMillis;

    /** Origin and destination of the pending premove. */
    private int[] pendingMove;

    /**
     * -1 means nothing saved; `setReviewing(false)` restores whatever is held here.
     */
    private int savedHistoryIndex = -1;

    /**
     * Once set during a game, it stays set until `setReviewing` or `clearState` clears it, because
     * `applyGameRecord` only ORs into it.
     */
    private boolean timeoutWarned;

    /**
     * Every timestamp here (search start, clock ticks, snapshot time) comes from this supplier, so
     * it can be replaced as a whole.
     */
    LongSupplier timeSource = System::currentTimeMillis;

    /**
     * Applies the component settings.
     */
    public void applySettings() {
        String rated = settingsStore.getSetting(RATED_KEY);
        // Anything but the exact text "false", including a missing setting, makes the game rated.
        session.setRated(!"false".equals(rated));

        session.setTimeControl(TimeControl2.parse(settingsStore.getSetting(CUSTOM_TIME_CONTROL_KEY)));

        String preset = settingsStore.getSetting(TIME_CONTROL_KEY);
        TimeControl2 parsed = TimeControl2.parse(preset);
        boolean custom = CUSTOM_TIME_CONTROL_VALUE.equals(preset);
        // Only the literal "custom" marks the custom choice; the preset still falls back to the
        // default when it is unusable.
        session.setPresetTimeControl(parsed != null && TimeControl2.PRESETS.contains(parsed) ? parsed : DEFAULT_TIME_CONTROL, custom);

        // The board is reset only when idle, so applying settings never clears a game or search on
        // screen.
        if (session.getPhase() == GameSession.GamePhase.IDLE) {
            resetView();
        }
    }

    /**
     * Re-applies the current opponent account and name.
     */
    public void restartGame() {
        // Sends the current account and name again, with no error and the last flag set to true.
        session.setAccount(session.getAccount(), null, session.getOpponentName(), true);
    }

    /**
     * Selects whom to challenge.
     *
     * @param account opponent account.
     * @param error   why the account was rejected, {@code null} if it is valid.
     * @param name    the name that was typed; kept only when it is blank or differs from the account name.
     */
    public void setOpponent(Account account, LichessException.ErrorKind error, String name) {
        String human = null;
        if (account != null) {
            // The typed name is kept, trimmed, when it is blank or differs from the account name
            // ignoring case, so typing " name " for account "Name" keeps nothing.
            boolean differs = StringLib.isBlank(name) || !account.getName().equalsIgnoreCase(name.trim());
            human = differs ? StringLib.safe(name).trim() : null;
        }
        session.setAccount(account, error, human, false);
    }

    /**
     * Applies and stores the rated/casual choice.
     */
    public void setRated(boolean rated) {
        session.setRated(rated);
        saveSetting(RATED_KEY, String.valueOf(rated));
    }

    /**
     * Applies and stores the time control choice.
     */
    public void setTimeControl(TimeControl2 presetConfig, boolean custom) {
        // A custom choice, or a null preset, falls back to the session's stored custom control.
        TimeControl2 config = custom || presetConfig == null ? session.getCustomTimeControl() : presetConfig;
        session.setPresetTimeControl(config, custom);
        // Stores the "custom" marker instead of the control text, so `applySettings` later
        // restores the custom flag.
        saveSetting(TIME_CONTROL_KEY, custom ? CUSTOM_TIME_CONTROL_VALUE : config.toString());
    }

    /**
     * Starts searching a player matching the time control, storing it as the custom one if asked.
     */
    public void searchWithTimeControl(TimeControl2 config, boolean save) {
        if (save) {
            session.setTimeControl(config);
            saveSetting(CUSTOM_TIME_CONTROL_KEY, config.toString());
        }
        // Records the search start time; `finishSearch` and `resetGame` later write 0 here.
        session.setSearch(config, timeSource.getAsLong(), null);
        session.setPhase(GameSession.GamePhase.SEARCHING);
    }

    /**
     * Cancels the search in progress.
     */
    public void cancelSearch() {
        if (session.getPhase() == GameSession.GamePhase.SEARCHING) {
            // Only raises the reset flag; the phase stays SEARCHING until something else acts on
            // that flag.
            session.setResetPending(true);
        }
    }

    /**
     * Records the result of the search that is in progress.
     *
     * @param cause why the search failed, {@code null} on success.
     */
    public void finishSearch(LichessException.ErrorKind cause) {
        // Ignored outside a search, so a late result cannot disturb a game.
        if (session.getPhase() != GameSession.GamePhase.SEARCHING) {
            return;
        }
        session.setSearch(session.getSearchTimeControl(), 0, cause);
        session.setPhase(GameSession.GamePhase.IDLE);
    }

    /**
     * Re-initializes the view unless a game is being played.
     */
    public void resetGame() {
        // Does nothing while playing, so a reset cannot wipe a live game.
        if (session.getPhase() == GameSession.GamePhase.PLAYING) {
            return;
        }
        clearState();
        session.setSearch(session.getSearchTimeControl(), 0, null);
        session.setPhase(GameSession.GamePhase.IDLE);
        resetView();
    }

    /**
     * Records the start of a game.
     */
    public void onGameStarted(GameFull record) {
        Account account = session.getAccount();
        // The account name is lowercased before comparing with the record's black id; only a match
        // makes the player colour 1, and otherwise it is 0.
        String self = account == null ? null : account.getName().toLowerCase(Locale.ROOT);
        boolean black = self != null && self.equals(record.getBlack().getId());
        // The same game id means a reconnection: the move tree and the controller's fields survive
        // instead of being cleared.
        boolean reconnected = session.getGame() != null
                && session.getGame().getId().equals(record.getId());

        if (!reconnected) {
            clearState();
        }
        GameScoresheet scoresheet = reconnected ? session.getMoveTree() : null;
        session.setGame(record, record.getInitialState(), black ? 1 : 0, scoresheet);
        session.setPhase(GameSession.GamePhase.PLAYING);

        boardView.setOrientation(black ? 1 : 0);
        // The first snapshot is applied without a move sound.
        applyGameRecord(record.getInitialState(), false);
        session.setConnectionLost(false);
    }

    /**
     * Applies a new snapshot of the game.
     */
    public void onGameRecordUpdated(GameOutcome record) {
        // Snapshots that arrive with no game, or after the game has ended, are dropped.
        if (session.getGame() == null || session.getPhase() == GameSession.GamePhase.ENDED) {
            return;
        }
        applyGameRecord(record, true);
    }

    /**
     * Records the move played on the eBoard.
     *
     * @return the played move, as a short notation, or {@code null} if the board does not accept moves.
     */
    public String playLocalMove(Move move, boolean moveSound) {
        if (!session.isBoardEnabled()) {
            return null;
        }
        GameOutcome progress = session.getMoveHistory();
        // Copies the move list so the server snapshot is not altered when the local move is
        // appended.
        List<String> history = new ArrayList<>(progress.getMoves());
        String notation = move.getShortNotation();
        history.add(notation);

        GameFull record = session.getGame();
        long nowMillis = timeSource.getAsLong();
        boolean timed = record.getInitialTimeMillis() > 0 || record.getIncrementMillis() > 0;
        if (timed) {
            // In a timed game the clock is ticked first, so the remaining times sent with the move
            // include the time spent on it.
            clockState.tick(nowMillis);
        }
        // Untimed games keep the times from the last snapshot.
        long whiteMillis = timed ? clockState.getRemainingTime(0) : progress.getWhiteTimeMillis();
        long blackMillis = timed ? clockState.getRemainingTime(1) : progress.getBlackTimeMillis();
        GameOutcome updatedRecord = new GameOutcome(
            history,
            whiteMillis,
            blackMillis,
            progress.getStatus(),
            progress.getWinner(),
            false,
            false,
            false,
            false);

        // Board input and the engine are switched off until the next server snapshot re-enables
        // them.
        session.setBoardEnabled(false);
        session.setEngineEnabled(false);
        // The local move's sound flag is passed as the forced-sound argument, so the move sounds
        // whenever the caller asks.
        publishPosition(updatedRecord, false, moveSound, nowMillis);
        return notation;
    }

    /**
     * Records a problem, drops the premove and redraws the current game.
     */
    public void setPendingProblemAndRefresh(LichessException.ErrorKind kind) {
        // The premove is dropped before the redraw so its highlight disappears.
        pendingMove = null;
        session.setPendingProblem(kind);
        if (currentGame != null && session.getPhase() == GameSession.GamePhase.PLAYING) {
            // Uses the last snapshot time as the clock baseline, so a redraw does not shift the
            // clock.
            publishPosition(currentGame, false, false, lastUpdateMillis);
        }
    }

    /**
     * Records a problem without redrawing the game.
     */
    public void setPlayerColor(LichessException.ErrorKind kind) {
        session.setPendingProblem(kind);
    }

    /**
     * Enters or leaves the review.
     */
    public void setReviewing(boolean reviewing) {
        if (reviewing) {
            // Remembers the current selection for leaving review, then selects the index equal to
            // the current move count.
            savedHistoryIndex = session.getSelectedIndex();
            session.setSelectedIndex(currentGame == null ? session.getLastIndex() : currentGame.getMoves().size());
        } else {
            session.setSelectedIndex(savedHistoryIndex);
        }
        // Any review change re-arms the warning, since `applyGameRecord` uses it to decide when to
        // leave review.
        timeoutWarned = false;
        session.setReviewing(reviewing);
        session.setEngineEnabled(false);
    }

    /**
     * Updates whether the e-board accepts moves; {@code true} disables it.
     */
    public void setInputEnabled(boolean enabled) {
        // A true argument only switches the board off; a false argument recomputes acceptance from
        // the latest snapshot and the phase.
        if (enabled) {
            session.setBoardEnabled(false);
            return;
        }
        GameOutcome record = currentGame;
        boolean myTurn = record != null && (session.getPlayerColor() == 0 ? record.hasBlackOffer() : record.hasWhiteOffer());
        session.setBoardEnabled(myTurn && session.getPhase() == GameSession.GamePhase.PLAYING);
    }

    /**
     * Applies the connection state of the game.
     */
    public void setPaused(boolean paused) {
        // Connection loss is recorded only during play, but a pause always cancels the premove.
        if (session.getPhase() == GameSession.GamePhase.PLAYING) {
            session.setConnectionLost(paused);
        }
        if (paused) {
            cancelPremove();
        }
    }

    /**
     * Saves a move sent out of turn.
     */
    public boolean tryPremove(int from, int to) {
        GameScoresheet scoresheet = session.getMoveTree();
        GameOutcome progress = session.getMoveHistory();
        // A premove is refused unless a live, connected, unfinished game is waiting on the
        // opponent and the two squares differ.
        if (session.getPhase() != GameSession.GamePhase.PLAYING || session.isConnectionLost()
            || scoresheet == null || progress == null || progress.isFinished()
            || session.isBoardEnabled() || session.isThinking() || from == to) {
            return false;
        }
        // Only a piece of the player's own colour on the current position may be premoved.
        Piece piece = new CompletePosition(scoresheet.getPosition().getFen()).getPiece(from);
        if (piece == null || piece.getColor() != session.getPlayerColor()) {
            return false;
        }
        pendingMove = new int[] { from, to };
        // The premove is drawn at once as a highlight triple (origin, destination, 2).
        boardView.setHighlightsAndMarks(null, pendingHighlights());
        return true;
    }

    /**
     * Cancels the pending move, if any.
     */
    public boolean cancelPremove() {
        if (pendingMove == null) {
            return false;
        }
        pendingMove = null;
        // The casts pick the overload that clears both highlights and marks.
        boardView.setHighlightsAndMarks((int[][]) null, (int[][]) null);
        return true;
    }

    /**
     * Direction in which the game history can be navigated.
     */
    public enum HistoryStep {
        ROOT,
        PARENT,
        CHILD,
        LAST
    }

    /**
     * Navigates the game history.
     */
    public void navigate(HistoryStep step) {
        GameScoresheet scoresheet = session.getMoveTree();
        GameOutcome progress = session.getMoveHistory();
        if (scoresheet == null || progress == null) {
            return;
        }
        ScoresheetPosition cursor = scoresheet.getPosition();
        // PARENT at the root and CHILD at a leaf return the cursor itself, which stops the method
        // early.
        ScoresheetPosition target = switch (step) {
            case PARENT -> cursor.isRoot() ? cursor : cursor.getParentPosition();
            case CHILD -> cursor.isLeaf() ? cursor : cursor.getMainChild();
            case LAST -> lastLeaf(cursor);
            case ROOT -> scoresheet.getScoresheet().getRootPosition();
        };
        if (target == cursor) {
            return;
        }
        // The premove is drawn only on a leaf, so stepping back into the history drops it.
        if (!target.isLeaf()) {
            pendingMove = null;
        }
        // A new tokenizer positioned on the target replaces the session's move tree; the
        // scoresheet itself is reused.
        session.setMoveTree(new GameScoresheet(scoresheet.getScoresheet(), target, new DefaultTokenStyler()));

        // Replays only the moves up to the target's depth, capped at the list size: for depth 5
        // the fifth move is highlighted, and the root gives null.
        Move lastMove = LichessGameConverter.lastMove(progress.getMoves().subList(0, Math.min(depthOf(target), progress.getMoves().size())));
        int[] lastMoveSquares = lastMove == null
            ? null
            : new int[] { lastMove.getFromSquare(), lastMove.getToSquare() };
        boardView.setGameState(
            new CompletePosition(target.getFen()),
            lastMoveSquares,
            null,
            null,
            target.isLeaf() ? pendingHighlights() : null,
            null);
    }

    /**
     * Follows main children only, so side variations are never entered.
     */
    private static ScoresheetPosition lastLeaf(ScoresheetPosition cursor) {
        ScoresheetPosition leaf = cursor;
        while (!leaf.isLeaf()) {
            leaf = leaf.getMainChild();
        }
        return leaf;
    }

    /**
     * Counts the moves from the root to the position.
     */
    private static int depthOf(ScoresheetPosition cursor) {
        // Counts parent steps, so the root is 0 and each ply adds 1.
        int depth = 0;
        ScoresheetPosition walk = cursor;
        while (!walk.isRoot()) {
            depth++;
            walk = walk.getParentPosition();
        }
        return depth;
    }

    /**
     * Takes the pending move, once the board accepts moves.
     */
    public int[] takePendingMove() {
        // A premove is released only once the e-board accepts moves; taking it clears the premove
        // and its highlight.
        if (pendingMove == null || !session.isBoardEnabled()) {
            return null;
        }
        int[] move = pendingMove;
        cancelPremove();
        return move;
    }

    private int[][] pendingHighlights() {
        // A single highlight triple of origin, destination and 2, or null when nothing is pending.
        return pendingMove == null ? null : new int[][] {
            new int[] { pendingMove[0], pendingMove[1], 2 }
        };
    }

    /**
     * Ends the game or the search.
     */
    public void endGame(LichessException.ErrorKind cause) {
        GameSession.GamePhase phase = session.getPhase();
        // Ending outside play or search does nothing.
        if (phase != GameSession.GamePhase.PLAYING && phase != GameSession.GamePhase.SEARCHING) {
            return;
        }
        cancelPremove();
        session.setPendingProblem(cause);
        // With no game the failure belongs to the search, so the cause is stored with it and the
        // phase becomes IDLE instead of ENDED.
        if (session.getGame() == null) {
            session.setSearch(session.getSearchTimeControl(), 0, cause);
        }
        session.setConnectionLost(false);
        session.setSaveResult((File) null, (GameSession.SaveError) null);
        session.setPhase(session.getGame() == null ? GameSession.GamePhase.IDLE : GameSession.GamePhase.ENDED);
        // Restarts with the current remaining times and a null side, freezing the display at those
        // values.
        clockState.start(
            clockState.getRemainingTime(0),
            clockState.getRemainingTime(1),
            timeSource.getAsLong(),
            null);
    }

    /**
     * Records the thinking state while a game is being played.
     */
    public void setThinkingState(boolean onServer, boolean connectionLost) {
        if (session.getPhase() != GameSession.GamePhase.PLAYING) {
            return;
        }
        // Connection loss counts only while thinking on the server.
        session.setThinking(onServer, onServer && connectionLost);
    }

    /**
     * Records whether the physical board disagrees with the game.
     */
    public void setEboardMismatch(boolean mismatch) {
        // The session is written only when the value changes.
        if (mismatch != session.isEboardMismatch()) {
            session.setEboardMismatch(mismatch);
        }
    }

    /**
     * Mirrors a snapshot of the game into the state.
     */
    private void applyGameRecord(GameOutcome progress, boolean moveSound) {
        GameOutcome previous = currentGame;
        currentGame = progress;
        // Set before the checks below, so the later redraw and any refresh use this snapshot's
        // time.
        lastUpdateMillis = timeSource.getAsLong();

        if (!progress.isFinished()) {
            int myColor = session.getPlayerColor();
            boolean myTurn = myColor == 0 ? progress.hasWhiteOffer() : progress.hasBlackOffer();
            boolean opponentTurn = myColor == 0 ? progress.hasBlackOffer() : progress.hasWhiteOffer();
            boolean newMoves = previous != null && progress.getMoves().size() > previous.getMoves().size();
            // A new ply completes the player's move when the count parity matches the colour: a
            // white player going from 4 to 5 moves gets true.
            boolean myMoveDone = newMoves && (progress.getMoves().size() % 2 == 1) == (myColor == 0);
            // On the first snapshot of a game where it is already the player's turn, review starts
            // with the selection at the current move count.
            if (previous == null && myTurn) {
                session.setReviewing(true);
                session.setSelectedIndex(progress.getMoves().size());
            }
            // Sticky: once the player's turn is seen during review, the flag stays set until
            // review changes.
            timeoutWarned |= myTurn && session.isReviewing();
            // Review ends when the turn has passed after that warning, or when a new move arrived
            // that was not the player's; the engine is switched back on.
            if (session.isReviewing()
                && ((!myTurn && timeoutWarned) || (newMoves && !myMoveDone))) {
                session.setReviewing(false);
                session.setEngineEnabled(true);
            }
            // The board accepts input only in the opponent-turn state and not right after the
            // player's own move.
            session.setBoardEnabled(opponentTurn && !myMoveDone);
        } else {
            // A finished game drops any premove before the redraw.
            pendingMove = null;
        }
        // moveSound goes in as the normal sound flag and the forced flag is false, so the sound
        // depends on the new-move and own-move checks.
        publishPosition(progress, moveSound, false, lastUpdateMillis);
        if (progress.isFinished()) {
            // Runs after the redraw so the final position is shown before the flags are reset and
            // the game is saved.
            finishGame(progress, previous);
        }
    }

    /**
     * Shows a snapshot of the game without applying a finished game.
     */
    private void publishPosition(GameOutcome progress, boolean moveSound, boolean forcedSound, long nowMillis) {
        GameFull record = session.getGame();
        // Read before `setGame` replaces it, so the new-move check compares with the old snapshot.
        GameOutcome previous = session.getMoveHistory();
        Scoresheet scoresheet = LichessGameConverter.toScoresheet(record, progress);
        ScoresheetPosition leaf = lastLeaf(scoresheet.getRootPosition());
        GameScoresheet tokenizer = new GameScoresheet(scoresheet, leaf, new DefaultTokenStyler());
        session.setGame(record, progress, session.getPlayerColor(), tokenizer);
        // The waiting flag follows the threefold-repetition check on the newest position.
        session.setWaiting(RepetitionDetector.isThreefoldRepetition(leaf));

        Move lastMove = LichessGameConverter.lastMove(progress.getMoves());
        boolean newMove = previous != null && progress.getMoves().size() == previous.getMoves().size() + 1;
        // True for colour 0 when the move count is even and for colour 1 when it is odd, and never
        // when no move resolves.
        boolean myMove = lastMove != null && (progress.getMoves().size() % 2 == (session.getPlayerColor() == 0 ? 0 : 1));
        // Forced sound always plays the last move; otherwise it plays only when sound was asked
        // for, exactly one move was added and the parity check holds.
        Move sound = forcedSound ? lastMove : (moveSound && newMove && myMove) ? lastMove : null;
        int[] squares = lastMove == null ? null : new int[] { lastMove.getFromSquare(), lastMove.getToSquare() };
        CompletePosition position = new CompletePosition(leaf.getFen());
        if (myMove) {
            boardView.setPendingMoveMarked(sound);
        } else {
            boardView.setPendingMove(sound);
        }
        boardView.setGameState(position, squares, sound, null, pendingHighlights(), null);

        Integer activeColor = null;
        if (!progress.isFinished() && progress.getMoves().size() >= 2) {
            // The clock runs only after both sides have moved: 3 moves give side 1, 4 give side 0,
            // and 0 or 1 moves leave it stopped.
            activeColor = progress.getMoves().size() % 2 == 0 ? 0 : 1;
        }
        // Untimed games never restart the clock here.
        if (record.getInitialTimeMillis() > 0 || record.getIncrementMillis() > 0) {
            clockState.start(progress.getWhiteTimeMillis(), progress.getBlackTimeMillis(), nowMillis, activeColor);
        }
    }

    /**
     * Updates the state for a finished game and saves it.
     */
    private void finishGame(GameOutcome progress, GameOutcome previous) {
        // A reviewing session, or an offer flag on this or the previous snapshot, makes the
        // request mutual.
        boolean mutualRequest = session.isReviewing()
            || progress.hasWhiteOffer() || progress.hasBlackOffer()
            || (previous != null && (previous.hasWhiteOffer() || previous.hasBlackOffer()));
        // Auto-play is turned on only for a "draw" status with a mutual request.
        session.setAutoPlay("draw".equals(progress.getStatus()) && mutualRequest);
        // The clock flag copies the review state, so it must be read before review is switched
        // off.
        session.setClockEnabled(session.isReviewing());
        session.setReviewing(false);
        session.setEngineEnabled(false);
        // Once undo is allowed it stays allowed; it also becomes allowed when the game was seen
        // unfinished just before.
        session.setUndoAllowed(session.isUndoAllowed() || (previous != null && !previous.isFinished()));
        session.setThinking(false, false);
        session.setConnectionLost(false);
        session.setEboardMismatch(false);

        saveFinishedGame(progress);
        // ENDED is set after saving, so the save result is already in the session when the phase
        // changes.
        session.setPhase(GameSession.GamePhase.ENDED);
    }

    /**
     * Archives the finished game and reports the outcome.
     */
    private void saveFinishedGame(GameOutcome progress) {
        if (progress.isAborted()) {
            // Aborted games leave nothing behind.
            session.setSaveResult((File) null, (GameSession.SaveError) null);
            return;
        }
        // Saving needs an account and no separate opponent name; otherwise the result is
        // ACCOUNT_MISMATCH and no file is written.
        if (session.getOpponentName() != null || session.getAccount() == null) {
            session.setSaveResult(null, GameSession.SaveError.ACCOUNT_MISMATCH);
            return;
        }
        // Rebuilt from the finished snapshot so the saved tags include the final result and
        // termination.
        Scoresheet scoresheet = LichessGameConverter.toScoresheet(session.getGame(), progress);
        try {
            PgnGames.setPlayerByName(scoresheet, session.getAccount().getName());
            File file = PgnGames.saveGameIfNew(new LichessSite(), scoresheet);
            session.setSaveResult(file, null);
        } catch (IOException exc) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Salvataggio della partita lichess " + session.getGame().getId() + " non riuscito", exc);
            }
            // A failed write is logged and reported as SAVE_FAILED instead of propagating.
            session.setSaveResult(null, GameSession.SaveError.SAVE_FAILED);
        }
    }

    /**
     * Exports the game shown back to a Scoresheet.
     *
     * @return the game scoresheet, or {@code null} if there is no game.
     */
    public Scoresheet getScoresheet() {
        GameFull record = session.getGame();
        GameOutcome progress = session.getMoveHistory();
        // Null when no game or snapshot is held; otherwise a fresh conversion on each call.
        return record == null || progress == null
            ? null
            : LichessGameConverter.toScoresheet(record, progress);
    }

    /**
     * Clears the state of the current game.
     */
    private void clearState() {
        // Resets every controller field and session flag, so no state from a previous game reaches
        // the next one.
        currentGame = null;
        pendingMove = null;
        savedHistoryIndex = -1;
        timeoutWarned = false;
        session.setSelectedIndex(-1);
        session.setBoardEnabled(false);
        session.setWaiting(false);
        session.setGame(null, null, 0, null);
        session.setReviewing(false);
        session.setAutoPlay(false);
        session.setEngineEnabled(false);
        session.setClockEnabled(false);
        session.setUndoAllowed(false);
        session.setConnectionLost(false);
        session.setThinking(false, false);
        session.setEboardMismatch(false);
        session.setPendingProblem((LichessException.ErrorKind) null);
        session.setSaveResult((File) null, (GameSession.SaveError) null);
        // Stops and clears the clock as well.
        clockState.clear();
    }

    /**
     * Brings the view to its setup state.
     */
    private void resetView() {
        // The board's `reset` is called before the fresh position is set.
        boardView.reset();
        boardView.setPosition(new CompletePosition());
    }

    /**
     * Saves a choice in the external settings.
     */
    private void saveSetting(String key, String value) {
        // A write failure is only logged; the choice still applies for this session.
        try {
            settingsStore.setSetting(key, value);
        } catch (IOException exc) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Salvataggio di " + key + " nello stato non riuscito", exc);
            }
        }
    }
}
