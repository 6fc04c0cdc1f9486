/*
 * Plays the tactics training path end to end on a two-puzzle pool. Each test registers a fresh
 * bean context, imports the pool CSV into the tactics folder and loads the archive, then drives
 * play through EventDispatcher commands and queries. startTheme sets up a themed run and hands its
 * games to the dispatcher. opponentMoves asks for the computer's reply and waits for the status to
 * leave WAITING_COMPUTER_MOVE, so each user move made through move follows an opponent move. The
 * EboardService, PuzzleHistory and ScoresheetGameState fields are the same instances registered in
 * the context, so assertions read the state the commands change.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytania.Connector.ConnectorStatus;
import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javafx.scene.control.Button;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tactics puzzles as the training screen plays them: a small pool in the Lichess CSV layout imported
 * into the tactics folder, a theme run set up with GameLoadResult, the moves played through the
 * Connector commands, a wrong move judged by stockfish, the attempts kept by the puzzle store.
 */
class TacticsTest {

    /** A back-rank mate in one and a knight fork, in the layout of the Lichess dump. */
    private static final String POOL = """
            PuzzleId,FEN,Moves,Rating,RatingDeviation,Popularity,NbPlays,Themes,GameUrl,OpeningTags
            mate1,6k1/p4ppp/8/8/8/8/5PPP/3R2K1 b - - 0 1,a7a6 d1d8,900,80,90,100,backRankMate mateIn1 oneMove,,
            fork1,r3k3/7p/8/1N6/8/8/8/6K1 b - - 0 1,h7h6 b5c7 e8d7 c7a8,1200,80,90,100,fork short,,
            """;

    /**
     * A new folder for each test holds the options, the data folder and the tactics files, so
     * attempts written by one test are not read by the next.
     */
    @TempDir
    Path install;

    /**
     * Kept as a field and also registered as a bean, so the test reads the status, current game
     * and exercise session without a lookup.
     */
    private EboardService state;
    private PuzzleHistory history;
    /**
     * Built with the test instance, so each test's context gets a new one; the missed-tactic test
     * reads its PGN file after switching to ANALYZE.
     */
    private final ScoresheetGameState analysis = new ScoresheetGameState();

    @BeforeEach
    void startContext() throws Exception {
        // Set before any bean is built, so AppPaths resolves the options, data and tactics files
        // under the temporary install folder.
        System.setProperty("install.path", install.toString());
        // The options name only the data folder, inside the temporary install; resolveDataFile
        // below builds the pool path from it.
        Files.writeString(install.resolve("sytania.properties"), "DATA_FOLDER=" + install.resolve("data") + "\n");
        BeanContext context = new BeanContext() {
        };
        state = new EboardService();
        history = new PuzzleHistory();
        // Registration follows this array's order; state, history and analysis are the field
        // instances, shared between the beans and the test.
        for (Object bean : new Object[] {
                new PropertiesConfig(new String[] { "/messages.properties", "/messages_it.properties" },
                        new File[] { install.resolve("sytania.properties").toFile() }),
                new ExternalSettings(install.resolve("state.properties").toFile()),
                new EngineRegistry(), new InternalEngineAnalysis(), new SearchTimeEngine(), new EntryLimit(),
                new EngineStatus(), new ChessAnalysisController(), new ThreatEvaluator(), new EngineManager(),
                new OpeningTree2(), new UciEngine(), new Connector(), state, new ClockState(),
                new ExerciseArchive(), new ExerciseLibrary(),
                new PuzzleCatalog(), new PuzzleSelector(), history, new EngineAnalyzer(), new PuzzleStatistics(),
                new DataStateStore(), new OpeningPositionStore(), new PositionBuilder(), new RepertoireTrainer(),
                new BookSelector(), new AnalysisCache(), new RepertoireService(), new TrainingStreakTracker(),
                new StatisticsUpdater(), new SessionState(), new PracticeController(), new RepertoireWriter(),
                new EngineStatus2(), new EboardManager(), new StudyState(), new LibraryState(), analysis, new AppSettings(),
                new OpeningTreeState(), new GameSession(), new ClockState2(), new LichessActions() }) {
            context.register(bean);
        }
        EventDispatcher.getInstance().setContext(context);
        // A bean that fails to start stops the test here, before any command runs against it.
        assertFalse(EventDispatcher.getInstance().startContext().hasErrors());
        File pool = AppPaths.resolveDataFile(FolderNames.TACTICS_FOLDER + "/pool.tsv");
        // The CSV holds two puzzle lines under its header, so the import must report 2; the last
        // argument is a cancel check that never asks to stop.
        assertEquals(2, PuzzleFiles.importReader(new BufferedReader(new StringReader(POOL)), pool, 100000, 100, () -> false));
        // The pool file now exists, but the task still answers false: only loadTacticsArchive
        // makes the pool count as available.
        assertFalse(EventDispatcher.getInstance().query(new PoolAvailabilityTask()));
        TacticsArchive.loadTacticsArchive();
        assertTrue(EventDispatcher.getInstance().query(new PoolAvailabilityTask()));
    }

    @AfterEach
    void closeContext() {
        // ModeManager is one shared instance, so the mode is closed while the context is still
        // set.
        ModeManager.getInstance().closeMode(true);
        EventDispatcher.getInstance().closeContext();
        // Cleared, not restored: any value install.path had before this class is gone afterwards.
        System.clearProperty("install.path");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Every wait in this class goes through here, so they all share the same limit given to
        // ShellTest.await.
        ShellTest.await(condition, 400);
    }

    /** Starts a theme run and waits for the opponent's first move. */
    private ExerciseGame startTheme(Theme theme) throws InterruptedException {
        GameLoadResult setup = new GameLoadResult();
        assertTrue(setup.select(2));
        setup.setTheme(theme);
        setup.load();
        // The load's error message becomes the assertion message, so a failed load shows its
        // reason.
        assertTrue(setup.isLoaded(), setup.getErrorMessage());
        EventDispatcher.getInstance().dispatch(new AddPlayersCommand(setup.getGames()));
        EventDispatcher.getInstance().dispatch(new ShowMoveNumberCommand());
        // The first move of each pool line (a7a6, h7h6) is the opponent's, played before the user
        // may move.
        opponentMoves();
        // The current game's player is the puzzle itself, cast so tests can read its id, colour
        // and progress.
        return (ExerciseGame) state.getCurrentGame().getPlayer();
    }

    private void opponentMoves() throws InterruptedException {
        // Fails if it was the user's turn; this is only called when the engine must answer.
        assertEquals(ConnectorStatus.WAITING_COMPUTER_MOVE, state.getStatus());
        EventDispatcher.getInstance().dispatch(new EngineMoveCommand(0, 0, 0, 0, 0));
        // The reply can arrive after dispatch returns, hence the wait on the status.
        await(() -> state.getStatus() != ConnectorStatus.WAITING_COMPUTER_MOVE);
    }

    private void move(String from, String to) {
        // Squares are named, as in move("b5", "c7") for the knight's fork.
        assertNotNull(EventDispatcher.getInstance().dispatch(new ParseMoveCommand(Chess.getSquare(from), Chess.getSquare(to), -1)));
    }

    @Test
    void puzzleSolvedWithTheRightMovesIsRecordedAndRaisesTheRating() throws Exception {
        ExerciseGame tactic = startTheme(Theme.FORK);
        assertEquals("fork1", tactic.getPuzzle().getId());
        assertEquals(0, tactic.getColor());
        assertTrue(tactic.isRated());
        // fork1's line is h7h6 b5c7 e8d7 c7a8: the user plays b5c7, opponentMoves plays e8d7, and
        // c7a8 ends the line.
        move("b5", "c7");
        opponentMoves();
        move("c7", "a8");

        assertEquals(ConnectorStatus.END, state.getStatus());
        // Solved with no wrong move, so the attempt is recorded as solved and the rating rises
        // above the default.
        assertTrue(tactic.isSolvedWithoutHelp());
        PuzzleHistory.Attempt attempt = history.getAttempts().getLast();
        assertEquals("fork1", attempt.id());
        assertTrue(attempt.solved());
        assertTrue(history.getRating().getRating() > RatingCalculator.DEFAULT_RATING);
        // Read back from the tactics folder, as after a restart.
        history.load();
        // Comparing the id list checks both that the attempt reached the tactics folder and that
        // load leaves one entry, not the in-memory one plus the reread one.
        assertEquals(List.of(attempt.id()), history.getAttempts().stream().map(PuzzleHistory.Attempt::id).toList());
        // The only fork has been tried: the theme is finished.
        assertFalse(EventDispatcher.getInstance().dispatch(new ReserveCounterTask(0)));

        // The Today page's figures.
        EventDispatcher.getInstance().dispatch(new SetPageCommand(SessionState.Page.TODAY));
        // The Today figures are read from SessionState after SetPageCommand has built them.
        StatisticsSnapshot today = EventDispatcher.getInstance().getContext().getBean(SessionState.class).getToday();
        assertEquals(new StatisticsSnapshot.Calendar(1, 1, null, 0, 20, 1, 20), today.calendar());
        // The overall tactics figure must equal the history rating rounded to an int.
        assertEquals(new RatingHistory.Rating((int) Math.round(history.getRating().getRating()), 1), today.tactics().overall());
        assertEquals(StatisticsSnapshot.SideRating.EMPTY, today.tactics().white());
    }

    @Test
    void wrongMoveJudgedByStockfishAsAMistakeRevealsTheSolution() throws Exception {
        ExerciseGame tactic = startTheme(Theme.MATE_IN_1);
        // d1d7 is not the mating move d1d8, so the status becomes WRONG_MOVE and the session holds
        // a judgement still to be given.
        move("d1", "d7");
        assertEquals(ConnectorStatus.WRONG_MOVE, state.getStatus());
        assertTrue(state.getExerciseSession().hasPendingJudgement());

        // What the game screen does on WRONG_MOVE: the engine judges, the verdict goes back.
        EngineAnalyzer analyzer = EventDispatcher.getInstance().getContext().getBean(EngineAnalyzer.class);
        // The engine analyses the position after the wrong move; the MISTAKE verdict goes back
        // through SaveTask, which reveals the solution and turns hinting on.
        assertTrue(analyzer.isAvailable());
        String fen = state.getScoresheet().getPosition().getFen();
        TacticsJudge.Judgement judgement = analyzer.analyze(fen);
        assertEquals(TacticsJudge.Verdict.MISTAKE, judgement.getVerdict());
        EventDispatcher.getInstance().dispatch(new SaveTask(state.getCurrentGame(), fen, judgement));
        assertTrue(tactic.isRevealed() && tactic.isHinting());
        assertTrue(state.getExerciseSession().canDismissWrongMove());
        // The panel's text sends the user to the solution, muted at the end of the line.
        ShellTest.startToolkit();
        // A TacticsView built from the state alone lists the line as .move labels; the last label
        // is the mating move.
        javafx.scene.Node last = ShellTest.fx(() -> List.copyOf(new TacticsView(state, null, null, null, null, null, null, null)
                .lookupAll(".move")).getLast());
        assertTrue(((javafx.scene.control.Label) last).getText().endsWith("d8#"));
        assertTrue(last.getStyleClass().contains("repertoire-build-muted"));

        // The wrong move is taken back; the shown move ends the puzzle, which counts as missed.
        EventDispatcher.getInstance().dispatch(new SetFlagTask2(false));
        // Taking the wrong move back restores the position after a7a6, where expectedMove gives
        // d1d8.
        assertEquals(ConnectorStatus.WAITING_USER_MOVE, state.getStatus());
        assertEquals("d1d8", tactic.expectedMove(new CompletePosition(state.getScoresheet().getPosition().getFen()))
                .getShortNotation());
        move("d1", "d8");
        assertEquals(ConnectorStatus.END, state.getStatus());
        // The FEN shows the rook on d8 after a7a6, with Black to move.
        assertTrue(state.getScoresheet().getPosition().getFen().startsWith("3R2k1/5ppp/p7/8/8/8/5PPP/6K1 b"));
        // Finishing after the reveal still counts as missed: the attempt is not solved, the rating
        // drops below the default and mate1 is queued for retry.
        assertFalse(history.getAttempts().getLast().solved());
        assertTrue(history.getRating().getRating() < RatingCalculator.DEFAULT_RATING);
        assertTrue(EventDispatcher.getInstance().getContext().getBean(PuzzleCatalog.class).isQueuedForRetry("mate1"));
    }

    @Test
    void aMissedTacticPlayedToItsEndOpensItsGameInTheAnalysis() throws Exception {
        // 2...Nc6 missed 2...Qh4# in an own game: the missed tactic keeps the game's file.
        File own = Files.writeString(install.resolve("own.pgn"), "[White \"Mario\"]\n[Black \"Luigi\"]\n[Result \"*\"]\n\n"
                + "1. f3 e5 2. g4 Nc6 *\n").toFile();
        // The missed entry ties a puzzle (g2g4 d8h4 from the position after 1. f3 e5) to the path
        // of own.pgn, the file the game button opens later.
        MissedTactics.writeMissed(new File(AppPaths.resolveDataFile(FolderNames.TACTICS_FOLDER), MissedTactics.MISSED_FILE_NAME),
                List.of(new MissedEntry(new Puzzle("M-1", "rnbqkbnr/pppp1ppp/8/4p3/8/5P2/PPPPP1PP/RNBQKBNR w KQkq - 0 2",
                        List.of("g2g4", "d8h4"), 1500, Set.of("mateIn1")), own.getPath(), "Mario - Luigi, ??/??/????", LocalDate.now())));
        // Reloaded so the archive includes the missed file just written.
        TacticsArchive.loadTacticsArchive();
        AppIcons icons = ShellTest.openWindow();
        TrainingActivity training = new TrainingActivity();
        ModeManager.getInstance().register(training);
        // ANALYZE is registered too, so the panel's button has a mode to switch to.
        ModeManager.getInstance().register(new AnalysisMode());
        ModeManager.getInstance().switchMode("TRAINING", new HashMap<>());
        // g2g4 is the opponent's move, so the wait ends once the user must answer.
        training.redoTactic(List.of("M-1"));
        await(() -> state.getStatus() == ConnectorStatus.WAITING_USER_MOVE);
        // The menus' check of the board asks nothing and leaves the puzzle open.
        assertTrue(assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), FeatureFlags::isBoardUsable));
        assertEquals(ConnectorStatus.WAITING_USER_MOVE, state.getStatus());
        // The move goes through the board view's move validator on the FX thread, as a drag on the
        // board would, not through ParseMoveCommand.
        BoardListener.MoveResolver board = ShellTest.fx(() -> ((BoardView) ChessController.getInstance().listener()).getMoveValidator());
        ShellTest.fx(() -> board.pieceMoved(Chess.getSquare("d8"), Chess.getSquare("h4")));
        await(() -> state.getStatus() == ConnectorStatus.END);

        // The panel's command opens the game in the analysis.
        Thread.sleep(200);
        // The button is found by its localized text; orElseThrow fails the test if the panel has
        // no such button.
        Button game = ShellTest.fx(() -> (Button) icons.getRoot().lookupAll(".button").stream()
                .filter(node -> Messages.get("BUTTON_TACTICS_GAME").equals(((Button) node).getText())).findFirst().orElseThrow());
        assertTrue(game.isVisible());
        ShellTest.fx(() -> {
            game.fire();
            return null;
        });
        assertEquals("ANALYZE", ModeManager.getInstance().getCurrentMode().getName());
        // Firing it switched to ANALYZE, and the analysis state holds the file stored with the
        // missed entry.
        assertEquals(own, analysis.getPgnFile());
    }

    @Test
    void redoOfPuzzlesNoLongerInThePoolFindsNone() throws Exception {
        // The retry queue names a puzzle the pool no longer holds: TrainingActivity.redoTactic then
        // shows TACTICS_REDO_NONE.
        assertNull(EventDispatcher.getInstance().query(new ListedPuzzleTask(List.of("gone"))));
        // Ids the pool lacks are skipped: with only gone the query returns null, with gone then
        // mate1 it returns mate1.
        GameInfo redo = EventDispatcher.getInstance().query(new ListedPuzzleTask(List.of("gone", "mate1")));
        assertEquals("mate1", ((ExerciseGame) redo.getPlayer()).getPuzzle().getId());
    }
}
