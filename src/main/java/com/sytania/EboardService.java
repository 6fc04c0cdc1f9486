/*
 * The state of the game being played, as the game screen, the training screens and the board read
 * it: the games loaded, the current one, the Connector's status, the scoresheet with its cursor and
 * the file it was saved to. Only the Connector writes it, inside its commands; the dispatcher then
 * sends the changes to the listeners.
 */
package com.sytania;

import com.sytania.Connector.ConnectorStatus;
import it.chesslab.chessboard.GameResult;
import it.chesslab.scoresheet.ScoresheetPosition;

import java.io.File;

/**
 * Stato della partita in corso.
 */
public final class EboardService extends ModelObject {

    private GameInfo currentGame;
    private ConnectorStatus status = ConnectorStatus.DISABLED;
    private GameScoresheet scoresheet;
    private File scoresheetFile;
    private GameResult result;
    private boolean undoAllowed;
    private ExerciseSession exerciseSession;
    private int themeIndex;
    private Boolean userWon;

    synchronized void update(GameInfo currentGame, ConnectorStatus status, GameScoresheet scoresheet, File scoresheetFile,
            GameResult result, boolean undoAllowed, ExerciseSession exerciseSession) {
        this.currentGame = currentGame;
        this.exerciseSession = exerciseSession;
        this.status = status;
        this.scoresheet = scoresheet;
        this.scoresheetFile = scoresheetFile;
        this.result = result;
        this.undoAllowed = undoAllowed;
        markAllChanged();
    }

    /** La partita corrente, null se non ce n'è. */
    public synchronized GameInfo getCurrentGame() {
        return currentGame;
    }

    public synchronized ConnectorStatus getStatus() {
        return status;
    }

    /** Lo scoresheet della partita con la posizione mostrata; null prima dell'inizio. */
    public synchronized GameScoresheet getScoresheet() {
        return scoresheet;
    }

    /** Il file in cui la partita conclusa è stata salvata, null se non salvata. */
    public synchronized File getScoresheetFile() {
        return scoresheetFile;
    }

    /** La posizione mostrata della partita, null prima dell'inizio. */
    public synchronized ScoresheetPosition getSelectedPosition() {
        return scoresheet == null ? null : scoresheet.getPosition();
    }

    /** Il risultato della partita conclusa, null se non ne ha. */
    public synchronized GameResult getResult() {
        return result;
    }

    /** L'esercizio o la tattica in corso, null in una partita libera. */
    public synchronized ExerciseSession getExerciseSession() {
        return exerciseSession;
    }

    /** Vero se la partita corrente è un esercizio (ExerciseVariant). */
    public synchronized boolean isExerciseAvailable() {
        return currentGame != null && currentGame.getPlayer() instanceof ExerciseVariant;
    }

    public synchronized int getThemeIndex() {
        return themeIndex;
    }

    /** Vero se l'utente ha vinto la partita dell'esercizio, null se non decisa. */
    public synchronized Boolean getUserWon() {
        return userWon;
    }

    /** Vero se la partita corrente attende solo di cominciare. */
    public synchronized boolean isMoveReady() {
        return status == ConnectorStatus.READY && currentGame != null;
    }

    /** Vero se una partita può cominciare: pronta o appena conclusa. */
    public synchronized boolean canStartGame() {
        return currentGame != null && (status == ConnectorStatus.READY || status == ConnectorStatus.END);
    }

    public synchronized boolean canUndo() {
        return undoAllowed;
    }
}
