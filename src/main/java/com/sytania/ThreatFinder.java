/*
 * Finds the threat in a position: the move the opponent would play if it were their turn again. The
 * side to move is switched (no en passant) and the registry's default engine searches that position
 * with the given node budget. The engine process is kept between calls and started again when the
 * registry's description changes. A position whose side to move is in check, or where the
 * opponent has no move, has no threat.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.PromotionUndefinedException;
import it.chesslab.chessboard.Resolver;
import it.chesslab.uci.EngineException;
import it.chesslab.uci.EngineProcessDescription;
import it.chesslab.uci.UciEngineClient;

import java.util.function.LongSupplier;

/** Ricerca della minaccia dell'avversario. */
public final class ThreatFinder {

    /**
     * The opponent's move from one square to another, for the position whose FEN key (the first
     * four fields) it belongs to.
     */
    public record Threat(String getFenKey, int getFromSquare, int getToSquare) {

        public int[] getSquares() {
            return new int[] { getFromSquare, getToSquare };
        }
    }

    private static EngineProcessDescription description;
    private static UciEngineClient client;

    private ThreatFinder() {
    }

    /**
     * @param nodes node budget of the search
     * @return the threat, null if there is none or no engine
     * @throws EngineException if the engine fails
     */
    public static synchronized Threat find(CompletePosition position, LongSupplier nodes) throws EngineException {
        String[] fields = position.getFen().split(" ");
        fields[1] = position.getActiveColor() == 0 ? "b" : "w";
        fields[3] = "-";
        CompletePosition switched = new CompletePosition(String.join(" ", fields));
        EngineProcessDescription current = EventDispatcher.getInstance().getContext().getBean(EngineRegistry.class).getDefaultDescription();
        if (!switched.isValid() || current == null) {
            return null;
        }
        if (client == null || !client.isAlive() || current != description) {
            if (client != null) {
                client.close();
            }
            client = null;
            UciEngineClient started = new UciEngineClient(current);
            started.start();
            client = started;
            description = current;
        }
        String bestMove = client.searchMoveNodesLimit(switched.getFen(), null, nodes.getAsLong());
        if (bestMove.equals("(none)")) {
            return null;
        }
        try {
            Move move = Resolver.getMoveFromShortNotation(switched, bestMove);
            return new Threat(FenUtils.truncateToFourWords(position.getFen()), move.getFromSquare(), move.getToSquare());
        } catch (IllegalNotationException | PromotionUndefinedException exc) {
            throw new EngineException(exc);
        }
    }
}
