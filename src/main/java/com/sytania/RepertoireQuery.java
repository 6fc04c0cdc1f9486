/*
 * Finds where the game on the analysis screen stands in the repertoires: the side whose repertoire
 * holds the position at the cursor (white first) and the moves that reach it there (the game's
 * own moves when the repertoire reaches it only through disabled moves), for the analysis screen's
 * "show in repertoire".
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.scoresheet.ScoresheetPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Il repertorio e la linea della posizione mostrata nell'analisi.
 */
public final class RepertoireQuery extends SimpleEvent<RepertoireQuery.Result> {

    /** Il lato (0 bianco, 1 nero) e la linea; lato {@code null} se nessun repertorio ha la posizione. */
    public static final class Result {

        private final Integer repertoireIndex;
        private final List<String> line;

        Result(Integer repertoireIndex, List<String> line) {
            this.repertoireIndex = repertoireIndex;
            this.line = line;
        }

        public Integer getRepertoireIndex() {
            return repertoireIndex;
        }

        public List<String> getLine() {
            return line;
        }
    }

    @Inject
    private ScoresheetGameState gameState;

    @Inject
    private RepertoireService repertoireService;

    @Override
    public Result execute() {
        if (gameState.getCursor() == null) {
            return new Result(null, null);
        }
        ScoresheetPosition cursor = gameState.getCursor().getPosition();
        List<String> line = new ArrayList<>();
        for (ScoresheetPosition node = cursor; !node.isRoot(); node = node.getParentPosition()) {
            line.add(node.getParentMove().getNotation());
        }
        Collections.reverse(line);
        CompletePosition position = new CompletePosition(cursor.getFen());
        for (Side side : Side.ALL) {
            ScoresheetIndex index = repertoireService.loadIndex(side);
            if (index.containsPosition(position)) {
                List<String> path = RepertoireTreeUtil.buildPositionIndex(index).findMovePath(cursor.getFen());
                return new Result(side.getColor(), path != null ? path : line);
            }
        }
        return new Result(null, line);
    }
}
