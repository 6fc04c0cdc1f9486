package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytania.Connector.ConnectorStatus;
import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.scoresheet.ScoresheetPosition;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The repertoire trained: the test game against book and engine, the practice with its review cards, the streak. */
class RepertoireTrainingTest {

    /**
     * JUnit gives each test a new empty folder, so the review file, saved test games and streak
     * from one test never reach the next.
     */
    @TempDir
    Path dir;

    /**
     * Kept as fields because the tests read their state after dispatching; the other beans are
     * registered anonymously and reached only through the context.
     */
    private PropertiesConfig properties;
    private RepertoireTrainer trainer;
    private RepertoireService repertoire;
    private EboardService game;
    private DataStateStore store;
    private TrainingStreakTracker streak;

    @BeforeEach
    void context() throws Exception {
        // Set before any bean is built or the context started, so paths resolved from install.path
        // fall inside the temporary folder.
        System.setProperty("install.path", dir.toString());
        File settings = dir.resolve("sytania.properties").toFile();
        // Backslashes become forward slashes because a backslash is an escape character in a
        // properties file, so a Windows path written as is would lose its separators.
        Files.writeString(settings.toPath(), "PGN_PLAYER_NAME=Utente\nDATA_FOLDER=" + dir.resolve("data").toString().replace('\\', '/') + "\n");
        properties = new PropertiesConfig(new String[] {"/messages.properties", "/messages_it.properties"}, new File[] {settings});
        trainer = new RepertoireTrainer();
        repertoire = new RepertoireService();
        game = new EboardService();
        store = new DataStateStore();
        streak = new TrainingStreakTracker();
        // An empty anonymous subclass serves as the container that holds the beans below.
        BeanContext context = new BeanContext() {
        };
        // The same instances held in the fields are registered here, so a task dispatched later
        // changes exactly the objects the assertions read.
        for (Object bean : new Object[] {properties, new ExternalSettings(dir.resolve("state.properties").toFile()), store,
                new OpeningTree2(), new OpeningPositionStore(), new PositionBuilder(), trainer, new BookSelector(), new AnalysisCache(),
                repertoire, new RepertoireWriter(), new PracticeController(), new RepertoireTestController(), streak,
                new ExerciseArchive(), new ExerciseLibrary(), new EngineRegistry(), new InternalEngineAnalysis(), new SearchTimeEngine(),
                new EntryLimit(), new EngineStatus(), new ChessAnalysisController(), new ThreatEvaluator(), new EngineManager(),
                new UciEngine(), new Connector(), game, new ClockState(), new PuzzleCatalog(), new PuzzleSelector(), new PuzzleHistory(),
                new EngineStatus2(), new EboardManager(), new SessionState(), new StudyState(), new LibraryState(), new ScoresheetGameState(),
                new AppSettings(), new OpeningTreeState(), new EngineAnalyzer(), new GameSession(), new ClockState2(), new LichessActions()}) {
            context.register(bean);
        }
        EventDispatcher.getInstance().setContext(context);
        // A wiring error fails the setup itself instead of surfacing later as an unrelated
        // assertion inside a test.
        assertFalse(EventDispatcher.getInstance().startContext().hasErrors());
        // White's repertoire: 1. e4 e5 2. Nf3, shown from its start
        repertoire.storeLine(Side.WHITE, List.of());
        for (String san : List.of("e4", "e5", "Nf3")) {
            repertoire.applyMove(san, false);
        }
        repertoire.saveCurrent();
        repertoire.clearLine();
    }

    @AfterEach
    void close() {
        // The mode is closed while the context still exists, then the context, so the mode's
        // teardown can still reach its beans.
        ModeManager.getInstance().closeMode(true);
        EventDispatcher.getInstance().closeContext();
        System.clearProperty("install.path");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls 400 times at 50 ms, giving about twenty seconds before the final assertion fails.
        ShellTest.await(condition, 400);
    }

    private static void move(String from, String to) {
        // Squares come from their algebraic names; a null dispatch result fails the test at the
        // move that produced it.
        assertNotNull(EventDispatcher.getInstance().dispatch(new ParseMoveCommand(Chess.getSquare(from), Chess.getSquare(to), -1)));
    }

    /** A test of White's repertoire, with a one-game book. */
    private GameInfo testGame() throws Exception {
        // The book holds one game, so after 1. e4 its only reply is e5, and after 2. Nf3 only Nc6.
        RepertoireTest.book(dir, "[Event \"a\"]\n[Result \"1-0\"]\n\n1. e4 e5 2. Nf3 Nc6 1-0\n", properties);
        GameInfo test = EventDispatcher.getInstance().dispatch(new CreateTestTask());
        // The trainer's error key becomes the failure message when no test game is created.
        assertNotNull(test, trainer.getState().getErrorKey());
        return test;
    }

    @Test
    void testGameRepliesFromTheBookAndMarksTheMoveOffTheRepertoire() throws Exception {
        GameInfo test = testGame();
        // Hands the test game to the board as its players, which starts the game the following
        // moves are played in.
        EventDispatcher.getInstance().dispatch(new AddPlayersCommand(new GameInfo[] {test}));
        EventDispatcher.getInstance().dispatch(new ShowMoveNumberCommand());
        move("e2", "e4");
        // the book's only reply, drawn by the Connector as the screen asks for the computer's move
        EventDispatcher.getInstance().dispatch(new EngineMoveCommand(0, 0, 0, 0, 0));
        await(() -> game.getStatus() == ConnectorStatus.WAITING_USER_MOVE);
        assertEquals("e5", game.getScoresheet().getPosition().getParentMove().getNotation());
        move("b1", "c3");
        ScoresheetPosition nc3 = game.getScoresheet().getPosition();
        // 1. e4 is the repertoire's move, 2. Nc3 is neither the repertoire's nor the book's
        assertEquals(22, FenUtils.nagToIconIndex(nc3.getParentPosition().getParentPosition().getParentMove().getNags()[0]));
        assertEquals(18, FenUtils.nagToIconIndex(nc3.getParentMove().getNags()[0]));

        // Skipping to the end finishes the game, and StartTestTask then records its result and the
        // saved analysis file read below.
        EventDispatcher.getInstance().dispatch(new SkipToEndCommand());
        // back on the repertoire: the lost test with its saved, marked game
        EventDispatcher.getInstance().dispatch(new StartTestTask());
        ResultDescriber.Description result = ResultDescriber.describe(trainer.getState().getResult());
        assertEquals(Messages.get("REPERTOIRE_TEST_RESULT_LOST"), result.getTitle());
        assertEquals(OperationResult.Status.ERROR, result.getVerdict());
        // The saved game text must carry Nc3 with the NAG the marking gave it.
        assertTrue(Files.readString(trainer.getState().getAnalysis().toPath()).contains("Nc3 $226"));
    }

    /**
     * Looks up the button by its localized label on the FX thread; orElseThrow fails the test when
     * no button shows that text.
     */
    private static void fire(Parent root, String key) throws Exception {
        Button button = ShellTest.fx(() -> (Button) root.lookupAll(".button").stream()
                .filter(node -> Messages.get(key).equals(((Button) node).getText())).findFirst().orElseThrow());
        // Fired later without waiting, so callers must poll for the effect rather than assert
        // straight away.
        Platform.runLater(button::fire);
    }

    @Test
    void theTestScreenShowsTheGamePanelThatResignsAndGoesBackToTheRepertoire() throws Exception {
        AppIcons icons = ShellTest.openWindow();
        // Both modes are registered before the test starts, so starting it and pressing back each
        // have a mode to switch to.
        ModeManager.getInstance().register(new RepertoireMode());
        ModeManager.getInstance().register(new RepertoireTestMode());
        GameInfo test = testGame();
        // Starting the test builds the screen, so it runs on the FX thread.
        ShellTest.fx(() -> {
            RepertoireTestMode.startTest(test);
            return null;
        });
        await(() -> game.getStatus() == ConnectorStatus.WAITING_USER_MOVE);
        // resigned from the game panel, whose back button returns to the repertoire with the test's result
        fire(icons.getRoot(), "BUTTON_GAME_PANEL_RESIGN");
        Button confirm = ShellTest.awaitNode(Button.class, Messages.get("DIALOG_OK"));
        Platform.runLater(confirm::fire);
        await(() -> game.getStatus() == ConnectorStatus.END);
        Thread.sleep(200);
        fire(icons.getRoot(), "REPERTOIRE_TEST_BACK");
        // Both conditions are awaited together because the mode switch and the stored result may
        // land in either order.
        await(() -> RepertoireMode.REPERTOIRE_NAME.equals(ModeManager.getInstance().getCurrentMode().getName())
                && trainer.getState().getResult() != null);
        assertEquals(Messages.get("REPERTOIRE_TEST_RESULT_LOST"), ResultDescriber.describe(trainer.getState().getResult()).getTitle());
    }

    @Test
    void theTestPanelsAnalyzeOpensTheSavedTestGame() throws Exception {
        AppIcons icons = ShellTest.openWindow();
        ModeManager.getInstance().register(new RepertoireMode());
        ModeManager.getInstance().register(new AnalysisMode());
        // Plays 1. e4, ends the game and lets StartTestTask save it, so the repertoire's test tab
        // has a last game to analyze.
        EventDispatcher.getInstance().dispatch(new AddPlayersCommand(new GameInfo[] {testGame()}));
        move("e2", "e4");
        EventDispatcher.getInstance().dispatch(new SkipToEndCommand());
        EventDispatcher.getInstance().dispatch(new StartTestTask());
        // Opens White's repertoire at its start; the third tab of the first tab pane is taken as
        // the test tab.
        ModeManager.getInstance().switchMode(RepertoireMode.REPERTOIRE_NAME,
                Map.of(RepertoireMode.REPERTOIRE_KEY, Side.WHITE, RepertoireMode.LINE_KEY, List.of()));
        // the test tab's Analizza: the saved game is one of the own games, opened in the analysis
        fire(ShellTest.fx(() -> (Parent) ((TabPane) icons.getRoot().lookup(".tab-pane")).getTabs().get(2).getContent()),
                "BUTTON_REPERTOIRE_TEST_LAST_ANALYZE");
        // Fetched from the context because this test holds no field for the analysis state.
        ScoresheetGameState analysis = EventDispatcher.getInstance().getContext().getBean(ScoresheetGameState.class);
        // Waits until the analysis has a cursor on a game with at least one move before reading
        // its first move.
        await(() -> analysis.getCursor() != null && !analysis.getCursor().getGame().getRootPosition().isLeaf());
        assertEquals("e4", analysis.getCursor().getGame().getRootPosition().getMainChild().getParentMove().getNotation());
    }

    @Test
    void aWrongAnswerSchedulesTheMoveSoonerThanARightOne() throws Exception {
        // The first card is the start position, so the selected name equals the start FEN.
        assertTrue(EventDispatcher.getInstance().dispatch(new StartPracticeTask(PracticeState.Goal.TODAY)));
        assertEquals(new CompletePosition().getFen(), EventDispatcher.getInstance().query(new SelectedNameTask()));
        // 1. e4 is right; the book then plays e5 and the card expects 2. Nf3, so Nc3 is the wrong
        // answer and the card pauses before Nf3.
        assertTrue(EventDispatcher.getInstance().dispatch(new CheckKeyTask("e4")));
        assertFalse(EventDispatcher.getInstance().dispatch(new CheckKeyTask("Nc3")));
        // the wrong answer pauses on the repertoire's move
        PracticeState.Card card = trainer.getSession().getCard();
        assertEquals(PracticeState.Status.PAUSED, card.getStatus());
        assertEquals(List.of("e4", "e5", "Nf3"), card.getMoves());
        EventDispatcher.getInstance().dispatch(new PracticeActionTask(PracticeActionTask.ActionType.CONTINUE));
        assertEquals(PracticeState.Kind.SUMMARY, trainer.getSession().getKind());
        // Only 1. e4 was answered correctly, hence one correct answer in the summary.
        assertEquals(1, trainer.getSession().getSummary().getCorrect());

        // read back from the data folder's review file
        RepertoireWriter cards = new RepertoireWriter();
        String root = new CompletePosition().getFen();
        // Each card is keyed by the position's FEN and the move; the missed Nf3 is keyed by the
        // card's FEN, the position before 2. Nf3.
        LocalDate right = cards.entry(FenKeys.moveKey(0, root, "e4")).card().due();
        LocalDate wrong = cards.entry(FenKeys.moveKey(0, card.getFen(), "Nf3")).card().due();
        assertTrue(wrong.isBefore(right), wrong + " " + right);
        // the wrong move heads the often-wrong list, and practising it starts from it
        List<Option> mistakes = EventDispatcher.getInstance().query(new LinesTask());
        assertEquals(List.of("e4", "e5", "Nf3"), mistakes.get(0).getLine());
        assertTrue(EventDispatcher.getInstance().dispatch(new StartPracticeTask(PracticeState.Goal.OFTEN_WRONG)));
        assertEquals(List.of("e4", "e5", "Nf3"), trainer.getSession().getCard().getMoves());
        // One practice session on the current day gives a streak of one.
        assertEquals(1, RepertoirePreferences.loadStreak(store).current());
        // a card line that can't be read keeps the file as it is, with the cards after it
        Path reviews = RepertoireWriter.file().toPath();
        // A malformed line is put before all valid cards; rating a card must then throw and leave
        // the file byte for byte as it was.
        Files.writeString(reviews, "bad\tx\t1\t\t\t0\t0\t0\t0\t\n" + Files.readString(reviews));
        String before = Files.readString(reviews);
        assertThrows(RepertoireSaveException.class,
                () -> new RepertoireWriter().rate(FenKeys.moveKey(0, root, "e4"), ReviewScheduler.Rating.AGAIN, right));
        assertEquals(before, Files.readString(reviews));
    }

    @Test
    void theStreakCountsConsecutiveDays() {
        // A fixed starting day keeps the counts independent of the real date.
        LocalDate day = LocalDate.of(2026, 3, 1);
        // The same day twice counts once, so day, day, day+1, day+2 makes a run of three ending on
        // day+2.
        for (LocalDate each : List.of(day, day, day.plusDays(1), day.plusDays(2))) {
            EventDispatcher.getInstance().notifyProperty("TRAINING_ACTIVITY", each);
        }
        assertEquals(3, streak.currentStreak().currentLength(day.plusDays(2)));
        // a day missed starts a new run; the longest stays
        EventDispatcher.getInstance().notifyProperty("TRAINING_ACTIVITY", day.plusDays(4));
        assertEquals(1, streak.currentStreak().currentLength(day.plusDays(4)));
        assertEquals(3, streak.currentStreak().bestLength());
    }
}
