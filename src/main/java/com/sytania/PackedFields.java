/*
 * Writes every file of a game database into one folder (DatabaseFiles names them). add replays a
 * game's main line on a board and appends its PGN to pgn.bin, its moves to moves.bin, its headers
 * to the in-memory GameHeaders and dictionaries, and its position and material entries to two
 * ExternalSorters. finish() closes the game files; finish(name, created, updated) then writes the
 * headers, the dictionaries, the two sorted indexes and database.properties.
 *
 * Index layout: a keys file of 20-byte records (long key, long first entry, int entry count),
 * ascending by key, and a postings file of entries grouped by key and ascending by game id: an int
 * game id for positions, an int game id and a long word for material. The word packs the span of
 * plies in which the game held that material: start ply (bits 0-15), ply count (16-31), first ply
 * counted by the search (32-47) and a flag (bit 48) set when the span reaches the end of the game.
 * moves.idx holds one long byte offset into moves.bin per game plus the final offset.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalFenException;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Scrive i file di un database di partite. */
public final class PackedFields implements AutoCloseable {

    /** Terne tenute in memoria da ciascun ordinamento prima di scriverle su disco. */
    private static final int SORT_CAPACITY = 1 << 20;

    private static final long FLAG = 1L << 48;

    private final File dir;
    private final PgnArchive.PgnArchiveWriter archive;
    private final DataOutputStream moves;
    private final DataOutputStream movesIndex;
    private final GameHeaders headers = new GameHeaders();
    private final Dictionary players = new Dictionary();
    private final Dictionary events = new Dictionary();
    private final Dictionary fens = new Dictionary();
    private final ExternalSorter positions;
    private final ExternalSorter materials;
    private long moveOffset;
    private int games;
    private boolean gamesClosed;

    public PackedFields(File dir) throws IOException {
        this.dir = dir;
        archive = new PgnArchive.PgnArchiveWriter(dir);
        moves = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(new File(dir, DatabaseFiles.MOVES_FILE)), 64 * 1024));
        movesIndex = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(new File(dir, DatabaseFiles.MOVES_INDEX_FILE))));
        positions = new ExternalSorter(dir, "positions", SORT_CAPACITY);
        materials = new ExternalSorter(dir, "material", SORT_CAPACITY);
    }

    /** Aggiunge una partita; quelle con un giocatore sotto il punteggio minimo sono scartate, quelle con una FEN
     * non valida restano senza mosse, così che le partite mantengano l'ordine dei file.
     *
     * @param game Partita letta
     * @param minElo Punteggio minimo di entrambi i giocatori, oppure {@code null} */
    public void add(PgnGameReader.Game game, Integer minElo) throws IOException {
        int whiteElo = GameHeaders.parseElo(game.getTag("WhiteElo"));
        int blackElo = GameHeaders.parseElo(game.getTag("BlackElo"));
        if (minElo != null && Math.min(whiteElo, blackElo) < minElo) {
            return;
        }
        String fen = game.getTag("FEN");
        CompletePosition position = new CompletePosition();
        List<String> sans = game.getMoves();
        try {
            position = fen == null ? position : new CompletePosition(fen);
        } catch (IllegalFenException e) {
            fen = null;
            sans = List.of();
        }
        int gameId = games++;
        List<Long> materialByPly = new ArrayList<>();
        materialByPly.add(MaterialSignature.materialKey(position));
        addPosition(position, gameId, 0);
        movesIndex.writeLong(moveOffset);
        int plies = 0;
        for (String san : sans) {
            Move move;
            try {
                move = Resolver.getMoveFromNotation(position, san);
            } catch (IllegalNotationException e) {
                // The main line stops at the first move that cannot be played.
                break;
            }
            moves.writeShort(CompactMove.encode(move));
            moveOffset += 2;
            Resolver.executeMove(position, move);
            plies++;
            addPosition(position, gameId, plies);
            materialByPly.add(MaterialSignature.materialKey(position));
        }
        // One material record per run of plies with the same signature.
        for (int start = 0; start < materialByPly.size(); ) {
            int end = start;
            while (end + 1 < materialByPly.size() && materialByPly.get(end + 1).equals(materialByPly.get(start))) {
                end++;
            }
            materials.add(materialByPly.get(start), gameId,
                    pack(start, end - start + 1, start, end == materialByPly.size() - 1));
            start = end + 1;
        }
        headers.add(players.idOf(safe(game.getTag("White"))), players.idOf(safe(game.getTag("Black"))),
                whiteElo, blackElo, GameHeaders.parseDate(game.getTag("Date")),
                GameHeaders.parseResult(game.getTag("Result")), GameHeaders.parseEco(game.getTag("ECO")), plies,
                game.getTag("Event") == null ? -1 : events.idOf(game.getTag("Event")),
                fen == null ? -1 : fens.idOf(fen));
        archive.addGame(game.getPgn());
    }

    private void addPosition(CompletePosition position, int gameId, int ply) throws IOException {
        if (ply <= DatabaseFiles.MATERIAL_SEARCH_THRESHOLD) {
            positions.add(ZobristHash.hash(position), gameId, 0);
        }
    }

    /** Chiude i file delle partite.
     *
     * @return L'esito, con stato 0 se nessuna partita è stata scritta */
    public Summary finish() throws IOException {
        closeGames();
        return summary(games == 0 ? 0 : 1);
    }

    /** Scrive intestazioni, dizionari, indici e proprietà del database.
     *
     * @param name Nome del database
     * @param created Data di creazione
     * @param updated Data dell'aggiornamento
     * @return L'esito della creazione */
    public Summary finish(String name, String created, String updated) throws IOException {
        closeGames();
        File headersFile = new File(dir, DatabaseFiles.HEADERS_FILE);
        try (var out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(headersFile)))) {
            headers.write(out);
        }
        players.write(new File(dir, DatabaseFiles.PLAYERS_FILE));
        events.write(new File(dir, DatabaseFiles.EVENTS_FILE));
        fens.write(new File(dir, DatabaseFiles.FENS_FILE));
        writeIndex(positions, DatabaseFiles.POSITION_KEYS_FILE, DatabaseFiles.POSITION_POSTINGS_FILE, false);
        writeIndex(materials, DatabaseFiles.MATERIAL_KEYS_FILE, DatabaseFiles.MATERIAL_POSTINGS_FILE, true);
        Properties properties = new Properties();
        properties.setProperty(DatabaseFiles.KEY_FORMAT, String.valueOf(DatabaseFiles.FORMAT_VERSION));
        properties.setProperty(DatabaseFiles.KEY_NAME, name);
        properties.setProperty(DatabaseFiles.KEY_GAMES, String.valueOf(games));
        properties.setProperty(DatabaseFiles.KEY_CREATED, created);
        properties.setProperty(DatabaseFiles.KEY_UPDATED, updated);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(
                new File(dir, DatabaseFiles.DATABASE_PROPERTIES_FILE)), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        }
        return summary(1);
    }

    private void writeIndex(ExternalSorter sorter, String keysName, String postingsName, boolean words)
            throws IOException {
        try (var keys = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, keysName))));
             var postings = new DataOutputStream(new BufferedOutputStream(
                     new FileOutputStream(new File(dir, postingsName)), 64 * 1024))) {
            // current key, its first entry, its entry count, the last game id written and the entry total
            long[] state = {0, 0, 0, -1, 0};
            sorter.sortInto((key, gameId, value) -> {
                if (state[2] > 0 && key != state[0]) {
                    writeKey(keys, state);
                    state[3] = -1;
                }
                // A position seen twice in one game is listed once.
                if (!words && gameId == state[3]) {
                    return;
                }
                if (state[2] == 0) {
                    state[0] = key;
                    state[1] = state[4];
                }
                postings.writeInt(gameId);
                if (words) {
                    postings.writeLong(value);
                }
                state[2]++;
                state[3] = gameId;
                state[4]++;
            });
            if (state[2] > 0) {
                writeKey(keys, state);
            }
        } finally {
            sorter.close();
        }
    }

    private static void writeKey(DataOutputStream keys, long[] state) throws IOException {
        keys.writeLong(state[0]);
        keys.writeLong(state[1]);
        keys.writeInt((int) state[2]);
        state[2] = 0;
    }

    private void closeGames() throws IOException {
        if (gamesClosed) {
            return;
        }
        gamesClosed = true;
        try {
            archive.close();
        } finally {
            try {
                moves.close();
            } finally {
                movesIndex.writeLong(moveOffset);
                movesIndex.close();
            }
        }
    }

    private Summary summary(int status) {
        long blocks = (games + PgnArchive.PgnArchiveWriter.BLOCK_SIZE - 1) / PgnArchive.PgnArchiveWriter.BLOCK_SIZE;
        return new Summary(status, games, blocks, new File(dir, DatabaseFiles.PGN_FILE).length());
    }

    @Override
    public void close() throws IOException {
        try {
            closeGames();
        } finally {
            positions.close();
            materials.close();
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    static long pack(int startPly, int plyCount, int minPly, boolean flagged) {
        return (startPly & 0xFFFFL) | (plyCount & 0xFFFFL) << 16 | (minPly & 0xFFFFL) << 32 | (flagged ? FLAG : 0);
    }

    /** Prima semimossa del tratto con quel materiale. */
    public static int getStartPly(long word) {
        return (int) (word & 0xFFFF);
    }

    /** Semimosse del tratto con quel materiale. */
    public static int getPlyCount(long word) {
        return (int) (word >>> 16 & 0xFFFF);
    }

    /** Prima semimossa da cui la ricerca conta il tratto. */
    public static int getMinPly(long word) {
        return (int) (word >>> 32 & 0xFFFF);
    }

    /** Vero se il tratto arriva alla fine della partita. */
    public static boolean isFlagged(long word) {
        return (word & FLAG) != 0;
    }

    /** Dizionario di testi: l'identificativo è il numero di riga. */
    private static final class Dictionary {

        private final Map<String, Integer> ids = new HashMap<>();
        private final List<String> values = new ArrayList<>();

        int idOf(String value) {
            // Line breaks would shift the lines of the dictionary file.
            String line = value.replace('\n', ' ').replace('\r', ' ');
            return ids.computeIfAbsent(line, key -> {
                values.add(key);
                return values.size() - 1;
            });
        }

        void write(File file) throws IOException {
            try (Writer writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)),
                    StandardCharsets.UTF_8)) {
                for (String value : values) {
                    writer.write(value);
                    writer.write('\n');
                }
            }
        }
    }

    /** Esito della creazione: stato (0 nessuna partita), partite, blocchi PGN e byte di pgn.bin. */
    public static final class Summary {

        private final int status;
        private final long games;
        private final long blocks;
        private final long bytes;

        public Summary(int status, long games, long blocks, long bytes) {
            this.status = status;
            this.games = games;
            this.blocks = blocks;
            this.bytes = bytes;
        }

        public int getStatus() {
            return status;
        }

        public long getGames() {
            return games;
        }

        public long getBlocks() {
            return blocks;
        }

        public long getBytes() {
            return bytes;
        }
    }
}
