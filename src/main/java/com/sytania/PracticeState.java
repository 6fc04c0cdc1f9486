/*
 * The repertoire practice as the repertoire screen reads it: a running session with its current
 * card, or the summary after it. PracticeController writes it.
 */
package com.sytania;

import java.util.List;

/**
 * Stato del ripasso del repertorio.
 */
public interface PracticeState {

    /** Sessione in corso o riepilogo. */
    enum Kind {
        SESSION,
        SUMMARY
    }

    /** Stato della carta corrente. */
    enum Status {
        /** Si attende la mossa dell'utente. */
        WAITING,
        /** Risposta data e mostrata: si prosegue con Continua. */
        PAUSED
    }

    /** Le carte da ripassare richieste. */
    enum Goal {
        /** Le mosse in scadenza oggi e le nuove, fino all'obiettivo del giorno. */
        TODAY,
        OFTEN_WRONG,
        MORE
    }

    /** Il riepilogo: le carte che restano. */
    interface Summary {
        /** Le carte che si possono ancora ripassare oggi. */
        int getCount();

        /** Le carte ripassate nella sessione. */
        int getDone();

        /** Le carte ripassate senza errori né aiuti. */
        int getCorrect();
    }

    /** La carta corrente, con le mosse della sua linea. */
    interface Card {
        Status getStatus();

        boolean isRevealed();

        int getIndex();

        boolean canGoForward();

        List<String> getMoves();

        /** La posizione della carta (FEN). */
        String getFen();

        /** La carta nella sessione (da 0) e quante sono. */
        int getNumber();

        int getTotal();

        /** Se l'ultima risposta era sbagliata (o data con l'aiuto). */
        boolean isWrong();
    }

    /** Una linea del ripasso. */
    interface PracticeLine {
        List<String> getLine();
    }

    Kind getKind();

    Summary getSummary();

    Card getCard();
}
