/*
 * The repertoire practice as the practice tasks call it. Created with the repertoire screen, which
 * dispatches these tasks, before the practice exists: with no session, no move is checked, no line
 * is offered and nothing starts. The practice (issue 19) gives it the session.
 */
package com.sytania;

import java.util.List;

/**
 * Il ripasso del repertorio.
 */
public final class PracticeController {

    /** Se la mossa (SAN) è quella attesa nella carta corrente. */
    public Boolean checkKey(String move) {
        return false;
    }

    /** La posizione della carta corrente (FEN), {@code null} senza sessione. */
    public String getSelectedName() {
        return null;
    }

    /** Le linee sbagliate più spesso. */
    public List<Option> getOptions() {
        return List.of();
    }

    /** Le carte da ripassare oggi. */
    public int countDue() {
        return 0;
    }

    /** Avvia il ripasso richiesto; {@code false} se non c'è nulla da ripassare. */
    public Boolean start(PracticeState.Goal goal) {
        return false;
    }

    public void hint() {
    }

    public void continueGame() {
    }

    public void leave() {
    }

    public void backToList() {
    }

    /** Mostra la mossa della carta rivelata con l'indice dato. */
    public void apply(int index) {
    }
}
