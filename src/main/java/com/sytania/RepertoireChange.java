/*
 * What an edit of the repertoire asks for and what it did: ChangeType names the edits of a move
 * made through RepertoireService.applyChange, ChangeResult what RepertoireService.applyMove did
 * with a move played or picked.
 */
package com.sytania;

/**
 * Modifiche di una mossa del repertorio e loro esito.
 */
public final class RepertoireChange {

    private RepertoireChange() {
    }

    /** Modifica di una mossa già nel repertorio o proposta. */
    public enum ChangeType {
        /** Disattiva o riattiva una mossa salvata (NAG 237). */
        TOGGLE,
        /** Esclude una risposta dell'avversario (mossa nascosta, NAG 238). */
        EXCLUDE,
        /** Riprende una risposta esclusa. */
        INCLUDE
    }

    /** Esito di una mossa giocata o scelta. */
    public enum ChangeResult {
        /** Nulla: la mossa è rifiutata. */
        NONE,
        /** La mossa è stata aggiunta al repertorio. */
        ADDED,
        /** La mossa c'era già, o la posizione è fuori dal repertorio: la linea la segue. */
        FOLLOWED
    }
}
