// Stand-in for the outside library it.chesslab.uci (not served by any registry): only the members this project calls.
package it.chesslab.uci;

/**
 * A UCI engine could not be started, failed or ended during a search.
 */
public class EngineException extends Exception {

    public EngineException(String message) {
        super(message);
    }

    public EngineException(Throwable cause) {
        super(cause);
    }
}
