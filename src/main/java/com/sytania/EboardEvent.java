/*
 * Immutable pair carried by board notifications: the position, plus the square for commands only.
 */
package com.sytania;

import it.chesslab.chessboard.Position;

/**
 * Evento generato dalla scacchiera: la posizione e, per i comandi, la casa.
 */
public final class EboardEvent
{
    private final Position position;
    /**
     * This is an Integer so that position-change events can leave it null.
     */
    private final Integer square;

    public EboardEvent(Position position, Integer square)
    {
        this.position = position;
        this.square = square;
    }

    public Position getPosition()
    {
        return position;
    }

    public Integer getSquare()
    {
        return square;
    }
}
