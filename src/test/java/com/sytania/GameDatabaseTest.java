/*
 * Builds one database from a four-game PGN in the class's static temp folder before any test, and
 * the read-back and search tests share that file and its NameNormalizer. Game numbers in the
 * assertions are positions in the PGN, starting at 0. The rename tests instead call
 * databases(folder), which sets a new data folder, replaces the EventDispatcher's context with one
 * holding a DatabaseManager and creates two databases there from the same PGN.
 * damagedArchiveIsRefused needs none of this state and only probes malformed files.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A database built by DatabaseCreator in a child JVM from a PGN file, read back and searched. */
class GameDatabaseTest {

    /**
     * Each game covers a case: the first has a comment running over a line break with bracketed
     * text that must not be taken for a tag, plus a variation; the second lacks date and ratings;
     * the third reaches the first game's position after four plies by another move order; the
     * fourth starts from a set-up position and spells its white player's name in first-last order.
     */
    private static final String PGN = """
            [Event "Test Open"]
            [Date "2020.01.02"]
            [White "Carlsen, Magnus"]
            [Black "Anand, Viswanathan"]
            [Result "1-0"]
            [WhiteElo "2850"]
            [BlackElo "2780"]
            [ECO "C68"]

            1. e4 e5 2. Nf3 {a comment
            [not a tag]} Nc6 3. Bb5 a6 (3... Nf6 4. O-O) 4. Bxc6 dxc6 1-0

            [Event "Test Open"]
            [White "Anand, Viswanathan"]
            [Black "Carlsen, Magnus"]
            [Result "1/2-1/2"]

            1. d4 d5 2. c4 e6 1/2-1/2

            [Event "Club"]
            [White "Kasparov, Garry"]
            [Black "Karpov, Anatoly"]
            [Result "0-1"]

            1. Nf3 Nc6 2. e4 e5 3. Bc4 0-1

            [White "Magnus Carlsen"]
            [Black "Nobody"]
            [Result "*"]
            [FEN "4k3/8/8/8/8/8/4P3/4K3 w - - 0 1"]
            [SetUp "1"]

            1. e4 Kd7 2. Kf2 *
            """;

    @TempDir
    static Path temp;

    private static File database;
    private static NameNormalizer norm;

    @BeforeAll
    static void create() throws Exception {
        File pgn = temp.resolve("games.pgn").toFile();
        Files.writeString(pgn.toPath(), PGN, StandardCharsets.UTF_8);
        // Only the parent folder is created here; the database path itself is left to the creator.
        database = temp.resolve("databases/test").toFile();
        database.getParentFile().mkdirs();
        List<Long> games = new ArrayList<>();
        // The listener records each games count reported, and the assertion below expects a single
        // report of all four games.
        var summary = DatabaseCreator.create(database, "Test", null, null, List.of(pgn), null,
                new DatabaseCreator.CreationListener() {
                    public void onPercent(int percent) { }
                    public void onGames(long gamesDone) { games.add(gamesDone); }
                    public void onIndexed() { }
                }, () -> false);
        assertEquals(4, summary.getGames());
        assertEquals(List.of(4L), games);
        // Opened once and shared by every test that reads or searches the database.
        norm = NameNormalizer.open(database);
    }

    @Test
    void createdDatabaseReadsBack() throws Exception {
        DatabaseInfo info = DatabaseInfo.read(database);
        assertEquals("Test", info.getName());
        assertEquals(4, info.getGameCount());
        assertEquals(DatabaseInfo.Kind.VALID, info.getFormat());
        // Once creation has finished, no test.creating entry may remain beside the database.
        assertFalse(new File(database.getParentFile(), "test.creating").exists());

        GameHeaders headers = norm.getHeaders();
        assertEquals(4, norm.gameCount());
        // Headers hold ids for names, which norm turns back into text.
        assertEquals("Carlsen, Magnus", norm.nameFor(headers.getWhite(0)));
        assertEquals(2780, headers.getBlackElo(0));
        // The date 2020.01.02 is packed as the number 20200102.
        assertEquals(20200102, headers.getDate(0));
        assertEquals(GameHeaders.RESULT_DRAW, headers.getResult(1));
        // C68 is stored as 268, the letter C giving the hundreds digit 2.
        assertEquals(268, headers.getEco(0));
        assertEquals("Club", norm.eventName(headers.getEvent(2)));
        // Eight plies, 1.e4 to 4...dxc6; the variation 3...Nf6 4.O-O is not counted.
        assertEquals(8, headers.getMoves(0));
        // The stored PGN text keeps the comment exactly, bracketed text included.
        assertTrue(norm.readPgn(0).contains("[not a tag]}"));
        assertTrue(norm.readPgn(3).startsWith("[White \"Magnus Carlsen\"]"));

        // The main line as stored, without the variation.
        CompletePosition position = norm.loadPosition(0);
        // Moves are stored as compact codes that decode only against the position they are played
        // from, so each one is executed before the next is decoded.
        List<String> moves = new ArrayList<>();
        try (var session = norm.openMoveSession()) {
            for (short code : session.readMoves(0)) {
                Move move = CompactMove.decode(position, code);
                moves.add(Chess.getSquareString(move.getFromSquare()) + Chess.getSquareString(move.getToSquare()));
                Resolver.executeMove(position, move);
            }
            // The set-up game holds three plies: e4, Kd7 and Kf2.
            assertEquals(3, session.readMoves(3).length);
        }
        assertEquals(List.of("e2e4", "e7e5", "g1f3", "b8c6", "f1b5", "a7a6", "b5c6", "d7c6"), moves);
        assertEquals("4k3/8/8/8/8/8/4P3/4K3 w - - 0 1", norm.loadPosition(3).getFen());
    }

    /**
     * Runs a search with a check that always answers false and a progress callback that does
     * nothing, returning the found ids sorted so the assertions do not depend on result order.
     */
    private static int[] search(SearchCriteria criteria) throws Exception {
        GameList list = GameSearch.search(norm, criteria, () -> false, percent -> { });
        int[] ids = new int[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.getGameId(i);
        }
        Arrays.sort(ids);
        return ids;
    }

    /**
     * Every other criterion is passed as null, 0 or -1, with AVERAGE Elo scope and partial name
     * matching, so only material, position, player and colour narrow a search.
     */
    private static SearchCriteria criteria(SearchCriteria.MaterialFilter material, CompletePosition position,
                                           String player, SearchCriteria.Color color) {
        return new SearchCriteria(material, position, player, SearchCriteria.NameMode.PARTIAL, null, null, null,
                color, null, null, SearchCriteria.EloScope.AVERAGE, 0, 0, null, -1, -1, null, null);
    }

    @Test
    void searchFindsGamesByPlayerPositionAndMaterial() throws Exception {
        // Both spellings of the name are the same player.
        assertArrayEquals(new int[] {0, 1, 3}, search(criteria(null, null, "magnus carlsen", SearchCriteria.Color.ANY)));
        // The lower-case query above matches both spellings of the name in the PGN, so matching
        // ignores case and name order; as white only games 0 and 3 qualify, since in game 1 that
        // player has black.
        assertArrayEquals(new int[] {0, 3}, search(criteria(null, null, "Carlsen", SearchCriteria.Color.WHITE)));

        // After 1.e4 e5 2.Nf3 Nc6, reached by two move orders.
        CompletePosition position = new CompletePosition();
        // Games 0 and 2 both reach this position, by 1.e4 e5 2.Nf3 Nc6 and by 1.Nf3 Nc6 2.e4 e5;
        // games 1 and 3 never do.
        for (String san : new String[] {"e4", "e5", "Nf3", "Nc6"}) {
            Resolver.executeMove(position, Resolver.getMoveFromNotation(position, san));
        }
        assertArrayEquals(new int[] {0, 2}, search(criteria(null, position, null, SearchCriteria.Color.ANY)));

        // A lone white pawn against a bare king, from the set-up position; with colours swapped as well it
        // stays the only game.
        SearchCriteria.Range[] white = new SearchCriteria.Range[SearchCriteria.MaterialFilter.TYPE_COUNT];
        SearchCriteria.Range[] black = new SearchCriteria.Range[white.length];
        SearchCriteria.Range[] difference = new SearchCriteria.Range[white.length];
        // Both sides start with every count fixed at zero and the difference left open; the two
        // white slots set next are raised to exactly one.
        Arrays.fill(white, new SearchCriteria.Range(0, 0));
        Arrays.fill(black, new SearchCriteria.Range(0, 0));
        Arrays.fill(difference, SearchCriteria.Range.ANY);
        white[4] = new SearchCriteria.Range(1, 1);
        white[SearchCriteria.MaterialFilter.TYPE_COUNT - 1] = new SearchCriteria.Range(1, 1);
        var material = new SearchCriteria.MaterialFilter(white, black, difference,
                SearchCriteria.ColorRelation.ANY, true, 4);
        GameList found = GameSearch.search(norm, criteria(material, null, null, SearchCriteria.Color.ANY),
                () -> false, percent -> { });
        assertEquals(1, found.size());
        assertEquals(3, found.getGameId(0));
        // Game 3 matches at ply 0, its set-up position.
        assertEquals(0, found.getPly(0));
    }

    @Test
    void renameRefusesANameInUse() throws Exception {
        // A fresh data folder holds First and Second, built from the same PGN.
        List<GameDatabase> databases = databases("data");
        assertEquals(List.of("First", "Second"), databases.stream().map(GameDatabase::getName).toList());
        // The minimum Elo kept only the first game.
        assertEquals(1, databases.get(0).getInfo().getGameCount());
        assertTrue(databases.get(0).isDefault());
        // " first " differs from "First" only by spaces and case, yet the rename is refused with
        // NAME_IN_USE.
        DatabaseException e = assertThrows(DatabaseException.class, () ->
                EventDispatcher.getInstance().dispatch(new RenameDatabaseTask(databases.get(1), " first ")));
        assertEquals(DatabaseException.Kind.NAME_IN_USE, e.getKind());
        EventDispatcher.getInstance().dispatch(new RenameDatabaseTask(databases.get(1), "Third"));
        // The new name is written to the database's info on disk, as a fresh read shows.
        assertEquals("Third", DatabaseInfo.read(databases.get(1).getInfo().getDirectory()).getName());
    }

    @Test
    void renamedDefaultDatabaseStaysTheDefault() throws Exception {
        // Second is made the default in its own data folder before being renamed.
        EventDispatcher.getInstance().dispatch(new SetDefaultDatabaseTask(databases("renamed").get(1)));
        // The list is queried again after each task instead of reusing the earlier GameDatabase
        // objects.
        List<GameDatabase> databases = EventDispatcher.getInstance().query(new DatabaseListProvider());
        EventDispatcher.getInstance().dispatch(new RenameDatabaseTask(databases.get(1), "Zweite"));
        databases = EventDispatcher.getInstance().query(new DatabaseListProvider());
        assertEquals(List.of("First", "Zweite"), databases.stream().map(GameDatabase::getName).toList());
        // The default flag stays with the renamed database.
        assertEquals(List.of(false, true), databases.stream().map(GameDatabase::isDefault).toList());
    }

    /** The databases First and Second (the games of 2700 Elo or more) in a new data folder under temp. */
    private static List<GameDatabase> databases(String folder) throws Exception {
        // Each call uses its own data folder and settings file, so tests calling it do not see
        // each other's databases.
        File data = temp.resolve(folder).toFile();
        File settings = temp.resolve(folder + ".properties").toFile();
        Files.writeString(settings.toPath(), "DATA_FOLDER=" + data.getAbsolutePath().replace('\\', '/'));
        BeanContext context = new BeanContext() { };
        context.register(new PropertiesConfig(new String[0], new File[] {settings}));
        context.register(new DataStateStore());
        context.register(new DatabaseManager());
        // The dispatcher's context is replaced by one holding only the settings, the state store
        // and the database manager, and started before DatabaseManager.getDatabasesDir is used
        // below.
        EventDispatcher.getInstance().setContext(context);
        EventDispatcher.getInstance().startContext();
        for (String name : new String[] {"First", "Second"}) {
            // Both databases come from the games.pgn written in create(), with 2700 as minimum
            // Elo, each in a folder named by its lower-cased name.
            DatabaseCreator.create(new File(DatabaseManager.getDatabasesDir(), name.toLowerCase()), name, null, null,
                    List.of(temp.resolve("games.pgn").toFile()), 2700, new DatabaseCreator.CreationListener() {
                        public void onPercent(int percent) { }
                        public void onGames(long gamesDone) { }
                        public void onIndexed() { }
                    }, () -> false);
        }
        return EventDispatcher.getInstance().query(new DatabaseListProvider());
    }

    @Test
    void damagedArchiveIsRefused() throws Exception {
        File zip = temp.resolve("broken.zip").toFile();
        // The file is only seven bytes long, and probing it must fail with the DAMAGED kind rather
        // than any other.
        Files.write(zip.toPath(), new byte[] {'P', 'K', 3, 4, 1, 2, 3});
        PgnException e = assertThrows(PgnException.class, () -> PgnSource.probe(zip));
        assertEquals(PgnException.ErrorKind.DAMAGED, e.getKind());
        File gz = temp.resolve("truncated.pgn.gz").toFile();
        // Likewise a ten-byte file named as a compressed PGN must be reported as DAMAGED.
        Files.write(gz.toPath(), new byte[] {0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 0xff});
        assertEquals(PgnException.ErrorKind.DAMAGED, assertThrows(PgnException.class, () -> PgnSource.probe(gz)).getKind());
    }
}
