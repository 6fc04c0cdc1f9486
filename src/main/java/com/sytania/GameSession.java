/*
 * The state of the Lichess screen, as LichessGameController keeps it and the Lichess panel shows
 * it: the account of the token, the chosen time control and rating flag, the search, the game with
 * its latest state and move tree, the flags of the game in progress (whose move the board takes,
 * connection, review, offers) and the outcome of saving the finished game. Every setter marks the
 * whole session changed; the dispatcher notifies the listeners after each action.
 */
package com.sytania;

import java.io.File;

/** Stato della partita su Lichess. */
public final class GameSession extends ModelObject {

    /** Fasi: nessuna partita, ricerca di un avversario, partita in corso, partita finita. */
    public enum GamePhase {
        IDLE, SEARCHING, PLAYING, ENDED
    }

    /** Perche' la partita finita non e' stata salvata tra le proprie. */
    public enum SaveError {
        ACCOUNT_MISMATCH, SAVE_FAILED
    }

    private GamePhase phase = GamePhase.IDLE;
    private Account account;
    private LichessException.ErrorKind accountError;
    private String opponentName;
    private boolean rated = true;
    private TimeControl2 customTimeControl;
    private TimeControl2 presetTimeControl;
    private boolean customSelected;
    private TimeControl2 searchTimeControl;
    private long searchStartMillis;
    private LichessException.ErrorKind searchError;
    private boolean resetPending;
    private GameFull game;
    private GameOutcome moveHistory;
    private int playerColor;
    private GameScoresheet moveTree;
    private int selectedIndex = -1;
    private boolean boardEnabled;
    private boolean eboardMismatch;
    private boolean engineEnabled;
    private boolean reviewing;
    private boolean autoPlay;
    private boolean clockEnabled;
    private boolean undoAllowed;
    private boolean waiting;
    private boolean connectionLost;
    private boolean thinking;
    private boolean thinkingLost;
    private LichessException.ErrorKind pendingProblem;
    private File savedFile;
    private SaveError saveError;

    public GamePhase getPhase() {
        return phase;
    }

    public void setPhase(GamePhase phase) {
        this.phase = phase;
        markAllChanged();
    }

    /** L'account del token, {@code null} se non verificato. */
    public Account getAccount() {
        return account;
    }

    /** Perche' il token non e' valido, {@code null} se lo e'. */
    public LichessException.ErrorKind getAccountError() {
        return accountError;
    }

    /** Il nome dell'account delle impostazioni quando e' vuoto o diverso da quello del token; altrimenti {@code null}. */
    public String getOpponentName() {
        return opponentName;
    }

    /**
     * L'account del token (o l'errore della verifica) e il nome delle impostazioni che non gli
     * corrisponde; {@code restart} dice che si riapplicano i valori gia' noti.
     */
    public void setAccount(Account account, LichessException.ErrorKind error, String opponentName, boolean restart) {
        this.account = account;
        this.accountError = error;
        this.opponentName = opponentName;
        markAllChanged();
    }

    public boolean isRated() {
        return rated;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
        markAllChanged();
    }

    /** Il tempo personalizzato. */
    public TimeControl2 getCustomTimeControl() {
        return customTimeControl;
    }

    /** Imposta il tempo personalizzato. */
    public void setTimeControl(TimeControl2 timeControl) {
        this.customTimeControl = timeControl;
        markAllChanged();
    }

    /** Il tempo scelto per la prossima ricerca. */
    public TimeControl2 getPresetTimeControl() {
        return presetTimeControl;
    }

    public void setPresetTimeControl(TimeControl2 timeControl, boolean custom) {
        this.presetTimeControl = timeControl;
        this.customSelected = custom;
        markAllChanged();
    }

    public TimeControl2 getSearchTimeControl() {
        return searchTimeControl;
    }

    /** Perche' l'ultima ricerca e' fallita, {@code null} se non lo e'. */
    public LichessException.ErrorKind getSearchError() {
        return searchError;
    }

    /** La ricerca: tempo, inizio (0 se non e' in corso) ed errore. */
    public void setSearch(TimeControl2 timeControl, long startMillis, LichessException.ErrorKind error) {
        this.searchTimeControl = timeControl;
        this.searchStartMillis = startMillis;
        this.searchError = error;
        markAllChanged();
    }

    public void setResetPending(boolean resetPending) {
        this.resetPending = resetPending;
        markAllChanged();
    }

    public GameFull getGame() {
        return game;
    }

    /** L'ultimo stato della partita. */
    public GameOutcome getMoveHistory() {
        return moveHistory;
    }

    /** Il colore dell'utente: 0 bianco, 1 nero. */
    public int getPlayerColor() {
        return playerColor;
    }

    public void setGame(GameFull game, GameOutcome moveHistory, int playerColor, GameScoresheet moveTree) {
        this.game = game;
        this.moveHistory = moveHistory;
        this.playerColor = playerColor;
        this.moveTree = moveTree;
        markAllChanged();
    }

    /** Le mosse della partita con la posizione mostrata. */
    public GameScoresheet getMoveTree() {
        return moveTree;
    }

    public void setMoveTree(GameScoresheet moveTree) {
        this.moveTree = moveTree;
        markAllChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        markAllChanged();
    }

    /** Il numero di mosse dell'ultimo stato. */
    public int getLastIndex() {
        return moveHistory == null ? 0 : moveHistory.getMoves().size();
    }

    /** Se la scacchiera accetta una mossa dell'utente. */
    public boolean isBoardEnabled() {
        return boardEnabled;
    }

    public void setBoardEnabled(boolean boardEnabled) {
        this.boardEnabled = boardEnabled;
        markAllChanged();
    }

    public boolean isEboardMismatch() {
        return eboardMismatch;
    }

    public void setEboardMismatch(boolean eboardMismatch) {
        this.eboardMismatch = eboardMismatch;
        markAllChanged();
    }

    public void setEngineEnabled(boolean engineEnabled) {
        this.engineEnabled = engineEnabled;
        markAllChanged();
    }

    public boolean isReviewing() {
        return reviewing;
    }

    public void setReviewing(boolean reviewing) {
        this.reviewing = reviewing;
        markAllChanged();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        markAllChanged();
    }

    public void setClockEnabled(boolean clockEnabled) {
        this.clockEnabled = clockEnabled;
        markAllChanged();
    }

    public boolean isUndoAllowed() {
        return undoAllowed;
    }

    public void setUndoAllowed(boolean undoAllowed) {
        this.undoAllowed = undoAllowed;
        markAllChanged();
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
        markAllChanged();
    }

    public boolean isConnectionLost() {
        return connectionLost;
    }

    public void setConnectionLost(boolean connectionLost) {
        this.connectionLost = connectionLost;
        markAllChanged();
    }

    public boolean isThinking() {
        return thinking;
    }

    public void setThinking(boolean thinking, boolean connectionLost) {
        this.thinking = thinking;
        this.thinkingLost = connectionLost;
        markAllChanged();
    }

    /** L'ultimo problema con Lichess, {@code null} se non ce n'e'. */
    public LichessException.ErrorKind getPendingProblem() {
        return pendingProblem;
    }

    public void setPendingProblem(LichessException.ErrorKind problem) {
        this.pendingProblem = problem;
        markAllChanged();
    }

    /** Il file in cui e' stata salvata la partita finita, {@code null} se non e' stata salvata. */
    public File getSavedFile() {
        return savedFile;
    }

    public SaveError getSaveError() {
        return saveError;
    }

    public void setSaveResult(File file, SaveError error) {
        this.savedFile = file;
        this.saveError = error;
        markAllChanged();
    }

    @Override
    protected String describeChange() {
        return phase + " " + account + " " + (game == null ? "" : game.getId()) + " " + moveHistory;
    }
}
