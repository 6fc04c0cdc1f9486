/*
 * Runs engines end to end with a real Stockfish binary. The registry writes and lists engine
 * definitions, the analysis controller starts processes and feeds EngineStatus, and the review
 * engine runs blocking searches. Before each test a fresh bean context with the engine beans, the
 * Italian messages and the temp install folder is registered and started through the singleton
 * dispatcher; after each test it is closed. Tests act on the controller or dispatch tasks, then
 * poll EngineStatus until it shows the expected lines, threat or error.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.uci.EngineAnalysisState;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Engines as the program joins them, with Debian's stockfish: the built-in engine's executable is
 * the INTERNAL_ENGINE_PATH setting of messages.properties, added engines are definition files in
 * the install folder.
 */
class EngineTest {

    /**
     * Absolute path of the Stockfish binary; the tests that start an engine expect it here.
     */
    private static final File STOCKFISH = new File("/usr/games/stockfish");
    /** 1.e4 e5 2.Bc4 Nc6 3.Qh5 Nf6: white mates with h5f7. */
    private static final String WHITE_MATES = "r1bqkb1r/pppp1ppp/2n2n2/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR w KQkq - 4 4";
    /** 1.f3 e5 2.g4: black mates with d8h4. */
    private static final String BLACK_MATES = "rnbqkbnr/pppp1ppp/8/4p3/6P1/5P2/PPPPP2P/RNBQKBNR b KQkq g3 0 2";
    /** 1.e4 d5 2.Qg4 Nc6: white to move, the queen hangs to the bishop on c8. */
    private static final String HANGING_QUEEN = "r1bqkbnr/ppp1pppp/2n5/3p4/4P1Q1/8/PPPP1PPP/RNB1KBNR w KQkq - 2 3";

    @TempDir
    Path install;

    private EngineRegistry registry;
    private EngineStatus status;
    private ChessAnalysisController analysis;
    private InternalEngineAnalysis review;

    @BeforeEach
    void startContext() {
        // Keeps this test's engine definition files in its own temp folder.
        System.setProperty("install.path", install.toString());
        BeanContext context = new BeanContext() {
        };
        registry = new EngineRegistry();
        status = new EngineStatus();
        analysis = new ChessAnalysisController();
        review = new InternalEngineAnalysis();
        // With the Italian bundle loaded, the built-in engine's name is Motore interno.
        for (Object bean : new Object[] {
                new PropertiesConfig(new String[] { "/messages.properties", "/messages_it.properties" },
                        new File[] { install.resolve("sytania.properties").toFile() }),
                new ExternalSettings(install.resolve("state.properties").toFile()),
                registry, review, new SearchTimeEngine(), new EntryLimit(), status, analysis,
                new ThreatEvaluator(), new EngineManager(), new ScoresheetGameState(), new PositionBuilder(),
                new AppSettings(), new OpeningTree2(), new OpeningTreeState() }) {
            context.register(bean);
        }
        EventDispatcher.getInstance().setContext(context);
        assertFalse(EventDispatcher.getInstance().startContext().hasErrors());
    }

    @AfterEach
    void closeContext() {
        EventDispatcher.getInstance().closeContext();
        System.clearProperty("install.path");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls through ShellTest with a limit of 300.
        ShellTest.await(condition, 300);
    }

    @Test
    void addedEngineIsWrittenReadBackListedAndStarted() throws Exception {
        // Surrounding spaces are trimmed, so the file is Pesce.engine. The value 2 is stored as
        // the Threads option and 32 as the hash.
        EventDispatcher.getInstance().dispatch(new AddEngineTask(" Pesce ", STOCKFISH, 2, 32));

        assertTrue(new File(EngineRegistry.getEnginesDir(), "Pesce.engine").isFile());
        assertEquals("2", registry.getProcessDescription("Pesce").getOption("Threads"));
        // The list holds the built-in engine first, as the default and not editable, then the
        // added one. Hidden entries are left out of the name check.
        List<Engine> engines = EventDispatcher.getInstance().query(new EngineListProvider());
        assertEquals(List.of("Motore interno", "Pesce"), engines.stream().filter(engine -> !engine.isHidden()).map(Engine::getName).toList());
        assertTrue(engines.get(0).isDefault() && !engines.get(0).isEditable());
        assertEquals(32, engines.get(1).getHash());

        // logDebug with the name makes Pesce the status engine, enables play and leaves the
        // controller ready.
        analysis.logDebug("Pesce");
        assertEquals("Pesce", status.getEngineName());
        assertTrue(status.isPlayEnabled());
        assertTrue(analysis.isReady());
    }

    /**
     * Runs action on the JavaFX thread and waits for its result. Platform.startup throws
     * IllegalStateException once the toolkit is running, so that case is ignored.
     */
    private static <T> T fx(Supplier<T> action) throws Exception {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // another test started it
        }
        // get blocks until the FX thread has run the task and rethrows any failure wrapped in an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<>(action::get);
        Platform.runLater(task);
        return task.get();
    }

    @Test
    void enginesDialogListsTheEnginesWithTheirStatusAndAllowedActions() throws Exception {
        // The program path names a file that does not exist.
        EventDispatcher.getInstance().dispatch(new AddEngineTask("Perso", new File(install.toFile(), "none"), null, null));

        List<String> rows = fx(() -> {
            // The dialog is built with null and an empty list, and its table is found by CSS
            // class.
            TableView<?> table = (TableView<?>) new EnginesDialog().buildDialog(null, List.of()).getDialogPane().lookup(".table-view");
            // The remove button is picked by its localized label.
            Button remove = (Button) table.getParent().getParent().lookupAll(".panel-small-button").stream()
                    .filter(node -> ((Button) node).getText().equals(Messages.get("BUTTON_ENGINES_REMOVE"))).findFirst().orElseThrow();
            // Collects the row count, whether remove is disabled, and the status text of the added
            // engine in row 1.
            return List.of(String.valueOf(table.getItems().size()), String.valueOf(remove.isDisabled()),
                    EngineTexts.getEngineStatusText((Engine) table.getItems().get(1)));
        });
        // The built-in default engine is selected and can't be removed; the added one has no program.
        assertEquals(List.of("2", "true", Messages.get("ENGINES_STATUS_NOT_FOUND")), rows);
    }

    @Test
    void analysisReachesTheStatusWithTheRequestedLinesArrowsAndWinPercent() throws Exception {
        // Null picks the built-in engine.
        analysis.applyEngine(null);
        assertEquals("Motore interno", status.getEngineName());
        analysis.startAnalysis(new CompletePosition(WHITE_MATES));
        // Three lines come first, then one more through increaseLines. The wait ends only when the
        // fourth line exists and the best line is mate in 1.
        await(() -> status.getAnalysis() != null && status.getAnalysis().getLines().length == 3);
        analysis.increaseLines(new CompletePosition(WHITE_MATES));
        await(() -> status.getAnalysis() != null && status.getAnalysis().getLines().length == 4
                && Integer.valueOf(1).equals(status.getAnalysis().getLines()[0].getMateInMoves()));

        assertEquals(EngineStatus.EngineState.ENGINE_ON, status.getState());
        // A forced mate for the side to move reports 100.
        assertEquals(100.0, status.getWinPercent());
        // h5 (39) to f7 (53) is the first arrow.
        assertArrayEquals(new int[] { 39, 53, 0 }, status.getBestLines()[0]);
        // The raised line count is kept, so loadLineCount returns 4.
        assertEquals(4, analysis.loadLineCount());

        analysis.stopAnalysis();
        // Stopping turns the engine off and clears the analysis.
        await(() -> status.getState() == EngineStatus.EngineState.ENGINE_OFF && status.getAnalysis() == null);
    }

    @Test
    void analysisStartedOnTheScreenFollowsThePositionAndStopsWhenTheScreenIsLeft() throws Exception {
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        // After these two tasks, analysis runs on the saved position, as the wait shows.
        dispatcher.dispatch(new PositionSaveTask(new CompletePosition(WHITE_MATES)));
        dispatcher.dispatch(new ClearAllTask());
        await(() -> status.getAnalysis() != null);

        // Qh5-h4 (39 to 31).
        dispatcher.dispatch(new MakeMoveTask(39, 31, -1));
        // The analyzed key is the FEN without move counters: black to move after Qh4, castling
        // rights kept and no en passant square.
        await(() -> "r1bqkb1r/pppp1ppp/2n2n2/4p3/2B1P2Q/8/PPPP1PPP/RNB1K1NR b KQkq -".equals(status.getAnalyzedPositionKey())
                && status.getAnalysis() != null);

        // The test expects AddLineTask to stop the engine, as leaving the screen does.
        dispatcher.dispatch(new AddLineTask());
        await(() -> status.getState() == EngineStatus.EngineState.ENGINE_OFF);
    }

    @Test
    void threatOfAHangingPieceReachesTheStatus() throws Exception {
        CompletePosition position = new CompletePosition(HANGING_QUEEN);
        analysis.applyEngine(null);
        analysis.startAnalysis(position);
        // Threat display is turned on for the same position the analysis runs on.
        analysis.setShowThreats(true, position);

        await(() -> status.getThreat() != null);
        // The threat key is the position's FEN without move counters.
        assertEquals("r1bqkbnr/ppp1pppp/2n5/3p4/4P1Q1/8/PPPP1PPP/RNB1KBNR w KQkq -", status.getThreat().getFenKey());
        // c8 (58) takes g4 (30).
        assertArrayEquals(new int[] { 58, 30 }, status.getThreat().getSquares());
        analysis.stopAnalysis();
    }

    @Test
    void tablebaseFolderIsPassedToAnEngineThatDeclaresSyzygyPath(@TempDir File tablebases) throws Exception {
        // Puts a file with a Syzygy tablebase name in the folder.
        assertTrue(new File(tablebases, "KQvK.rtbw").createNewFile());
        // Changes the setting in the running config bean, so the next engine start reads the new
        // value.
        EventDispatcher.getInstance().getContext().getBean(PropertiesConfig.class).set("SYZYGY_PATH", tablebases.getPath());

        analysis.applyEngine(null);
        // Stockfish declares a SyzygyPath option, so it receives the folder's absolute path. The
        // same folder is also the controller's temp directory.
        assertEquals(tablebases.getAbsolutePath(), analysis.getProcessDescription().getOption("SyzygyPath"));
        assertEquals(tablebases.getAbsoluteFile(), analysis.getTempDirectory());
    }

    @Test
    void reviewEngineReportsTheLinesOfABlockingSearch() throws Exception {
        // Asks for two lines from a blocking search limited to 200,000 nodes.
        review.setLineCount(2);
        EngineAnalysisState.EngineLine[] lines = review.analyzeNodes(BLACK_MATES, 200_000);

        // Black mates at once with Qd8-h4.
        assertEquals(1, lines[0].getMateInMoves());
        assertEquals("d8h4", lines[0].getMoves()[0].getMove().getShortNotation());
        assertTrue(lines[1] != null);
    }

    @Test
    void aProgramThatIsNoEngineIsRefusedAtStart() throws Exception {
        // /bin/true exits without speaking the engine protocol.
        EventDispatcher.getInstance().dispatch(new AddEngineTask("Vero", new File("/bin/true"), null, null));

        analysis.logDebug("Vero");
        assertEquals(EngineStatus.EngineState.ENGINE_ERROR, status.getState());
        assertEquals(EngineStatus.ENGINE_ERROR_START_PROPERTY, status.getMessageKey());
        assertFalse(analysis.isReady());
    }

    @Test
    void engineDyingDuringTheAnalysisShowsTheError() throws Exception {
        analysis.applyEngine(null);
        analysis.startAnalysis(new CompletePosition(WHITE_MATES));
        await(() -> status.getAnalysis() != null);
        // Kills every child process of the test JVM, including the running engine.
        ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);

        await(() -> status.getState() == EngineStatus.EngineState.ENGINE_ERROR);
        // A crash after start is reported with the stopped key, not the start-error key.
        assertEquals(EngineStatus.ENGINE_ERROR_STOPPED_PROPERTY, status.getMessageKey());
    }
}
