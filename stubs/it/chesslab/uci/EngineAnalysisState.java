// Stand-in for the outside library it.chesslab.uci (not served by any registry): only the members this project calls.
package it.chesslab.uci;

import it.chesslab.chessboard.Move;

/**
 * Snapshot of the engine's current search: the MultiPV lines received so far (index 0 = best line),
 * scores from the point of view of the side to move.
 */
public class EngineAnalysisState {

    private final int activeColor;
    private final int depth;
    private final EngineLine[] lines;

    EngineAnalysisState(int activeColor, int depth, EngineLine[] lines) {
        this.activeColor = activeColor;
        this.depth = depth;
        this.lines = lines;
    }

    public EngineLine[] getLines() {
        return lines;
    }

    /**
     * @return the side to move in the analysed position, 0 = white, 1 = black
     */
    public int getActiveColor() {
        return activeColor;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * One principal variation: {@code score cp} or {@code score mate} and the moves of {@code pv}.
     */
    public static class EngineLine {

        private final Integer score;
        private final Integer mateInMoves;
        private final EngineMove[] moves;

        EngineLine(Integer score, Integer mateInMoves, EngineMove[] moves) {
            this.score = score;
            this.mateInMoves = mateInMoves;
            this.moves = moves;
        }

        /**
         * @return centipawns for the side to move, null when the engine gives a mate
         */
        public Integer getScore() {
            return score;
        }

        /**
         * @return moves to mate, positive when the side to move mates; null when the engine gives centipawns
         */
        public Integer getMateInMoves() {
            return mateInMoves;
        }

        public EngineMove[] getMoves() {
            return moves;
        }
    }

    /**
     * One move of a principal variation, resolved against the position it is played in.
     */
    public static class EngineMove {

        private final String uciMove;
        private final Move move;

        EngineMove(String uciMove, Move move) {
            this.uciMove = uciMove;
            this.move = move;
        }

        public Move getMove() {
            return move;
        }

        @Override
        public String toString() {
            return uciMove;
        }
    }
}
