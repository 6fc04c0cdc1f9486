// Stand-in for the outside library it.chesslab.chessboard (not served by any registry): only the members this project calls.
package it.chesslab.chessboard;

/** A promotion given in coordinate form without the piece it promotes to. */
public class PromotionUndefinedException extends Exception {

    public PromotionUndefinedException(String message) {
        super(message);
    }
}
