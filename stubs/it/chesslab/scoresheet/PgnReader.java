// Stand-in for the outside library it.chesslab.scoresheet (not served by any registry): only the members this project calls.
package it.chesslab.scoresheet;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the games of a PGN stream one at a time: tags (with escapes; FEN/SetUp give the root), move numbers, SAN
 * (stored as the Resolver writes it), !?-suffixes (NAGs 1-6) and $n NAGs, {} and ; comments whose [%name value]
 * commands become node tags, nested variations, result markers and % escape lines. Malformed text throws an
 * IllegalArgumentException.
 */
public class PgnReader implements Closeable {

    private static final Pattern COMMAND = Pattern.compile("\\s*\\[%([^\\s\\]]+)\\s*([^\\]]*)\\]\\s*");
    private static final List<String> SUFFIXES = List.of("!", "?", "!!", "??", "!?", "?!");
    private static final List<String> RESULTS = List.of("1-0", "0-1", "1/2-1/2");
    private static final int NONE = -2;

    private final Reader in;
    private int peeked = NONE;
    private boolean lineStart = true;

    public PgnReader(InputStream in, String encoding) {
        this(new InputStreamReader(in, Charset.forName(encoding)));
    }

    PgnReader(Reader in) {
        this.in = new BufferedReader(in);
    }

    /** True if any game text remains. */
    public boolean hasMoreScoresheet() throws IOException {
        skipSpace();
        return peek() >= 0;
    }

    /** The next game; null at the end of the stream or for a tag section with no movetext. */
    public Scoresheet nextScoresheet() throws IOException {
        skipSpace();
        String fen = null;
        Scoresheet game = new Scoresheet();
        boolean tagged = false;
        while (peek() == '[') {
            read();
            String name = symbol();
            skipSpace();
            String value = string();
            skipSpace();
            expect(']');
            if (name.equals("FEN")) {
                fen = new CompletePosition(value).getFen();
            } else if (!name.equals("SetUp")) {
                game.setTag(name, value);
            }
            tagged = true;
            // a blank line before another tag ends a tag section that has no movetext
            if (skipSpace() > 1 && peek() == '[') {
                return null;
            }
        }
        if (peek() < 0 || (tagged && peek() == '[')) {
            return null;
        }
        if (fen != null) {
            Scoresheet positioned = new Scoresheet(fen);
            for (String name : game.getTagNames()) {
                positioned.setTag(name, game.getTag(name));
            }
            game = positioned;
        }
        movetext(game.getRootPosition());
        return game;
    }

    private void movetext(ScoresheetPosition node) throws IOException {
        Deque<ScoresheetPosition> variations = new ArrayDeque<>();
        while (true) {
            skipSpace();
            int c = peek();
            if (c < 0 || c == '[') {
                if (!variations.isEmpty()) {
                    throw new IllegalArgumentException("Unclosed variation");
                }
                return;
            }
            read();
            if (c == '{') {
                StringBuilder comment = new StringBuilder();
                for (int d = read(); d != '}'; d = read()) {
                    if (d < 0) {
                        throw new IllegalArgumentException("Unclosed comment");
                    }
                    comment.append((char) d);
                }
                comment(node, comment.toString());
            } else if (c == ';') {
                StringBuilder comment = new StringBuilder();
                for (int d = peek(); d >= 0 && d != '\n' && d != '\r'; d = peek()) {
                    comment.append((char) read());
                }
                comment(node, comment.toString());
            } else if (c == '(') {
                if (node.isRoot()) {
                    throw new IllegalArgumentException("Variation before any move");
                }
                variations.push(node);
                node = node.getParentPosition();
            } else if (c == ')') {
                if (variations.isEmpty()) {
                    throw new IllegalArgumentException("Unopened variation");
                }
                node = variations.pop();
            } else if (c == '$') {
                StringBuilder digits = new StringBuilder();
                while (peek() >= '0' && peek() <= '9') {
                    digits.append((char) read());
                }
                if (digits.isEmpty()) {
                    throw new IllegalArgumentException("NAG without a number");
                }
                nag(node, Integer.parseInt(digits.toString()));
            } else if (c == '!' || c == '?') {
                StringBuilder suffix = new StringBuilder().append((char) c);
                while (peek() == '!' || peek() == '?') {
                    suffix.append((char) read());
                }
                int nag = SUFFIXES.indexOf(suffix.toString());
                if (nag < 0) {
                    throw new IllegalArgumentException("Unknown move suffix " + suffix);
                }
                nag(node, nag + 1);
            } else if (c == '*') {
                if (variations.isEmpty()) {
                    return;
                }
            } else if (Character.isLetterOrDigit(c)) {
                String token = (char) c + symbol();
                if (RESULTS.contains(token)) {
                    if (variations.isEmpty()) {
                        return;
                    }
                } else if (!token.chars().allMatch(Character::isDigit)) {
                    node = play(node, token);
                }
            } else if (c != '.') {
                throw new IllegalArgumentException("Unexpected character '" + (char) c + "'");
            }
        }
    }

    private static ScoresheetPosition play(ScoresheetPosition node, String san) {
        CompletePosition position = new CompletePosition(node.getFen());
        Move move;
        try {
            move = Resolver.getMoveFromNotation(position, san);
        } catch (IllegalNotationException e) {
            throw new IllegalArgumentException("Illegal move " + san + " in " + node.getFen(), e);
        }
        Resolver.executeMove(position, move);
        return node.addMoveAsLast(move.getNotation(), move.getShortNotation(), position.getFen());
    }

    private static void nag(ScoresheetPosition node, int nag) {
        if (!node.isRoot()) {
            node.getParentMove().addNag(nag);
        }
    }

    /** Adds a comment to the node, moving its [%name value] commands into the node tags. */
    private static void comment(ScoresheetPosition node, String text) {
        Matcher command = COMMAND.matcher(text);
        while (command.find()) {
            node.setTag(command.group(1), command.group(2).trim());
        }
        text = command.replaceAll(" ").trim();
        if (!text.isEmpty()) {
            node.setComment(node.getComment() == null ? text : node.getComment() + " " + text);
        }
    }

    /** The rest of a symbol token: letters, digits and _+#=:-/ */
    private String symbol() throws IOException {
        StringBuilder symbol = new StringBuilder();
        for (int c = peek(); c >= 0 && (Character.isLetterOrDigit(c) || "_+#=:-/".indexOf(c) >= 0); c = peek()) {
            symbol.append((char) read());
        }
        return symbol.toString();
    }

    private String string() throws IOException {
        expect('"');
        StringBuilder value = new StringBuilder();
        for (int c = read(); c != '"'; c = read()) {
            if (c == '\\') {
                c = read();
            }
            if (c < 0 || c == '\n') {
                throw new IllegalArgumentException("Unclosed tag value");
            }
            value.append((char) c);
        }
        return value.toString();
    }

    private void expect(char expected) throws IOException {
        if (read() != expected) {
            throw new IllegalArgumentException("Malformed tag: '" + expected + "' expected");
        }
    }

    /** Skips white space; returns the number of line ends passed. */
    private int skipSpace() throws IOException {
        int lines = 0;
        while (peek() >= 0 && Character.isWhitespace(peek())) {
            if (read() == '\n') {
                lines++;
            }
        }
        return lines;
    }

    private int peek() throws IOException {
        if (peeked == NONE) {
            peeked = in.read();
            // a line that starts with % is an escape line and is skipped
            while (lineStart && peeked == '%') {
                while (peeked >= 0 && peeked != '\n') {
                    peeked = in.read();
                }
                if (peeked >= 0) {
                    peeked = in.read();
                }
            }
        }
        return peeked;
    }

    private int read() throws IOException {
        int c = peek();
        peeked = NONE;
        lineStart = c == '\n';
        return c;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
