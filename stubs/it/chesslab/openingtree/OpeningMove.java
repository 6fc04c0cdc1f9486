// Stand-in for the outside library it.chesslab.openingtree (not served by any registry): one move of a tree node.
package it.chesslab.openingtree;

public class OpeningMove {

    private final String notation;
    private final String shortNotation;
    private final long n;
    private final OpeningNode child;
    private boolean rarity;

    /** notation is SAN, shortNotation the coordinate form (e2e4); n games played the move; child is the position it leads to. */
    public OpeningMove(String notation, String shortNotation, long n, OpeningNode child) {
        this.notation = notation;
        this.shortNotation = shortNotation;
        this.n = n;
        this.child = child;
    }

    public String getNotation() {
        return notation;
    }

    public String getShortNotation() {
        return shortNotation;
    }

    public long getN() {
        return n;
    }

    public OpeningNode getChild() {
        return child;
    }

    public boolean isRarity() {
        return rarity;
    }

    public void setRarity(boolean rarity) {
        this.rarity = rarity;
    }
}
