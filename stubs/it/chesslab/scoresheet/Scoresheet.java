// Stand-in for the outside library it.chesslab.scoresheet (not served by any registry): only the members this project calls.
package it.chesslab.scoresheet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A game: PGN tags (in insertion order; FEN and SetUp belong to the root) and the tree of positions. */
public class Scoresheet {

    static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    private final Map<String, String> tags = new LinkedHashMap<>();
    private final Map<String, Object> extraProperties = new HashMap<>();
    private final ScoresheetPosition root;

    /** A game from the standard start position, with no tags. */
    public Scoresheet() {
        this(START_FEN);
    }

    public Scoresheet(String fen) {
        root = new ScoresheetPosition(fen, null, null);
    }

    public ScoresheetPosition getRootPosition() {
        return root;
    }

    public String getTag(String name) {
        return tags.get(name);
    }

    /** Sets a tag; a null value removes it. */
    public void setTag(String name, String value) {
        if (value == null) {
            tags.remove(name);
        } else {
            tags.put(name, value);
        }
    }

    public void removeTag(String name) {
        tags.remove(name);
    }

    public String[] getTagNames() {
        return tags.keySet().toArray(new String[0]);
    }

    public Map<String, Object> getExtraProperties() {
        return extraProperties;
    }

    /** A deep copy of tags and tree; the extra-properties maps are copied shallowly. */
    public Scoresheet getClone() {
        Scoresheet clone = new Scoresheet(root.getFen());
        clone.tags.putAll(tags);
        clone.extraProperties.putAll(extraProperties);
        clone.root.copyFrom(root);
        return clone;
    }

    /** Removes the annotations: comments, NAGs and node tags. Tags and moves stay. */
    public void clear() {
        for (ScoresheetPosition node : nodes()) {
            node.setComment(null);
            node.getTags().clear();
            if (!node.isRoot()) {
                node.getParentMove().clearNags();
            }
        }
    }

    /** True when there is nothing for {@link #clear()} to remove. */
    public boolean isClear() {
        for (ScoresheetPosition node : nodes()) {
            if (node.getComment() != null || !node.getTags().isEmpty()
                    || (!node.isRoot() && node.getParentMove().getNags().length > 0)) {
                return false;
            }
        }
        return true;
    }

    private List<ScoresheetPosition> nodes() {
        List<ScoresheetPosition> nodes = new ArrayList<>();
        Deque<ScoresheetPosition> pending = new ArrayDeque<>();
        pending.push(root);
        while (!pending.isEmpty()) {
            ScoresheetPosition node = pending.pop();
            nodes.add(node);
            for (ScoresheetPosition child : node.getChildren()) {
                pending.push(child);
            }
        }
        return nodes;
    }
}
