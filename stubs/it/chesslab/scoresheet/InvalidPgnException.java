// Stand-in for the outside library it.chesslab.scoresheet (not served by any registry): only the members this project calls.
package it.chesslab.scoresheet;

/** A PGN text that can't be read as a game. */
public class InvalidPgnException extends Exception {

    public InvalidPgnException(String message) {
        super(message);
    }
}
