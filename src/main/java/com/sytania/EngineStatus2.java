/*
 * The electronic board's session: the connection state the driver last reported with the flag of
 * a connection lost, the position last read from the board, and the revision the board clock is
 * at. EboardManager writes it from the driver's threads, so every setter sends its change at once.
 */
package com.sytania;

import it.chesslab.chessboard.Position;

/**
 * La sessione della scacchiera elettronica.
 */
public final class EngineStatus2 extends ModelObject {

    private EngineInfo engine;
    private boolean connectionLost;
    private Position position;
    private int revision;

    /** Lo stato della connessione, null prima che il driver ne dia uno. */
    public synchronized EngineInfo getEngine() {
        return engine;
    }

    public synchronized boolean isConnectionLost() {
        return connectionLost;
    }

    public synchronized void setEngine(EngineInfo engine, boolean connectionLost) {
        this.engine = engine;
        this.connectionLost = connectionLost;
        markAllChanged();
        firePendingChanges();
    }

    /** L'ultima posizione letta dalla scacchiera, null se non ce n'è. */
    public synchronized Position getPosition() {
        return position;
    }

    public synchronized void setPosition(Position position) {
        this.position = position;
        markAllChanged();
        firePendingChanges();
    }

    public synchronized int getRevision() {
        return revision;
    }

    public synchronized void setRevision(int revision) {
        this.revision = revision;
        markAllChanged();
        firePendingChanges();
    }
}
