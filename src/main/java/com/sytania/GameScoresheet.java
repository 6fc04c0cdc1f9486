/*
 * The open game with its cursor, read as the list of tokens the scoresheet shows: moves in PGN
 * order, each variation right after the main move it replaces and one level deeper, and the
 * comment of a position right after its move. A position's id is its index in the list of the root
 * followed by the positions of the move tokens, so ids stay the same as long as the tree does.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.StringLib;

import java.util.ArrayList;
import java.util.List;

/** Partita aperta sul formulario, con la posizione corrente e le sue voci. */
public final class GameScoresheet {

    private final Scoresheet scoresheet;
    private final TokenStyler styler;
    private ScoresheetPosition position;

    public GameScoresheet(Scoresheet scoresheet, ScoresheetPosition position, TokenStyler styler) {
        this.scoresheet = scoresheet;
        this.styler = styler;
        // Without a position the game opens at its root.
        this.position = position == null ? scoresheet.getRootPosition() : position;
    }

    public Scoresheet getScoresheet() {
        return scoresheet;
    }

    public Scoresheet getGame() {
        return scoresheet;
    }

    public ScoresheetPosition getPosition() {
        return position;
    }

    /** Sposta la posizione corrente, che decide quale voce è evidenziata. */
    public void updateStyles(ScoresheetPosition position) {
        this.position = position;
    }

    /** Le voci del formulario nell'ordine in cui sono mostrate. */
    public List<ScoresheetToken> getTokens() {
        List<ScoresheetToken> tokens = new ArrayList<>();
        addComment(tokens, scoresheet.getRootPosition(), 0);
        addLine(tokens, scoresheet.getRootPosition(), 0);
        return tokens;
    }

    private static void addLine(List<ScoresheetToken> tokens, ScoresheetPosition from, int depth) {
        for (ScoresheetPosition node = from; !node.isLeaf(); node = node.getMainChild()) {
            ScoresheetPosition[] children = node.getChildren();
            addMove(tokens, children[0], depth);
            for (int i = 1; i < children.length; i++) {
                addMove(tokens, children[i], depth + 1);
                addLine(tokens, children[i], depth + 1);
            }
        }
    }

    private static void addMove(List<ScoresheetToken> tokens, ScoresheetPosition node, int depth) {
        tokens.add(new ScoresheetToken(depth, node, node.getParentMove()));
        addComment(tokens, node, depth);
    }

    private static void addComment(List<ScoresheetToken> tokens, ScoresheetPosition node, int depth) {
        if (!StringLib.isBlank(node.getComment())) {
            tokens.add(new ScoresheetToken(depth, node, null));
        }
    }

    /** La radice e le posizioni delle mosse, nell'ordine delle voci: l'indice è l'identificativo. */
    public List<ScoresheetPosition> getPositions() {
        List<ScoresheetPosition> positions = new ArrayList<>();
        positions.add(scoresheet.getRootPosition());
        for (ScoresheetToken token : getTokens()) {
            if (token.getMove() != null) {
                positions.add(token.getPosition());
            }
        }
        return positions;
    }

    /** La posizione con l'identificativo dato, {@code null} se non c'è. */
    public ScoresheetPosition positionOf(int id) {
        List<ScoresheetPosition> positions = getPositions();
        return id >= 0 && id < positions.size() ? positions.get(id) : null;
    }

    @Override
    public String toString() {
        return position.getFen();
    }
}
