/*
 * Reads the games of a UTF-8 PGN stream one at a time, without a board. A game is the run of lines
 * from its first tag line up to the next tag line that follows move text; readNext hands out its
 * raw text, readGame also its tags and main-line SAN moves (PgnMoveParser). Tag-like lines inside a
 * brace comment do not start a game.
 */
package com.sytania;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lettore sequenziale delle partite di un testo PGN in UTF-8. */
public final class PgnGameReader implements Closeable {

    /** Tag PGN: {@code [Nome "valore"]}. */
    private static final Pattern TAG = Pattern.compile("^\\[\\s*(\\w+)\\s+\"((?:[^\"\\\\]|\\\\.)*)\"\\s*]");

    private final BufferedReader reader;
    /** Riga già letta che apre la partita successiva. */
    private String pending;

    public PgnGameReader(InputStream in) {
        reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Testo della partita successiva, oppure {@code null} alla fine. */
    public String readNext() throws IOException {
        StringBuilder text = new StringBuilder();
        boolean moves = false;
        boolean inComment = false;
        for (String line; (line = pending != null ? pending : reader.readLine()) != null; ) {
            pending = null;
            boolean tag = !inComment && line.startsWith("[");
            if (tag && moves) {
                pending = line;
                break;
            }
            if (!tag && !line.isBlank()) {
                moves = true;
                inComment = updateComment(line, inComment);
            }
            if (text.length() > 0 || !line.isBlank()) {
                text.append(line).append('\n');
            }
        }
        return text.length() == 0 ? null : text.toString();
    }

    /** La partita successiva, oppure {@code null} alla fine. */
    public Game readGame() throws IOException {
        String text = readNext();
        return text == null ? null : new Game(text);
    }

    /** Stato del commento tra graffe alla fine della riga. */
    private static boolean updateComment(String line, boolean inComment) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inComment) {
                inComment = c != '}';
            } else if (c == '{') {
                inComment = true;
            } else if (c == ';') {
                break;
            }
        }
        return inComment;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /** Una partita letta: testo PGN, tag e mosse della linea principale. */
    public static final class Game {

        private final String pgn;
        private final Map<String, String> tags = new LinkedHashMap<>();
        private final List<String> moves;

        Game(String pgn) {
            this.pgn = pgn;
            for (String line : pgn.split("\n")) {
                Matcher matcher = TAG.matcher(line);
                if (!matcher.find()) {
                    break;
                }
                tags.put(matcher.group(1), matcher.group(2).replace("\\\"", "\"").replace("\\\\", "\\"));
            }
            moves = PgnMoveParser.extractMoves(pgn);
        }

        /** Testo PGN della partita. */
        public String getPgn() {
            return pgn;
        }

        /** Valore del tag, oppure {@code null}. */
        public String getTag(String name) {
            return tags.get(name);
        }

        /** Mosse della linea principale in notazione algebrica. */
        public List<String> getMoves() {
            return moves;
        }
    }
}
