/*
 * Immutable tactics problem: an id, a starting FEN, moves in short notation, a rating and the
 * database theme tags, plus the app Themes derived from those tags once in the constructor. The
 * first move leads into the position to solve, and the remaining moves form the solution. The
 * constructor checks only nulls and the move count; replayMoves is what checks that the FEN and
 * the moves are actually playable.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalFenException;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.PromotionUndefinedException;
import it.chesslab.chessboard.Resolver;
import it.ghero.commons.Validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Problema di tattica: posizione iniziale in FEN e mosse in notazione breve, la prima delle quali precede la
 * soluzione; in numero pari e almeno due.
 */
public final class Puzzle {

    private final String id;
    private final String fen;
    private final List<String> moves;
    private final int rating;
    private final Set<String> themes;
    /** I temi del database (in {@link #themes}) ridotti ai {@link Theme} dell'app */
    private final Set<Theme> themeTypes;

    /**
     * Validate rejects nulls and move counts that are odd or below two, such as 3. The moves are
     * copied with List.copyOf, so later changes to the caller's list do not reach the puzzle,
     * while themes is only wrapped as unmodifiable.
     */
    public Puzzle(String id, String fen, List<String> moves, int rating, Set<String> themes) {
        Validate.notNull(id);
        Validate.notNull(fen);
        Validate.notNull(moves);
        Validate.notNull(themes);
        Validate.isTrue(moves.size() >= 2 && moves.size() % 2 == 0);
        this.id= id;
        this.fen= fen;
        this.moves= List.copyOf(moves);
        this.rating= rating;
        this.themes= Collections.unmodifiableSet(themes);
        // Computed once here, so getThemeTypes does no work per call.
        this.themeTypes= Collections.unmodifiableSet(Theme.themesOf(this.themes));
    }

    public String getId() {
        return id;
    }

    /** FEN della posizione iniziale */
    public String getFen() {
        return fen;
    }

    public List<String> getMoves() {
        return moves;
    }

    /** Le mosse senza la prima */
    public List<String> getSolutionMoves() {
        // Example: moves [a, b, c, d] give [b, c, d], a view over the immutable list.
        return moves.subList(1, moves.size());
    }

    public int getRating() {
        return rating;
    }

    /** I temi come scritti nel database */
    public Set<String> getThemes() {
        return themes;
    }

    /** I {@link Theme} dell'app nei temi del database */
    public Set<Theme> getThemeTypes() {
        return themeTypes;
    }

    /** Il colore opposto a quello che muove nella FEN iniziale */
    public int getEnemyColor() {
        // The FEN is parsed again on every call.
        return Chess.getEnemyColor(new CompletePosition(fen).getActiveColor());
    }

    /** Riproduce le mosse a partire dalla FEN e le restituisce risolte.
     *  @throws PuzzleException se la FEN, la posizione o una mossa non sono valide */
    public List<Move> replayMoves() throws PuzzleException {
        CompletePosition position;
        try {
            position= new CompletePosition(fen);
        } catch (IllegalFenException e) {
            throw new PuzzleException(id + ": FEN non valida", e);
        }
        // A FEN can parse and still describe an illegal position; this check rejects that case
        // before any move is tried.
        if (!position.isValid()) {
            throw new PuzzleException(id + ": posizione non valida", null);
        }
        List<Move> resolved= new ArrayList<>(moves.size());
        // Moves run in order on the one position, so each notation is resolved against the
        // position left by the moves before it. The first illegal move stops the replay, and the
        // message names that move.
        for (String move : moves) {
            Move executable;
            try {
                executable= Resolver.getMoveFromShortNotation(position, move);
                Resolver.executeMove(position, executable);
            } catch (IllegalNotationException | PromotionUndefinedException e) {
                throw new PuzzleException(id + ": mossa illegale " + move, e);
            }
            resolved.add(executable);
        }
        return resolved;
    }

    @Override
    public String toString() {
        return id + " (" + rating + ")";
    }

    /** Errore nel contenuto del problema */
    public static final class PuzzleException extends Exception {
        private static final long serialVersionUID= 6254518904771357001L;

        public PuzzleException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
