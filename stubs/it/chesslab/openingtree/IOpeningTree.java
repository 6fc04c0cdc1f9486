// Stand-in for the outside library it.chesslab.openingtree (not served by any registry): an opening tree read by position.
package it.chesslab.openingtree;

import it.chesslab.chessboard.CompletePosition;

public interface IOpeningTree {

    /** The node of the position with its moves, most played first; null when the tree doesn't hold the position. */
    OpeningNode getOpeningNode(CompletePosition position) throws OpeningTreeException;
}
