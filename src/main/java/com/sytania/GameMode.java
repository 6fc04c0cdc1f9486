/*
 * A player mode that neither judges nor suggests moves. The evaluate, analyse and score methods
 * return results built from null, pickMove always throws, and getTimeLimits returns null. Its own
 * logic is limited to two things. getSaveTag derives a category from the first time entry of the
 * game's clock settings. formatComment builds a comment from the slot's FEN.
 */
package com.sytania;

import it.chesslab.chessboard.ExtendedCompletePosition;
import it.chesslab.chessboard.Move;

/**
 * Modalita' di gioco "partita": non valuta le mosse dell'utente e non ne propone.
 */
public final class GameMode extends AbstractPlayer {

    /**
     * Identificativo della modalita'
     */
    static final String ID = "game";

    /**
     * Crea la modalita' con il proprio identificativo
     */
    public GameMode() {
        super( ID );
    }

    @Override
    public boolean isHuman() {
        return true;
    }

    @Override
    public boolean requiresClock() {
        return true;
    }

    @Override
    public int getStrength() {
        return 289;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public SearchResult evaluateMove( ExtendedCompletePosition position, Move move, OpeningNodeView node ) {
        return new SearchResult( null );
    }

    @Override
    public MoveScores analyseMove( ExtendedCompletePosition position, Move move, OpeningNodeView node ) {
        return new MoveScores( null );
    }

    @Override
    public MoveScores scoreMove( ExtendedCompletePosition position, Move move ) {
        return new MoveScores( null );
    }

    /**
     * Categoria della cadenza, calcolata da ore, minuti e secondi del primo tempo previsto
     * per il colore della partita.
     */
    @Override
    public String getSaveTag( GameInfo slot ) {
        // Colour 0 reads getTimeLimits and any other colour reads getIncrementTimes; only element
        // 0 is used, and its three values are hours, minutes and seconds.
        int[] t = ( slot.getColor() == 0 ? slot.getTimeLimits() : slot.getIncrementTimes() )[ 0 ].getClock();
        // Example: t = {0, 15, 30} gives 0 + 900 + 30 = 930 seconds, which is the value passed to
        // timeControlCategory.
        int secs =  t[ 0 ] * 3600 + t[ 1 ] * 60 + t[ 2 ];
        return FenUtils.timeControlCategory( secs );
    }

    @Override
    public String formatComment( OpeningWalker drill ) {
        return drill.pickWeightedMove( getSlot().getTimeMode() );
    }

    @Override
    public TimeLimits getTimeLimits( ExtendedCompletePosition position ) {
        return null;
    }

    @Override
    public MoveWithSquares pickMove( ExtendedCompletePosition position ) {
        // This mode never chooses a move, so any call to pickMove is an error of state.
        throw new IllegalStateException();
    }
}
