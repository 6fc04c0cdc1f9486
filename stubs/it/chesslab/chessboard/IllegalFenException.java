// Stand-in for the outside library it.chesslab.chessboard (not served by any registry): only the members this project calls.
package it.chesslab.chessboard;

/** Text that is not a well-formed FEN. */
public class IllegalFenException extends RuntimeException {

    public IllegalFenException(String message) {
        super(message);
    }
}
