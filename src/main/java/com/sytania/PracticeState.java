/*
 * The repertoire practice as the repertoire screen reads it: a running session with its current
 * card, or the summary after it. Only what RepertoireMode reads; the practice (issue 19) writes it.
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
        PAUSED
    }

    /** Le carte da ripassare richieste. */
    enum Goal {
        OFTEN_WRONG,
        MORE,
        TODAY
    }

    /** Il riepilogo: le carte che restano. */
    interface Summary {
        int getCount();
    }

    /** La carta corrente, con le mosse della sua linea. */
    interface Card {
        Status getStatus();

        boolean isRevealed();

        int getIndex();

        boolean canGoForward();

        List<String> getMoves();
    }

    /** Una linea del ripasso. */
    interface PracticeLine {
        List<String> getLine();
    }

    Kind getKind();

    Summary getSummary();

    Card getCard();
}
