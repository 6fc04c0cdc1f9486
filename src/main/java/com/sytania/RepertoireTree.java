/*
 * What the repertoire screen shows of one side's repertoire, built by RepertoireService after each
 * change: the current line with the state of each of its moves, the cursor on it, and the moves
 * that leave the position at the cursor (the saved ones and the book's candidates).
 */
package com.sytania;

import java.util.List;
import java.util.Set;

/**
 * Linea corrente del repertorio e mosse della posizione al cursore.
 */
public final class RepertoireTree {

    /** Una mossa della posizione al cursore. */
    public static final class LineStatus {

        /** Stato della mossa nel repertorio. */
        public enum Status {
            /** Salvata e attiva. */
            SAVED,
            /** Salvata ma disattivata (NAG 237). */
            DISABLED,
            /** Proposta dal libro, non nel repertorio. */
            CANDIDATE
        }

        private final String move;
        private final Status status;
        private final String note;
        private final Double share;
        private final EvalScore eval;

        LineStatus(String move, Status status, String note, Double share, EvalScore eval) {
            this.move = move;
            this.status = status;
            this.note = note;
            this.share = share;
            this.eval = eval;
        }

        /** La mossa (SAN). */
        public String getMove() {
            return move;
        }

        public Status getStatus() {
            return status;
        }

        /** La nota della mossa, {@code null} se non c'è. */
        public String getNote() {
            return note;
        }

        /** La quota delle partite del libro con questa mossa (0..100), {@code null} senza libro. */
        public Double getShare() {
            return share;
        }

        /** La valutazione salvata del motore, {@code null} se non c'è. */
        public EvalScore getEval() {
            return eval;
        }
    }

    /** Una mossa della linea corrente. */
    public static final class MoveStatus {

        /** Stato della mossa della linea rispetto al repertorio. */
        public enum Status {
            /** Nel repertorio. */
            PREPARED,
            /** Risposta dell'avversario esclusa. */
            EXCLUDED,
            /** Risposta dell'avversario senza preparazione, giocata almeno quanto la copertura chiede. */
            GAP,
            /** Risposta dell'avversario senza preparazione, giocata meno della copertura. */
            BELOW_THRESHOLD,
            /** Fuori dal repertorio. */
            OUTSIDE
        }

        private final String move;
        private final int ply;
        private final Status status;

        MoveStatus(String move, int ply, Status status) {
            this.move = move;
            this.ply = ply;
            this.status = status;
        }

        /** La mossa (SAN). */
        public String getMove() {
            return move;
        }

        /** Le semimosse prima di questa mossa: la posizione in cui è giocata. */
        public int getPly() {
            return ply;
        }

        public Status getStatus() {
            return status;
        }
    }

    private final String fen;
    private final List<MoveStatus> moves;
    private final int ply;
    private final List<LineStatus> nextMoves;
    private final boolean opponentMoves;
    private final int size;
    /** Le semimosse della linea dove il repertorio offre più di una mossa. */
    private final Set<Integer> branches;

    RepertoireTree(String fen, List<MoveStatus> moves, int ply, Set<Integer> branches,
            List<LineStatus> nextMoves, boolean opponentMoves, int size) {
        this.fen = fen;
        this.moves = List.copyOf(moves);
        this.ply = ply;
        this.branches = Set.copyOf(branches);
        this.nextMoves = List.copyOf(nextMoves);
        this.opponentMoves = opponentMoves;
        this.size = size;
    }

    /** La posizione al cursore. */
    public String getFen() {
        return fen;
    }

    /** Le mosse della linea corrente, dalla radice. */
    public List<MoveStatus> getMoves() {
        return moves;
    }

    /** Le semimosse della linea fino al cursore. */
    public int getPly() {
        return ply;
    }

    public boolean canGoBack() {
        return ply > 0;
    }

    public boolean canGoForward() {
        return ply < moves.size();
    }

    /** Le mosse che partono dalla posizione al cursore. */
    public List<LineStatus> getNextMoves() {
        return nextMoves;
    }

    /** Se le risposte dell'avversario del libro sono mostrate. */
    public boolean isShowingOpponentMoves() {
        return opponentMoves;
    }

    /** Le mosse del lato nel repertorio. */
    public int getSize() {
        return size;
    }

    /** L'ultima mossa prima del cursore giocata dove il repertorio si dirama, o {@code null}. */
    public MoveStatus getPreviousMove() {
        MoveStatus found = null;
        for (MoveStatus move : moves) {
            if (move.getPly() < ply && branches.contains(move.getPly())) {
                found = move;
            }
        }
        return found;
    }

    /** La prima mossa dopo il cursore giocata dove il repertorio si dirama, o {@code null}. */
    public MoveStatus getNextMove() {
        for (MoveStatus move : moves) {
            if (move.getPly() > ply && branches.contains(move.getPly())) {
                return move;
            }
        }
        return null;
    }
}
