/*
 * Checks how the user's own games are handled. importGames reads a five-game PGN through
 * PgnImporter, saves the user's dated games and refreshes the index, whose records reach the
 * LibraryState registered in start. The tests then compare those records, export and delete them
 * through GameDataStore, and compute statistics over them with StatisticsState. They also exercise
 * the recent-file list through dispatcher tasks. Index work finishes after the calls return, so
 * index polls the state, and awaitIndex waits for the index file after every test.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The user's own games: PGN import, the index LibraryController keeps, export, delete, statistics. */
class OwnGamesTest {

    /**
     * The user plays in four games: won as White, drawn as Black, lost as White in the reviewed
     * game, and one with an unknown date and no result. The remaining game is between two other
     * players.
     */
    private static final String PGN = """
            [Event "Circolo"]
            [Date "2024.03.01"]
            [Round "1"]
            [White "Rossi, Mario"]
            [Black "Bianchi, Luca"]
            [Result "1-0"]

            1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0

            [Event "Circolo"]
            [Date "2024.03.02"]
            [Round "2"]
            [White "Verdi, Anna"]
            [Black "Rossi, Mario"]
            [Result "1/2-1/2"]

            1. d4 d5 1/2-1/2

            [Event "Circolo"]
            [Date "2024.03.03"]
            [Round "3"]
            [White "Rossi, Mario"]
            [Black "Neri, Paolo"]
            [Result "0-1"]
            [Review "2024.03.04 10:00:00"]
            [ReviewVersion "1.0"]

            {[%gph 0]} 1. e4 {[%wpb 50.00] [%wpa 55.00]} e5 {[%wpb 45.00] [%wpa 15.00]}
            2. Nf3 {[%wpb 85.00] [%wpa 84.00]} Nc6 {[%wpb 16.00] [%wpa 16.00]}
            3. Bc4 $4 {[%wpb 84.00] [%wpa 20.00]} Nf6 {[%wpb 80.00] [%wpa 80.00]} 0-1

            [Event "Circolo"]
            [Date "2024.03.03"]
            [White "Verdi, Anna"]
            [Black "Neri, Paolo"]
            [Result "1-0"]

            1. c4 1-0

            [Event "Circolo"]
            [Date "????.??.??"]
            [White "Rossi, Mario"]
            [Black "Neri, Paolo"]
            [Result "*"]

            1. e4 *
            """;

    @TempDir
    Path dir;

    /**
     * Registered as a bean, so the index results land in this object, which index polls.
     */
    private final LibraryState state = new LibraryState();

    @BeforeEach
    void start() throws Exception {
        File settings = dir.resolve("sytania.properties").toFile();
        // PGN_PLAYER_NAME puts the words in a different order from the PGN tags, yet the import
        // below still proposes the matching name.
        Files.writeString(settings.toPath(), "DATA_FOLDER=" + dir.resolve("data").toString().replace('\\', '/')
                + "\nPGN_PLAYER_NAME=Mario Rossi\n");
        BeanContext context = new BeanContext() {
        };
        context.register(new PropertiesConfig(AppLanguage.getPrimary().getMessageResourcePaths(), new File[] {settings}));
        context.register(new ExternalSettings(dir.resolve("state.properties").toFile()));
        context.register(state);
        context.register(new LibraryController());
        context.register(new RecentPgnFiles());
        EventDispatcher.getInstance().setContext(context);
        EventDispatcher.getInstance().startContext();
    }

    /** Waits for the index that the start of LibraryController builds in the data folder. */
    @AfterEach
    void awaitIndex() throws InterruptedException {
        // Polls at most 200 times, 25 ms apart, which is about 5 seconds. No assertion follows, so
        // a missing index does not fail the test.
        File index = new File(GameIndexer.getIndexDirectory(), "games.txt");
        for (int i = 0; i < 200 && !index.isFile(); i++) {
            Thread.sleep(25);
        }
    }

    /** Refreshes the index and waits for the games it hands to the library state. */
    private List<GameRecord2> index(Predicate<List<GameRecord2>> ready) throws InterruptedException {
        // Dispatches the refresh, then polls the state with the same 5-second limit. The list is
        // returned even if ready never held, which leaves the check to the caller's assertions.
        EventDispatcher.getInstance().dispatch(new RefreshIndexTask());
        for (int i = 0; i < 200 && !ready.test(state.getGames()); i++) {
            Thread.sleep(25);
        }
        return state.getGames();
    }

    private List<GameRecord2> importGames() throws Exception {
        File pgn = dir.resolve("club.pgn").toFile();
        Files.writeString(pgn.toPath(), PGN, StandardCharsets.UTF_8);
        // The game count includes the games the user didn't play.
        PgnImporter.MoveRequest request = PgnImporter.readRequest(pgn, ShellTest.PROGRESS);
        assertEquals(5, request.getGameCount());
        // The user's name comes first in the file and is the one proposed.
        int index = PgnImporter.countNewGames(request, "Mario Rossi");
        assertEquals("Rossi, Mario", request.getNames().get(index).getName());
        PgnImporter.MoveResult result = PgnImporter.readGame(request, "Rossi, Mario", ShellTest.PROGRESS);
        // Four games involve the user and one of them has no date, so writeResult saves the other
        // three.
        assertEquals(4, result.getMineCount());
        assertEquals(1, result.getNoDateCount());
        assertEquals(3, PgnImporter.writeResult(result, ShellTest.PROGRESS).getGames().size());

        // Importing again finds the same games already saved.
        assertEquals(3, PgnImporter.readGame(request, "Rossi, Mario", ShellTest.PROGRESS).getSameCount());
        // Waits until the index reports the three saved games.
        return index(games -> games.size() == 3);
    }

    @Test
    void importedGamesAreIndexedWithTheUsersColourAndResult() throws Exception {
        Path empty = Files.writeString(dir.resolve("empty.pgn"), "\n");
        // A file holding only a newline yields no player names.
        assertTrue(PgnImporter.readRequest(empty.toFile(), ShellTest.PROGRESS).getNames().isEmpty());

        List<GameRecord2> games = importGames();
        // Records come newest first. Each file goes into an OTB year/month folder, with a name
        // built from its Date and Round tags.
        assertEquals(List.of("OTB/2024/03/game-20240303-3.pgn", "OTB/2024/03/game-20240302-2.pgn",
                "OTB/2024/03/game-20240301-1.pgn"), games.stream().map(GameRecord2::name).toList());
        // Colour 0 is White and 1 is Black, so the user had White, Black and White in these three
        // games.
        assertEquals(List.of(0, 1, 0), games.stream().map(GameRecord2::getColor).toList());
        assertEquals(List.of("OWN_GAMES_RESULT_LOST", "OWN_GAMES_RESULT_DRAWN", "OWN_GAMES_RESULT_WON"),
                games.stream().map(FilterOptions::resultKey).toList());
        // The user had White in the reviewed game, so the opponent is its Black player.
        assertEquals("Neri, Paolo", GameQueries.getOpponent(games.get(0)));

        // The reviewed game: the user's accuracy, his blunder and the winning position he lost at move 3.
        GameRecord2 reviewed = games.get(0);
        assertEquals(66, reviewed.getAccuracy());
        assertEquals(new GameStatistics(66, -1, -1, 0, 1, 84, 3), reviewed.getStatistics());
        assertEquals(GameStatistics.Group.ADVANTAGE_LOST, reviewed.getStatistics().getGroup());
        // The drawn game has no review, so its accuracy is -1.
        assertEquals(-1, games.get(1).getAccuracy());

        // A restart loads the stored index instead of reading the files again.
        assertEquals(games, GameIndexer.load(GameIndexer.getIndexDirectory()).getGames());
    }

    @Test
    void exportThenDeleteLeavesTheIndexConsistent() throws Exception {
        List<GameRecord2> games = importGames();
        File export = dir.resolve("export.pgn").toFile();
        GameDataStore.ExportResult[] exported = new GameDataStore.ExportResult[1];
        // The bar of the export's progress dialog is full once the three games are written.
        assertEquals(1.0, ShellTest.progressShownAfter(listener -> exported[0] = GameDataStore.exportPgn(games, export, listener)));
        // The export's result and a fresh read of the exported file agree on three games.
        assertEquals(new GameDataStore.ExportResult(3, 0), exported[0]);
        assertEquals(3, PgnImporter.readRequest(export, ShellTest.PROGRESS).getGameCount());

        // Deletes the drawn game, the middle record.
        GameDataStore.DeleteResult deleted = GameDataStore.deleteGames(List.of(games.get(1)), ShellTest.PROGRESS);
        assertEquals(1, deleted.deleted());
        assertFalse(games.get(1).fileIn(PgnGames.getGamesDirectory()).exists());
        // The file is gone, and the refreshed index keeps the other two games in their previous
        // order.
        List<GameRecord2> left = index(list -> list.size() == 2);
        assertEquals(List.of(games.get(0), games.get(2)), left);
    }

    @Test
    void statisticsCountTheFilteredGamesFromTheUsersSide() throws Exception {
        StatisticsState statistics = new StatisticsState();
        statistics.setGames(importGames());
        StatisticsData.SectionData summary = StatisticsData.sectionsFor(statistics.getStatistics(),
                StatisticsState.StatisticsTab.RESULTS).getFirst();
        // The first section of the RESULTS tab shows one result of each kind as 33, 33 and 34, so
        // the parts add up to 100.
        assertEquals(new StatisticsData.PercentData(new StatisticsData.BarData(33, 33, 34)), summary.blocks().get(1));
        assertEquals("50%", ((StatisticsData.TilesData) summary.blocks().get(0)).tiles().get(1).value());

        // White only: one won, one lost; the lost one is the advantage the user gave away.
        statistics.setColor(GameQueries.SourceFilter.WHITE);
        // The White games are the won game and the reviewed lost game.
        assertEquals(2, statistics.getFilteredGames().size());
        StatisticsData.GamesTableData lost = (StatisticsData.GamesTableData) StatisticsData.sectionsFor(
                statistics.getStatistics(), StatisticsState.StatisticsTab.MANAGEMENT).get(1).blocks().getFirst();
        // The filtered list stays newest first, so its first entry is the reviewed game. The table
        // in the second MANAGEMENT section lists only that game, with 84% as its maximum, the same
        // 84 found in its statistics.
        assertEquals(List.of(statistics.getFilteredGames().getFirst()), lost.games());
        assertEquals(List.of("84%"), lost.maximumValues());
        // One of the two White games carries a review, and the coverage is one half.
        assertEquals(0.5, StatisticsData.coverageOf(statistics.getStatistics()).progress());

        // The games are from 2024: none in the last 30 days.
        statistics.setPeriod(GameQueries.PeriodFilter.DAYS_30);
        assertTrue(statistics.getFilteredGames().isEmpty());
        // Round-trips the selection through its settings string, and the period filter must
        // survive the trip.
        statistics.restoreSettings(statistics.toSettingsString());
        assertEquals(GameQueries.PeriodFilter.DAYS_30, statistics.getSelection().getPeriodFilter());
    }

    @Test
    void recentPgnFilesListTheLatestFirstWithoutDuplicates() throws Exception {
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        File first = dir.resolve("a.pgn").toFile();
        File second = dir.resolve("b.pgn").toFile();
        // Adding the first file again moves it back to the front instead of adding a second entry.
        for (File file : List.of(first, second, first)) {
            dispatcher.dispatch(new AddRecentFileTask(file));
        }
        assertEquals(List.of(first, second), dispatcher.query(new ListRecentFilesTask()));
        // Removing one file keeps the order of the others, and clearing empties the list.
        dispatcher.dispatch(new RemoveRecentFileTask(second));
        assertEquals(List.of(first), dispatcher.query(new ListRecentFilesTask()));
        dispatcher.dispatch(new ClearRecentFilesTask());
        assertTrue(dispatcher.query(new ListRecentFilesTask()).isEmpty());
    }
}
