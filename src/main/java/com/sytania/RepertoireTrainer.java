/*
 * The model of the repertoire screen: the mode (building or practice), the side on show, the
 * current line as a RepertoireTree, the review context (unsaved edits, the side's opening
 * positions) and, for the training side, the practice session and the test's start state.
 * RepertoireService writes it; RepertoireMode and the panels read it. Setters only mark the change;
 * the dispatcher or the service fires it.
 */
package com.sytania;

import java.util.List;

/**
 * Stato della schermata del repertorio.
 */
public final class RepertoireTrainer extends ModelObject {

    /** Costruzione del repertorio o ripasso. */
    public enum Mode {
        BUILD,
        PRACTICE
    }

    /**
     * Le modifiche non salvate del lato e le posizioni di apertura del lato, con quella scelta.
     */
    public static final class ReviewContext {

        private final boolean pendingEdit;
        private final List<String> line;
        private final boolean atPending;
        private final List<RepertoireService.Item> entries;
        private final int index;

        ReviewContext(boolean pendingEdit, List<String> line, boolean atPending,
                List<RepertoireService.Item> entries, int index) {
            this.pendingEdit = pendingEdit;
            this.line = line;
            this.atPending = atPending;
            this.entries = List.copyOf(entries);
            this.index = index;
        }

        /** Se il repertorio del lato ha modifiche non salvate. */
        public boolean hasPendingEdit() {
            return pendingEdit;
        }

        /** Se si può tornare alla linea dell'ultima modifica non salvata. */
        public boolean canGoToPending() {
            return pendingEdit && line != null && !atPending;
        }

        /** La linea dell'ultima modifica non salvata. */
        public List<String> getLine() {
            return line;
        }

        /** Le posizioni di apertura del lato. */
        public List<RepertoireService.Item> getEntries() {
            return entries;
        }

        /** La posizione di apertura aperta, -1 se nessuna. */
        public int getIndex() {
            return index;
        }
    }

    private Mode mode = Mode.BUILD;
    private Side repertoire;
    private RepertoireTree tree;
    private ReviewContext review;
    private PracticeState session;
    private RepertoireState2 state;
    private int changes;

    public Mode getMode() {
        return mode;
    }

    void setMode(Mode mode) {
        this.mode = mode;
        markAllChanged();
    }

    /** Il lato mostrato. */
    public Side getRepertoire() {
        return repertoire;
    }

    void setRepertoire(Side repertoire) {
        this.repertoire = repertoire;
        markAllChanged();
    }

    /** La linea corrente, {@code null} prima del caricamento. */
    public RepertoireTree getTree() {
        return tree;
    }

    public ReviewContext getReview() {
        return review;
    }

    void setTree(RepertoireTree tree, ReviewContext review) {
        this.tree = tree;
        this.review = review;
        markAllChanged();
    }

    /** La sessione di ripasso in corso, {@code null} se non c'è. */
    public PracticeState getSession() {
        return session;
    }

    void setSession(PracticeState session) {
        this.session = session;
        markAllChanged();
    }

    /** Quante volte sono cambiati i repertori: mosse aggiunte, tolte o escluse, importazioni, modifiche scartate. */
    public int getChanges() {
        return changes;
    }

    void addChange() {
        changes++;
        markAllChanged();
    }

    /** Lo stato di partenza della verifica. */
    public RepertoireState2 getState() {
        return state;
    }

    void setState(RepertoireState2 state) {
        this.state = state;
        markAllChanged();
    }
}
