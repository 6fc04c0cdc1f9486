// Stand-in for the outside library it.chesslab.uci (not served by any registry): only the members this project calls.
package it.chesslab.uci;

/**
 * Receives a new snapshot for every {@code info ... pv} line of the engine, on the client's reader thread.
 */
public interface EngineAnalysisStateListener {

    void onEngineAnalysisState(EngineAnalysisState state);
}
