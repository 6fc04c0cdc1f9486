/*
 * Runs the game review and the missed-tactics search through the EventDispatcher over a small bean
 * context rooted in a temporary install folder. The first test opens a two-game PGN file, reviews
 * both games inside the program's progress dialog, and reads the rewritten file back to check the
 * review tags, comment and blunder NAG. The second parses a game in memory whose PlayerColor names
 * Black, seeds the tactics pool, saves the position and fetches the missed tactics, then checks
 * the puzzle written to the missed file and its presence in the catalog.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Edit › Review with the internal engine (stockfish): the review tags and NAGs, and the tactics the player missed. */
class ReviewTest {

    /**
     * A new install folder per test; DATA_FOLDER in the settings file points inside it, so tactics
     * and review files stay per test.
     */
    @TempDir
    Path install;

    /**
     * The dispatcher is a singleton, so each setup replaces its context and each teardown closes
     * it.
     */
    private final EventDispatcher dispatcher = EventDispatcher.getInstance();

    /**
     * Held as fields so the tests can read the shown game and the loaded puzzles after the tasks
     * ran.
     */
    private final ScoresheetGameState gameState = new ScoresheetGameState();

    private final PuzzleCatalog catalog = new PuzzleCatalog();

    @BeforeEach
    void startContext() throws Exception {
        System.setProperty("install.path", install.toString());
        // Files.writeString returns the written path, which is turned into the File the
        // configuration reads.
        File settings = Files.writeString(install.resolve("sytania.properties"),
                "DATA_FOLDER=" + install.resolve("data").toString().replace('\\', '/') + "\n").toFile();
        BeanContext context = new BeanContext() {
        };
        for (Object bean : new Object[] {
                new PropertiesConfig(new String[] { "/messages.properties", "/messages_it.properties" }, new File[] { settings }),
                new ExternalSettings(install.resolve("state.properties").toFile()), new EngineRegistry(),
                new InternalEngineAnalysis(), new ScoresheetReviewer(), new EngineStatus(), new ChessAnalysisController(),
                new ThreatEvaluator(), gameState, new PositionBuilder(), new AppSettings(),
                new OpeningTree2(), new OpeningTreeState(), catalog, new PuzzleSelector(), new PuzzleHistory() }) {
            context.register(bean);
        }
        dispatcher.setContext(context);
        dispatcher.startContext();
    }

    @AfterEach
    void closeContext() {
        dispatcher.closeContext();
        System.clearProperty("install.path");
    }

    @Test
    void theTickedGamesOfAFileAreReviewedAndWrittenWithTheirTags() throws Exception {
        File pgn = Files.writeString(install.resolve("two.pgn"), """
                [White "Anna"]
                [Black "Bruno"]
                [Result "0-1"]

                1. f3 e5 2. g4 Qh4# 0-1

                [White "Carla"]
                [Black "Dario"]
                [Result "*"]

                1. d4 d5 *
                """).toFile();
        // Opens the file so the following save task works on its two games.
        dispatcher.dispatch(new FileOpenTask(new File[] { pgn }));
        // A one-element array lets the lambda pass the task's result out, since a lambda cannot
        // assign a local variable.
        SavedFlags[] reviewed = new SavedFlags[1];
        // The bar of the review's progress dialog is full once both games are reviewed.
        assertEquals(1.0, ShellTest.progressShownAfter(
                listener -> reviewed[0] = dispatcher.dispatch(new SaveFlagsTask(new boolean[] { true, true }, listener))));
        SavedFlags review = reviewed[0];

        assertNull(review.getError());
        assertEquals(2, review.getGameCount());
        // The games are written back into the file they came from, so it is the only saved file.
        assertEquals(List.of(pgn), review.savedFiles());
        // Without PlayerColor nobody's tactics are looked for.
        assertEquals(2, review.getResult().getNoPlayerCount());
        // Reads the file back from disk, so the checks below see what was written rather than
        // in-memory games.
        List<Scoresheet> games = new ArrayList<>();
        PgnGames.forEachGame(pgn, games::add);
        assertTrue(ScoresheetReviewer.hasValidReview(games.get(0)) && ScoresheetReviewer.hasValidReview(games.get(1)));
        // Three main-line steps from the root (1. f3, 1... e5, 2. g4) give the position after 2.
        // g4.
        ScoresheetPosition blunder = games.get(0).getRootPosition().getMainChild().getMainChild().getMainChild();
        assertTrue(blunder.getParentMove().hasNag(4), "2. g4 is a blunder");
        assertTrue(blunder.getTag(ScoresheetReviewer.WHITE_POINTS_BEFORE_TAG) != null && blunder.getComment() != null);
        // After the review the first entry is no longer flagged as needing one.
        assertFalse(dispatcher.query(new GetEntriesTask()).get(0).isToReview());
    }

    @Test
    void aMissedMateInOneBecomesAMissedTactic() throws Exception {
        // Parsed from memory, with PlayerColor naming Black, so Black's missed chances are looked
        // for.
        List<Scoresheet> read = new ArrayList<>();
        PgnGames.forEachGameInStream(new ByteArrayInputStream("""
                [White "Mario"]
                [Black "Luigi"]
                [Date "2024.05.02"]
                [PlayerColor "Black"]
                [Result "*"]

                1. f3 e5 2. g4 Nc6 *
                """.getBytes(StandardCharsets.UTF_8)), "game", read::add);
        // The tactics training already holds a puzzle of the pool.
        Path tactics = Files.createDirectories(AppPaths.resolveDataFile(FolderNames.TACTICS_FOLDER).toPath());
        // One tab-separated line in pool.tsv; catalog.load reads it, so the catalog already holds
        // a puzzle before the missed one joins.
        Files.writeString(tactics.resolve("pool.tsv"), "mate1\t6k1/p4ppp/8/8/8/8/5PPP/3R2K1 b - - 0 1\ta7a6 d1d8\t900\tmateIn1\n");
        catalog.load();
        dispatcher.dispatch(new PositionSaveTask(read.get(0), null));
        // The silent progress listener never cancels, so the search runs to the end.
        TacticsResult result = dispatcher.dispatch(new FetchResultTask(ShellTest.PROGRESS));

        // 2...Nc6 missed 2...Qh4#: a puzzle from the position before 2. g4.
        assertEquals(1, result.getFoundCount());
        assertFalse(result.hasFailure());
        List<MissedEntry> missed = MissedTactics.readMissed(
                new File(AppPaths.resolveDataFile(FolderNames.TACTICS_FOLDER), MissedTactics.MISSED_FILE_NAME));
        assertEquals(1, missed.size());
        Puzzle puzzle = missed.get(0).getPuzzle();
        // Puzzles built from missed tactics get an id starting with M-.
        assertTrue(puzzle.getId().startsWith("M-"));
        // The puzzle starts before 2. g4, so its first move is White's g2g4 and the solution is
        // the mate d8h4.
        assertEquals(List.of("g2g4", "d8h4"), puzzle.getMoves());
        assertEquals(Set.of(Theme.MATE_IN_1), puzzle.getThemeTypes());
        // The game label joins both player names with the date, rewritten as day/month/year.
        assertEquals("Mario - Luigi, 02/05/2024", missed.get(0).getGame());
        // It is one of the puzzles of the running tactics training.
        assertEquals(puzzle.getFen(), catalog.findPuzzle(puzzle.getId()).getFen());
        // The game on show is the review.
        assertTrue(dispatcher.query(() -> ScoresheetReviewer.hasValidReview(gameState.getCursor().getGame())));
    }
}
