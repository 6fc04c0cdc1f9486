// Stand-in for the outside library it.chesslab.openingtree (not served by any registry): marks the rare moves of a node.
package it.chesslab.openingtree;

import java.util.List;

public interface OpeningMovesRarityConfigurator {

    /** Sets the rarity flag of the moves, played at the given ply. */
    void markRarities(List<OpeningMove> moves, int ply);
}
