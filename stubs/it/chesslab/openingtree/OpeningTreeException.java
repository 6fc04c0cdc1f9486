// Stand-in for the outside library it.chesslab.openingtree (not served by any registry): a tree that cannot be read.
package it.chesslab.openingtree;

public class OpeningTreeException extends Exception {

    public OpeningTreeException(Throwable cause) {
        super(cause);
    }
}
