// Stand-in for the outside library it.chesslab.openingtree (not served by any registry): an opening tree file (.cot),
// built once from PGN and read by position.
//
// File layout (big-endian, strings in ASCII):
//   "COT1", int maxPly, int count,
//   count ints: offset of each position record, the records sorted by key,
//   records: short keyLength, key (the FEN's first four fields), long n, long whiteWins, long draws, short moveCount,
//            then per move, most played first: byte length, SAN, byte length, coordinate notation, long n, int child record.
// The whole file is mapped into memory, hence its 2 GB limit.
package it.chesslab.openingtree;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalFenException;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpeningTreeFileImpl implements IOpeningTree {

    private static final byte[] MAGIC = "COT1".getBytes(StandardCharsets.US_ASCII);
    private static final int HEADER_SIZE = 12;
    private static final int PROGRESS_STEP = 10000;
    private static final Pattern TAG = Pattern.compile("^\\[(\\w+)\\s+\"(.*)\"\\]");

    private final ByteBuffer buffer;
    private final int maxPly;
    private final int count;

    /** Opens a tree file; IOException when it cannot be read or is no opening tree file. */
    public OpeningTreeFileImpl(File file) throws IOException {
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            long size = channel.size();
            if (size < HEADER_SIZE || size > Integer.MAX_VALUE) {
                throw new IOException("Not an opening tree file: " + file);
            }
            buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
        }
        byte[] magic = new byte[MAGIC.length];
        buffer.get(0, magic);
        maxPly = buffer.getInt(4);
        count = buffer.getInt(8);
        if (!Arrays.equals(magic, MAGIC) || count < 0 || HEADER_SIZE + 4L * count > buffer.capacity()) {
            throw new IOException("Not an opening tree file: " + file);
        }
    }

    /** The number of plies per game the tree was built with. */
    public int getMaxPly() {
        return maxPly;
    }

    @Override
    public OpeningNode getOpeningNode(CompletePosition position) throws OpeningTreeException {
        byte[] key = key(position).getBytes(StandardCharsets.US_ASCII);
        try {
            int low = 0;
            int high = count - 1;
            while (low <= high) {
                int middle = (low + high) >>> 1;
                int offset = buffer.getInt(HEADER_SIZE + 4 * middle);
                int cmp = compareKey(offset, key);
                if (cmp < 0) {
                    low = middle + 1;
                } else if (cmp > 0) {
                    high = middle - 1;
                } else {
                    return readNode(offset, position.getFen(), true);
                }
            }
            return null;
        } catch (IndexOutOfBoundsException e) {
            // a damaged file
            throw new OpeningTreeException(e);
        }
    }

    private int compareKey(int offset, byte[] key) {
        int length = buffer.getShort(offset) & 0xffff;
        for (int i = 0; i < Math.min(length, key.length); i++) {
            int cmp = Integer.compare(buffer.get(offset + 2 + i) & 0xff, key[i] & 0xff);
            if (cmp != 0) {
                return cmp;
            }
        }
        return Integer.compare(length, key.length);
    }

    /** The node of a record; its moves lead to nodes that carry only their counts. */
    private OpeningNode readNode(int offset, String fen, boolean withMoves) {
        String key = readString(offset + 2, buffer.getShort(offset) & 0xffff);
        int p = offset + 2 + key.length();
        long n = buffer.getLong(p);
        long whiteWins = buffer.getLong(p + 8);
        long draws = buffer.getLong(p + 16);
        if (!withMoves) {
            return new OpeningNode(key, n, whiteWins, draws, null);
        }
        OpeningMove[] moves = new OpeningMove[buffer.getShort(p + 24) & 0xffff];
        p += 26;
        for (int i = 0; i < moves.length; i++) {
            String san = readString(p + 1, buffer.get(p));
            p += 1 + san.length();
            String shortNotation = readString(p + 1, buffer.get(p));
            p += 1 + shortNotation.length();
            long moveN = buffer.getLong(p);
            int child = buffer.getInt(p + 8);
            p += 12;
            moves[i] = new OpeningMove(san, shortNotation, moveN, readNode(buffer.getInt(HEADER_SIZE + 4 * child), null, false));
        }
        return new OpeningNode(fen, n, whiteWins, draws, moves);
    }

    private String readString(int start, int length) {
        byte[] bytes = new byte[length];
        buffer.get(start, bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /** The key of a position: its FEN without the move counters, so that transpositions meet. */
    private static String key(CompletePosition position) {
        String fen = position.getFen();
        int end = -1;
        for (int i = 0; i < 4; i++) {
            end = fen.indexOf(' ', end + 1);
        }
        return end < 0 ? fen : fen.substring(0, end);
    }

    /**
     * Builds the tree file {@code target} from the PGN games of {@code pgn}: every position of the first {@code maxPly}
     * plies of each game, with its games, white wins and draws, and the games of each move played from it. Reads at most
     * {@code maxGames} games (-1: all); games without a result (1-0, 0-1, 1/2-1/2) are skipped, a game is read up to its
     * first move that cannot be played. Reports "Partite analizzate: N" through {@code messages}.
     *
     * @throws IllegalStateException when the file would exceed 2GB.
     */
    public static void saveOpeningTree(InputStream pgn, Path target, int maxPly, int maxGames, Consumer<String> messages)
            throws IOException {
        TreeBuilder builder = new TreeBuilder(maxPly, maxGames, messages);
        builder.read(new BufferedReader(new InputStreamReader(pgn, StandardCharsets.UTF_8)));
        messages.accept("Partite analizzate: " + builder.games);
        builder.write(target);
    }

    private static final class Node {
        final String key;
        long n;
        long whiteWins;
        long draws;
        List<Edge> moves;
        int index;

        Node(String key) {
            this.key = key;
        }
    }

    private static final class Edge {
        final String san;
        final String shortNotation;
        final Node child;
        long n;

        Edge(String san, String shortNotation, Node child) {
            this.san = san;
            this.shortNotation = shortNotation;
            this.child = child;
        }
    }

    /** Reads the PGN games one by one (main line only) and counts their positions. */
    private static final class TreeBuilder {
        private final int maxPly;
        private final int maxGames;
        private final Consumer<String> messages;
        private final Map<String, Node> nodes = new HashMap<>();
        private long games;

        private final List<String> sans = new ArrayList<>();
        private String result;
        private String fen;
        private boolean inGame;
        private boolean inMoves;
        private boolean inComment;
        private int depth;

        TreeBuilder(int maxPly, int maxGames, Consumer<String> messages) {
            this.maxPly = maxPly;
            this.maxGames = maxGames;
            this.messages = messages;
        }

        void read(BufferedReader reader) throws IOException {
            String line;
            while ((maxGames < 0 || games < maxGames) && (line = reader.readLine()) != null) {
                if (line.startsWith("\ufeff")) {
                    line = line.substring(1);
                }
                if (!inComment && line.startsWith("[")) {
                    if (inMoves) {
                        endGame();
                    }
                    Matcher matcher = TAG.matcher(line);
                    if (matcher.find()) {
                        if (matcher.group(1).equals("Result")) {
                            result = matcher.group(2);
                        } else if (matcher.group(1).equals("FEN")) {
                            fen = matcher.group(2);
                        }
                    }
                    inGame = true;
                } else if (inComment || !line.startsWith("%")) {
                    readMoves(line);
                }
            }
            if (inGame) {
                endGame();
            }
        }

        private void readMoves(String line) {
            int i = 0;
            while (i < line.length()) {
                char c = line.charAt(i);
                if (inComment) {
                    inComment = c != '}';
                    i++;
                } else if (c == ';') {
                    return;
                } else if (c == '{') {
                    inComment = true;
                    i++;
                } else if (c == '(' || c == ')') {
                    depth += c == '(' ? 1 : -1;
                    i++;
                } else if (Character.isWhitespace(c)) {
                    i++;
                } else {
                    int start = i;
                    while (i < line.length() && "{};() \t".indexOf(line.charAt(i)) < 0) {
                        i++;
                    }
                    if (depth == 0) {
                        readToken(line.substring(start, i));
                    }
                }
            }
        }

        private void readToken(String token) {
            inGame = true;
            inMoves = true;
            if (token.equals("1-0") || token.equals("0-1") || token.equals("1/2-1/2") || token.equals("*")) {
                endGame();
                return;
            }
            // a move number such as "12." or "12..." before the move
            int start = 0;
            while (start < token.length() && Character.isDigit(token.charAt(start))) {
                start++;
            }
            if (start < token.length() && token.charAt(start) == '.') {
                while (start < token.length() && token.charAt(start) == '.') {
                    start++;
                }
            } else {
                start = 0;
            }
            int end = token.length();
            while (end > start && (token.charAt(end - 1) == '!' || token.charAt(end - 1) == '?')) {
                end--;
            }
            if (end > start && token.charAt(0) != '$' && sans.size() < maxPly) {
                sans.add(token.substring(start, end));
            }
        }

        private void endGame() {
            if (maxGames < 0 || games < maxGames) {
                addGame();
            }
            sans.clear();
            result = null;
            fen = null;
            inGame = false;
            inMoves = false;
            inComment = false;
            depth = 0;
        }

        private void addGame() {
            int outcome = "1-0".equals(result) ? 0 : "0-1".equals(result) ? 1 : "1/2-1/2".equals(result) ? 2 : -1;
            if (outcome < 0) {
                return;
            }
            CompletePosition position;
            try {
                position = fen == null ? new CompletePosition() : new CompletePosition(fen);
            } catch (IllegalFenException e) {
                return;
            }
            games++;
            if (games % PROGRESS_STEP == 0) {
                messages.accept("Partite analizzate: " + games);
            }
            // a position repeated within the game counts once
            Set<Node> seen = new HashSet<>();
            Node node = node(position);
            boolean counted = count(node, outcome, seen);
            for (String san : sans) {
                Move move;
                try {
                    move = Resolver.getMoveFromNotation(position, san);
                } catch (IllegalNotationException e) {
                    break;
                }
                Resolver.executeMove(position, move);
                Node next = node(position);
                boolean nextCounted = count(next, outcome, seen);
                if (counted) {
                    addMove(node, move, next);
                }
                node = next;
                counted = nextCounted;
            }
        }

        private Node node(CompletePosition position) {
            return nodes.computeIfAbsent(key(position), Node::new);
        }

        private static boolean count(Node node, int outcome, Set<Node> seen) {
            if (!seen.add(node)) {
                return false;
            }
            node.n++;
            if (outcome == 0) {
                node.whiteWins++;
            } else if (outcome == 2) {
                node.draws++;
            }
            return true;
        }

        private static void addMove(Node node, Move move, Node child) {
            if (node.moves == null) {
                node.moves = new ArrayList<>(2);
            }
            for (Edge edge : node.moves) {
                if (edge.child == child) {
                    edge.n++;
                    return;
                }
            }
            Edge edge = new Edge(move.getNotation(), move.getShortNotation(), child);
            edge.n = 1;
            node.moves.add(edge);
        }

        void write(Path target) throws IOException {
            List<Node> sorted = new ArrayList<>(nodes.values());
            sorted.sort(Comparator.comparing(node -> node.key));
            int[] offsets = new int[sorted.size()];
            long offset = HEADER_SIZE + 4L * sorted.size();
            for (int i = 0; i < sorted.size(); i++) {
                Node node = sorted.get(i);
                node.index = i;
                offsets[i] = (int) offset;
                offset += 2 + node.key.length() + 26;
                if (node.moves != null) {
                    node.moves.sort(Comparator.comparingLong((Edge edge) -> edge.n).reversed());
                    for (Edge edge : node.moves) {
                        offset += 2 + edge.san.length() + edge.shortNotation.length() + 12;
                    }
                }
            }
            // the offsets only grow, so they are all valid when the end of the file is
            if (offset > Integer.MAX_VALUE) {
                throw new IllegalStateException("The opening tree file exceeds 2GB");
            }
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(target), 1 << 16))) {
                out.write(MAGIC);
                out.writeInt(maxPly);
                out.writeInt(sorted.size());
                for (int o : offsets) {
                    out.writeInt(o);
                }
                for (Node node : sorted) {
                    out.writeShort(node.key.length());
                    out.writeBytes(node.key);
                    out.writeLong(node.n);
                    out.writeLong(node.whiteWins);
                    out.writeLong(node.draws);
                    List<Edge> moves = node.moves == null ? List.of() : node.moves;
                    out.writeShort(moves.size());
                    for (Edge edge : moves) {
                        out.writeByte(edge.san.length());
                        out.writeBytes(edge.san);
                        out.writeByte(edge.shortNotation.length());
                        out.writeBytes(edge.shortNotation);
                        out.writeLong(edge.n);
                        out.writeInt(edge.child.index);
                    }
                }
            }
        }
    }
}
