/*
 * What the mode rail's e-board indicator shows: whether the board is connected, lost or in step
 * with the position on screen, and the squares where the two differ. The board's side comes from
 * the e-board session (update), the screen's side from the main board (setBoardPosition). The
 * squares to light on the board are the differing ones once the board has been asked to follow
 * the program (a revision above 0, which only a board with lights reaches), else the main board
 * marks them after a pause.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.Position;

import java.util.stream.IntStream;

/**
 * Lo stato della scacchiera elettronica rispetto alla posizione a schermo.
 */
final class EboardState {

    /** Lo stato della scacchiera; ognuno ha i suoi testi e il suo colore. */
    enum SyncState {
        DISCONNECTED, LOST, SYNCHRONIZED, DIFFERENT
    }

    private static final int[] NONE = new int[0];

    private EngineInfo config;
    private boolean lost;
    private Position enginePosition;
    private Position boardPosition;
    private boolean autoSync = true;
    private int revision;
    private SyncState state = SyncState.DISCONNECTED;

    /** La scacchiera: connessione, perdita, posizione; vero se lo stato cambia. */
    boolean update(EngineInfo config, boolean orphaned, Position enginePosition) {
        this.config = config;
        this.lost = orphaned;
        this.enginePosition = enginePosition;
        SyncState old = state;
        state = computeState();
        return state != old;
    }

    /** Vero se la modalità attiva usa la scacchiera. */
    void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    /** La revisione della sessione: sopra 0 la scacchiera segue il programma. */
    void setMode(int revision) {
        this.revision = revision;
    }

    /** La posizione a schermo; vero se è cambiata. */
    boolean setBoardPosition(Position position) {
        if (boardPosition != null && position != null && Chess.equalsPositions(boardPosition, position)) {
            return false;
        }
        boardPosition = position;
        state = computeState();
        return true;
    }

    private SyncState computeState() {
        if (config == null || !config.isConnected()) {
            return lost ? SyncState.LOST : SyncState.DISCONNECTED;
        }
        return getDifferentSquares(enginePosition, boardPosition).length > 0
                ? SyncState.DIFFERENT
                : SyncState.SYNCHRONIZED;
    }

    SyncState getState() {
        return state;
    }

    /** Il marchio della scacchiera, null se non si è mai presentata. */
    String getEngineName() {
        return config == null ? null : config.getBrand();
    }

    /** Vero se la modalità attiva non usa la scacchiera. */
    boolean isManual() {
        return !autoSync;
    }

    /** Le case da illuminare sulla scacchiera. */
    int[] getDiffSquares() {
        return autoSync && revision > 0 ? getDifferentSquares() : NONE;
    }

    /** Le case in cui la scacchiera e lo schermo differiscono. */
    int[] getDifferentSquares() {
        return state == SyncState.DIFFERENT ? getDifferentSquares(enginePosition, boardPosition) : NONE;
    }

    private static int[] getDifferentSquares(Position a, Position b) {
        if (a == null || b == null) {
            return NONE;
        }
        return IntStream.range(0, 64).filter(square -> a.getPiece(square) != b.getPiece(square)).toArray();
    }

    /** L'attesa prima di segnare a schermo le case diverse, mentre si muovono i pezzi. */
    int getRefreshDelay() {
        return Timing.WAIT_MILLIS;
    }

    /** La posizione sulla scacchiera, null se non nota. */
    Position getEnginePosition() {
        return enginePosition;
    }
}
