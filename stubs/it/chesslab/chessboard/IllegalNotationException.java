// Stand-in for the outside library it.chesslab.chessboard (not served by any registry): only the members this project calls.
package it.chesslab.chessboard;

/** A move text that is malformed, or names no legal move (or more than one) of the position. */
public class IllegalNotationException extends Exception {

    public IllegalNotationException(String message) {
        super(message);
    }
}
