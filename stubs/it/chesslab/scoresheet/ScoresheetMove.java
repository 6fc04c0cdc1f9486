// Stand-in for the outside library it.chesslab.scoresheet (not served by any registry): only the members this project calls.
package it.chesslab.scoresheet;

import java.util.ArrayList;
import java.util.List;

/** A move of the game tree: SAN, coordinate notation, mover and NAGs (in insertion order, no duplicates). */
public class ScoresheetMove {

    private final String notation;
    private final String shortNotation;
    private final boolean whiteMove;
    private final List<Integer> nags = new ArrayList<>();

    ScoresheetMove(String notation, String shortNotation, boolean whiteMove) {
        this.notation = notation;
        this.shortNotation = shortNotation;
        this.whiteMove = whiteMove;
    }

    ScoresheetMove copy() {
        ScoresheetMove copy = new ScoresheetMove(notation, shortNotation, whiteMove);
        copy.nags.addAll(nags);
        return copy;
    }

    public String getNotation() {
        return notation;
    }

    public String getShortNotation() {
        return shortNotation;
    }

    public boolean isWhiteMove() {
        return whiteMove;
    }

    public int[] getNags() {
        return nags.stream().mapToInt(Integer::intValue).toArray();
    }

    public void addNag(int nag) {
        if (!nags.contains(nag)) {
            nags.add(nag);
        }
    }

    public void removeNag(int nag) {
        nags.remove(Integer.valueOf(nag));
    }

    public boolean hasNag(int nag) {
        return nags.contains(nag);
    }

    void clearNags() {
        nags.clear();
    }
}
