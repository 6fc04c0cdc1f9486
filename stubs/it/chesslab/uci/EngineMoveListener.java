// Stand-in for the outside library it.chesslab.uci (not served by any registry): only the members this project calls.
package it.chesslab.uci;

/**
 * End of an asynchronous search: the engine's bestmove, or the failure that ended it.
 */
public interface EngineMoveListener {

    void onEngineMove(String uciMove);

    void onEngineFailure(Exception exc);
}
