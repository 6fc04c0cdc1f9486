/*
 * Judges with the internal engine a tactics move that is not the stored solution. The engine
 * searches the position after the move, where the opponent is to move: if the user still mates, or
 * keeps a decisive advantage (EngineLimits.HIGH_SCORE), the move is an ALTERNATIVE; otherwise it is
 * a MISTAKE, explained by the engine's reply.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.uci.EngineAnalysisState;
import it.chesslab.uci.EngineException;

/**
 * Giudizio del motore sulle mosse di tattica diverse dalla soluzione.
 */
public final class EngineAnalyzer {

    /** Nodi della ricerca per un giudizio */
    static final long NODE_LIMIT= 1_000_000L;

    @Inject
    private InternalEngineAnalysis engine;

    public boolean isAvailable() {
        return engine.isEngineAvailable();
    }

    /**
     * @param fen la posizione dopo la mossa dell'utente
     * @return il giudizio sulla mossa
     * @throws EngineException se il motore non risponde
     */
    public synchronized TacticsJudge.Judgement analyze(String fen) throws EngineException {
        engine.setLineCount(1);
        EngineAnalysisState.EngineLine line= engine.analyzeNodes(fen, NODE_LIMIT)[0];
        if (line == null) {
            throw new EngineException("Nessuna linea del motore per " + fen);
        }
        // I punteggi sono dell'avversario, che ha il tratto.
        boolean alternative= line.getMateInMoves() != null ? line.getMateInMoves() < 0
                : -line.getScore() >= EngineLimits.HIGH_SCORE;
        if (alternative) {
            return new TacticsJudge.Judgement(LocalizedText.of("TACTICS_JUDGE_ALTERNATIVE"),
                    TacticsJudge.Verdict.ALTERNATIVE, LocalizedText.of("TACTICS_JUDGE_ALTERNATIVE_TEXT"));
        }
        LocalizedText explanation= line.getMoves() == null || line.getMoves().length == 0 ? null
                : TacticsJudge.text("TACTICS_JUDGE_MISTAKE_TEXT",
                        TacticsAnalysis.moveLabel(new CompletePosition(fen), line.getMoves()[0].getMove()));
        return new TacticsJudge.Judgement(LocalizedText.of("TACTICS_JUDGE_MISTAKE"), TacticsJudge.Verdict.MISTAKE,
                explanation);
    }
}
