// Stand-in for the outside library it.chesslab.scoresheet (not served by any registry): only the members this project calls.
package it.chesslab.scoresheet;

import java.util.Map;
import java.util.Set;

/**
 * Writes a game as PGN: the tags (with SetUp and FEN for a root other than the start position), then the movetext
 * with move numbers, SAN, $n NAGs, {comment [%name value]} and nested ( ) variations, ended by the Result tag's
 * marker ("*" when it has none), wrapped at 80 columns between tokens.
 */
public final class ScoresheetToPgn {

    private static final Set<String> RESULTS = Set.of("1-0", "0-1", "1/2-1/2", "*");
    private static final int LINE_WIDTH = 80;

    private final StringBuilder text = new StringBuilder();
    private int lineStart;
    private boolean open;

    private ScoresheetToPgn() {
    }

    public static String getPgn(Scoresheet scoresheet) {
        ScoresheetToPgn out = new ScoresheetToPgn();
        StringBuilder tags = new StringBuilder();
        for (String name : scoresheet.getTagNames()) {
            if (!name.equals("FEN") && !name.equals("SetUp")) {
                appendTag(tags, name, scoresheet.getTag(name));
            }
        }
        ScoresheetPosition root = scoresheet.getRootPosition();
        if (!root.getFen().equals(Scoresheet.START_FEN)) {
            appendTag(tags, "SetUp", "1");
            appendTag(tags, "FEN", root.getFen());
        }
        if (tags.length() > 0) {
            out.text.append(tags).append('\n');
            out.lineStart = out.text.length();
        }
        out.note(root);
        out.line(root, true);
        String result = scoresheet.getTag("Result") == null ? "*" : scoresheet.getTag("Result").trim();
        out.add(RESULTS.contains(result) ? result : "*");
        return out.text.append('\n').toString();
    }

    private static void appendTag(StringBuilder tags, String name, String value) {
        tags.append('[').append(name).append(" \"")
                .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"]\n");
    }

    /** The moves below {@code node}: main line, with each sibling variation in brackets after its move. */
    private void line(ScoresheetPosition node, boolean number) {
        while (!node.isLeaf()) {
            ScoresheetPosition[] children = node.getChildren();
            move(children[0], number);
            for (int i = 1; i < children.length; i++) {
                add("(");
                move(children[i], true);
                line(children[i], hasNote(children[i]));
                add(")");
            }
            number = children.length > 1 || hasNote(children[0]);
            node = children[0];
        }
    }

    private void move(ScoresheetPosition child, boolean number) {
        ScoresheetMove move = child.getParentMove();
        String[] fields = child.getParentPosition().getFen().trim().split("\\s+");
        String moveNumber = fields.length > 5 ? fields[5] : "1";
        if (move.isWhiteMove()) {
            add(moveNumber + ".");
        } else if (number) {
            add(moveNumber + "...");
        }
        add(move.getNotation());
        for (int nag : move.getNags()) {
            add("$" + nag);
        }
        note(child);
    }

    private static boolean hasNote(ScoresheetPosition node) {
        return node.getComment() != null || !node.getTags().isEmpty();
    }

    /** The comment of a node, with its node tags as [%name value] commands. */
    private void note(ScoresheetPosition node) {
        if (!hasNote(node)) {
            return;
        }
        StringBuilder comment = new StringBuilder();
        if (node.getComment() != null) {
            comment.append(node.getComment());
        }
        for (Map.Entry<String, String> tag : node.getTags().entrySet()) {
            if (comment.length() > 0) {
                comment.append(' ');
            }
            comment.append("[%").append(tag.getKey()).append(' ').append(tag.getValue()).append(']');
        }
        add("{" + comment + "}");
    }

    /** Adds a token: "(" sticks to the next one and ")" to the previous one. */
    private void add(String token) {
        if (token.equals(")")) {
            text.append(token);
            return;
        }
        if (token.equals("(")) {
            open = true;
            return;
        }
        if (open) {
            token = "(" + token;
            open = false;
        }
        if (text.length() > lineStart) {
            if (text.length() - lineStart + 1 + token.length() > LINE_WIDTH) {
                text.append('\n');
                lineStart = text.length();
            } else {
                text.append(' ');
            }
        }
        text.append(token);
    }
}
