/*
 * Marks moves in opening training with icons chosen from the move's status in the current opening
 * node. evaluateMove, analyseMove and scoreMove all go through selectIcons, and only the last two
 * ask for the move icon. scoreMove passes no node, so it always yields null. pickMove throws and
 * there are no time limits. The opening line and name are plain holders set and read from outside.
 */
package com.sytania;

import it.chesslab.chessboard.ExtendedCompletePosition;
import it.chesslab.chessboard.Move;

/**
 * Giocatore dell'allenamento sulle aperture: le mosse le fa l'utente e vengono segnate con
 * un'icona secondo il loro stato nel nodo dell'apertura.
 */
public final class OpeningVariant extends AbstractPlayer {

    static final String VARIANT_NAME = "opening";
    
    /**
     * Only the accessors touch this field; no move logic here reads it.
     */
    private Side openingLine;

    private String openingName;
    
    public OpeningVariant() {
        super(VARIANT_NAME);
    }
    
    public Side getOpeningLine() {
        return openingLine;
    }
    
    public void setOpeningLine(Side openingLine) {
        this.openingLine = openingLine;
    }
    
    public String getOpeningName() {
        return openingName;
    }
    
    public void setOpeningName(String openingName) {
        this.openingName = openingName;
    }
    
    @Override
    public SearchResult evaluateMove(ExtendedCompletePosition pos, Move lastMove, OpeningNodeView node) {
        return new SearchResult(selectIcons(lastMove, node, false));
    }

    @Override
    public String formatComment(OpeningWalker walker) {
        // Returns, as the comment text, the walker's weighted pick for this player's slot value.
        return walker.pickWeightedMove(getSlot().getTimeMode());
    }

    @Override
    public MoveScores analyseMove(ExtendedCompletePosition pos, Move lastMove, OpeningNodeView node) {
        return new MoveScores(selectIcons(lastMove, node, true));
    }

    @Override
    public MoveScores scoreMove(ExtendedCompletePosition pos, Move lastMove) {
        return new MoveScores(selectIcons(lastMove, null, true));
    }

    /**
     * Icone per la mossa secondo il suo stato nel nodo; null senza nodo o con stato sconosciuto.
     */
    private int[] selectIcons(Move move, OpeningNodeView node, boolean moveIcon) {
        // Statuses 0, 1 and 3 map to fixed icon codes. Status 2 takes the status-1 code when
        // moveIcon is set and the status-0 code otherwise. Any other status, or a missing node,
        // leaves null.
        int[] icons = null;
        if (node != null) {
            switch (node.getMoveStatus(move.getShortNotation())) {
                case 0 ->
                    icons = new int[] {18};
                case 1 ->
                    icons = new int[] {21};
                case 2 ->
                    icons = new int[] {moveIcon ? 21 : 18};
                case 3 ->
                    icons = new int[] {22};
                default -> {
                }
            }
        }
        return icons;
    }

    @Override
    public MoveWithSquares pickMove(ExtendedCompletePosition pos) {
        throw new IllegalStateException();
    }

    @Override
    public TimeLimits getTimeLimits(ExtendedCompletePosition pos) {
        return null;
    }

    @Override
    public boolean isHuman() {
        return false;
    }

    @Override
    public int getStrength() {
        // Fixed value returned by getStrength.
        return 258;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

}
