/*
 * What the game made of a position seen on the electronic board (Connector.analyzePosition).
 */
package com.sytania;

/**
 * Esito della posizione arrivata dalla scacchiera elettronica.
 */
public enum MoveDecision {
    /** La posizione è la mossa dell'utente, giocata. */
    DONE,
    /** La posizione è quella prima dell'ultima mossa. */
    BACK,
    /** La posizione è quella della partita. */
    NOTHING,
    /** La posizione non si raggiunge con una mossa. */
    INVALID,
    /** La posizione non si raggiunge con una mossa: si attende ancora. */
    WAIT
}
