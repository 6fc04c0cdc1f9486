// Stand-in for the outside library it.chesslab.scoresheet (not served by any registry): only the members this project calls.
package it.chesslab.scoresheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the game tree: the position (FEN, stored as given), the move that led to it, its children (the main
 * line first), the comment after the move and the node tags written as [%name value] inside the PGN comment.
 */
public class ScoresheetPosition {

    private final String fen;
    private final ScoresheetPosition parent;
    private final ScoresheetMove parentMove;
    private final List<ScoresheetPosition> children = new ArrayList<>();
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final Map<String, Object> extraProperties = new HashMap<>();
    private String comment;

    ScoresheetPosition(String fen, ScoresheetPosition parent, ScoresheetMove parentMove) {
        this.fen = fen;
        this.parent = parent;
        this.parentMove = parentMove;
    }

    /** Copies the subtree below {@code source} (comments, NAGs, node tags, extra properties) under this node. */
    void copyFrom(ScoresheetPosition source) {
        comment = source.comment;
        tags.putAll(source.tags);
        extraProperties.putAll(source.extraProperties);
        for (ScoresheetPosition child : source.children) {
            ScoresheetPosition copy = new ScoresheetPosition(child.fen, this, child.parentMove.copy());
            children.add(copy);
            copy.copyFrom(child);
        }
    }

    public String getFen() {
        return fen;
    }

    /** The side to move: 0 white, 1 black (the second FEN field). */
    public int getActiveColor() {
        String[] fields = fen.trim().split("\\s+");
        return fields.length > 1 && fields[1].equals("b") ? 1 : 0;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public ScoresheetPosition getParentPosition() {
        return parent;
    }

    public ScoresheetMove getParentMove() {
        return parentMove;
    }

    public int getNumberOfChildren() {
        return children.size();
    }

    public ScoresheetPosition getMainChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    public ScoresheetPosition[] getChildren() {
        return children.toArray(new ScoresheetPosition[0]);
    }

    public ScoresheetMove[] getMoves() {
        return children.stream().map(ScoresheetPosition::getParentMove).toArray(ScoresheetMove[]::new);
    }

    public ScoresheetPosition getChildByNotation(String notation) {
        for (ScoresheetPosition child : children) {
            if (child.parentMove.getNotation().equals(notation)) {
                return child;
            }
        }
        return null;
    }

    /** Appends the move as the last variation and returns the new node. */
    public ScoresheetPosition addMoveAsLast(String notation, String shortNotation, String fen) {
        ScoresheetPosition child = newChild(notation, shortNotation, fen);
        children.add(child);
        return child;
    }

    /** Makes the move the main line (a child with the same SAN is moved there) and returns its node. */
    public ScoresheetPosition addMoveAsMain(String notation, String shortNotation, String fen) {
        ScoresheetPosition child = getChildByNotation(notation);
        if (child == null) {
            child = newChild(notation, shortNotation, fen);
        } else {
            children.remove(child);
        }
        children.add(0, child);
        return child;
    }

    private ScoresheetPosition newChild(String notation, String shortNotation, String fen) {
        return new ScoresheetPosition(fen, this, new ScoresheetMove(notation, shortNotation, getActiveColor() == 0));
    }

    public void removeChild(int index) {
        children.remove(index);
    }

    public void removeChildByNotation(String notation) {
        children.remove(getChildByNotation(notation));
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTag(String name) {
        return tags.get(name);
    }

    /** Sets a node tag; a null value removes it. */
    public void setTag(String name, String value) {
        if (value == null) {
            tags.remove(name);
        } else {
            tags.put(name, value);
        }
    }

    Map<String, String> getTags() {
        return tags;
    }

    public Map<String, Object> getExtraProperties() {
        return extraProperties;
    }

    /** The nearest branch point above this node, or null when no ancestor has more than one child. */
    public ScoresheetVariant getScoresheetVariant() {
        for (ScoresheetPosition node = this; !node.isRoot(); node = node.parent) {
            if (node.parent.children.size() > 1) {
                return new ScoresheetVariant(node.parent, node.parent.children.indexOf(node), node.parentMove);
            }
        }
        return null;
    }

    /** The next node down the main line from here that has more than one child, or null. */
    public ScoresheetPosition forwardToNextBranch() {
        for (ScoresheetPosition node = getMainChild(); node != null; node = node.getMainChild()) {
            if (node.children.size() > 1) {
                return node;
            }
        }
        return null;
    }
}
