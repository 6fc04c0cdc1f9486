// Stand-in for the outside library it.chesslab.openingtree (not served by any registry): one position of a tree with its counts.
package it.chesslab.openingtree;

public class OpeningNode {

    private final String fen;
    private final long n;
    private final long whiteWins;
    private final long draws;
    private final OpeningMove[] moves;

    /** n games reached the position; black won n - whiteWins - draws. moves is null when they were not read. */
    public OpeningNode(String fen, long n, long whiteWins, long draws, OpeningMove[] moves) {
        this.fen = fen;
        this.n = n;
        this.whiteWins = whiteWins;
        this.draws = draws;
        this.moves = moves;
    }

    public String getFen() {
        return fen;
    }

    public long getN() {
        return n;
    }

    public long getWhiteWins() {
        return whiteWins;
    }

    public long getDraws() {
        return draws;
    }

    public OpeningMove[] getMoves() {
        return moves;
    }
}
