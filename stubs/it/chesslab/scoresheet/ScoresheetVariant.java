// Stand-in for the outside library it.chesslab.scoresheet (not served by any registry): only the members this project calls.
package it.chesslab.scoresheet;

/** The nearest branch point above a node: the branching position, the index of the child on the path and its move. */
public class ScoresheetVariant {

    private final ScoresheetPosition position;
    private final int index;
    private final ScoresheetMove move;

    ScoresheetVariant(ScoresheetPosition position, int index, ScoresheetMove move) {
        this.position = position;
        this.index = index;
        this.move = move;
    }

    public ScoresheetPosition getPosition() {
        return position;
    }

    public int getIndex() {
        return index;
    }

    public ScoresheetMove getMove() {
        return move;
    }
}
