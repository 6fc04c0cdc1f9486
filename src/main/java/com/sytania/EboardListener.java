package com.sytania;

import it.chesslab.chessboard.Position;

/**
 * Destinatario degli eventi provenienti da una scacchiera reale.
 */
public interface EboardListener
{
    /**
     * Notifica il nuovo stato della scacchiera.
     */
    void onStateChange(EngineInfo newState);

    /**
     * Notifica il cambiamento della posizione rilevata dalla scacchiera.
     */
    void onPositionChange(Position position);

    /**
     * Notifica il comando ricevuto dalla scacchiera.
     */
    void onCommand(Position position, int commandSquareIndex);
}
