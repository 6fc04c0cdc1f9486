/*
 * Exercises the repertoire screen through RepertoireMode, RepertoireTrainer and the dispatcher
 * tasks behind them, always for the White repertoire. Moves are added from the board or by SAN,
 * notes are added, and replies are excluded and included again. The result is then saved to the
 * side's PGN file and reloaded to prove it round-trips. Other tests import PGN games, build an
 * opening book from them to compute coverage gaps, and open the repertoire from the
 * opening-position dialog and from the analysis screen. Every assertion reads the trainer's tree:
 * its line, its next moves and their statuses.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.chesslab.chessboard.Chess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A side's repertoire built, edited, imported, navigated and covered through the repertoire screen. */
class RepertoireTest {

    /**
     * Three games sharing 1.e4: one with 1...e5 and two with 1...c5, the last with the comment
     * Alapin on 2.c3; the tests use both the merged tree and the reply shares these give.
     */
    private static final String GAMES = """
            [Event "a"]
            [Result "1-0"]

            1. e4 e5 2. Nf3 Nc6 1-0

            [Event "b"]
            [Result "0-1"]

            1. e4 c5 2. Nf3 d6 0-1

            [Event "c"]
            [Result "1/2-1/2"]

            1. e4 c5 2. c3 {Alapin} 1/2-1/2
            """;

    @TempDir
    Path dir;

    private PropertiesConfig properties;
    private RepertoireTrainer trainer;
    private RepertoireMode mode;

    @BeforeAll
    static void startToolkit() {
        // The JavaFX toolkit is started once for the class, since most tests open dialogs or the
        // window.
        ShellTest.startToolkit();
    }

    @BeforeEach
    void context() throws Exception {
        System.setProperty("install.path", dir.toString());
        File settings = dir.resolve("sytania.properties").toFile();
        // Backslashes become slashes because a properties file reads a backslash as an escape.
        Files.writeString(settings.toPath(), "DATA_FOLDER=" + dir.resolve("data").toString().replace('\\', '/') + "\n");
        // Kept in a field because book() later writes the opening-book settings into this same
        // configuration.
        properties = new PropertiesConfig(AppLanguage.getPrimary().getMessageResourcePaths(), new File[] {settings});
        trainer = new RepertoireTrainer();
        BeanContext context = new BeanContext() {
        };
        for (Object bean : new Object[] {properties, new DataStateStore(), new OpeningTree2(), new OpeningPositionStore(),
                new PositionBuilder(), new ScoresheetGameState(), new EngineStatus(), new EngineStatus2(), new OpeningTreeState(),
                new SessionState(), new StudyState(), new LibraryState(), new EboardManager(), new EboardService(), new GameSession(), new ClockState2(), new ClockState(), new LichessActions(),
                trainer, new PracticeController(), new RepertoireWriter(),
                new AppSettings(), new RecentPgnFiles(),
                new ExternalSettings(dir.resolve("state.properties").toFile()), new EngineRegistry(),
                new ChessAnalysisController(), new ThreatEvaluator(),
                new BookSelector(), new AnalysisCache(), new RepertoireService()}) {
            context.register(bean);
        }
        EventDispatcher.getInstance().setContext(context);
        EventDispatcher.getInstance().startContext();
        mode = new RepertoireMode();
        ModeManager.getInstance().register(mode);
        // Stores an empty White line and refreshes, so every test begins from the same White
        // repertoire state.
        EventDispatcher.getInstance().dispatch(new StoreLineTask(Side.WHITE, List.of()));
        EventDispatcher.getInstance().dispatch(new RefreshTask());
    }

    @AfterEach
    void close() {
        ModeManager.getInstance().closeMode(true);
        EventDispatcher.getInstance().closeContext();
        System.clearProperty("install.path");
    }

    /**
     * The statuses of the moves of the current line, in order from the first move.
     */
    private List<RepertoireTree.MoveStatus.Status> lineStatuses() {
        return trainer.getTree().getMoves().stream().map(RepertoireTree.MoveStatus::getStatus).toList();
    }

    private List<String> nextMoves() {
        // The SAN moves offered from the current position.
        return trainer.getTree().getNextMoves().stream().map(RepertoireTree.LineStatus::getMove).toList();
    }

    private static void window() throws Exception {
        ShellTest.openWindow();
    }

    private static void fire(String key) throws Exception {
        // Waits until a button with the key's message text appears, as dialog buttons do, then
        // presses it on the FX thread.
        Button button = ShellTest.awaitNode(Button.class, Messages.get(key));
        ShellTest.fx(() -> {
            button.fire();
            return null;
        });
    }

    @Test
    void boardMovesAndANoteAreSavedAndReadBack() throws Exception {
        window();
        Map<String, Object> params = new HashMap<>();
        params.put(RepertoireMode.REPERTOIRE_KEY, Side.WHITE);
        params.put(RepertoireMode.LINE_KEY, List.of());
        ModeManager.getInstance().switchMode(RepertoireMode.REPERTOIRE_NAME, params);
        // Moves go through the main board's validator, as a drag does, so the rules check them
        // before they reach the repertoire.
        BoardView board = (BoardView) ChessController.getInstance().listener();
        // as a drag on the main board does
        for (String[] move : new String[][] {{"e2", "e4"}, {"e7", "e5"}, {"g1", "f3"}}) {
            assertNotNull(ShellTest.fx(() -> board.getMoveValidator().pieceMoved(Chess.getSquare(move[0]), Chess.getSquare(move[1]))));
        }
        // a move the rules refuse is refused by the board
        assertNull(ShellTest.fx(() -> board.getMoveValidator().pieceMoved(Chess.getSquare("a1"), Chess.getSquare("a5"))));
        // The board moves stay an unsaved edit until saveCurrent.
        assertTrue(mode.hasPendingEdit());

        // Position after 1.e4; the note goes on the reply e5 played from there.
        mode.goToMove(1);
        // addNote waits for its dialog to close, so it runs on its own thread while the test fills
        // in the text area and presses OK; join then waits up to 5 s for it to return.
        Thread note = new Thread(() -> mode.addNote("e5"));
        note.start();
        TextArea area = ShellTest.awaitNode(TextArea.class, null);
        ShellTest.fx(() -> {
            area.setText("Partita aperta");
            return null;
        });
        Button ok = ShellTest.awaitNode(Button.class, Messages.get("DIALOG_OK"));
        ShellTest.fx(() -> {
            ok.fire();
            return null;
        });
        note.join(5000);
        mode.saveCurrent();
        assertFalse(mode.hasPendingEdit());
        // The note is written as a PGN comment in the White file.
        assertTrue(Files.readString(RepertoireService.fileOf(Side.WHITE).toPath()).contains("{Partita aperta}"));

        // Reloading reads the file back, so the assertions below check what was saved, not what
        // was held in memory.
        mode.reloadTree();
        mode.goToMove(1);
        assertEquals(List.of("e5"), nextMoves());
        assertEquals("Partita aperta", trainer.getTree().getNextMoves().get(0).getNote());
    }

    @Test
    void anExcludedReplyIsSavedAndReadBackAndTheLineNavigated() throws Exception {
        mode.selectMove("e4");
        mode.selectMove("e5");
        mode.selectMove("Nf3");
        // a second answer to 1...e5 branches the line there
        mode.goToMove(2);
        mode.selectMove("d4");
        // back to 1.e4: the Sicilian is excluded, not answered
        mode.goToMove(1);
        mode.excludeMove("c5");
        mode.saveCurrent();
        // The saved file must hold $238, the annotation the exclusion is written with; after
        // reloading, the same reply shows as EXCLUDED.
        assertTrue(Files.readString(RepertoireService.fileOf(Side.WHITE).toPath()).contains("$238"));

        mode.reloadTree();
        // the side's moves: 1.e4, 2.Nf3 and 2.d4
        assertEquals(3, trainer.getTree().getSize());
        // For e4 c5 Nf3 d6: 1.e4 is prepared, 1...c5 is excluded, and the two moves after it lie
        // outside the repertoire.
        EventDispatcher.getInstance().dispatch(NavigationTask.ofLine(List.of("e4", "c5", "Nf3", "d6")));
        assertEquals(List.of(RepertoireTree.MoveStatus.Status.PREPARED, RepertoireTree.MoveStatus.Status.EXCLUDED,
                RepertoireTree.MoveStatus.Status.OUTSIDE, RepertoireTree.MoveStatus.Status.OUTSIDE), lineStatuses());
        mode.goToMove(1);
        mode.includeMove("c5");
        // taken back in, the reply is the opponent's move again, answered by nothing yet
        mode.goToMove(4);
        // Index 1 is 1...c5; with no White answer stored after it, it shows as a gap.
        assertEquals(RepertoireTree.MoveStatus.Status.GAP, lineStatuses().get(1));

        // Home, the next branch, End and the previous branch
        EventDispatcher.getInstance().dispatch(NavigationTask.ofLine(List.of("e4", "e5", "Nf3")));
        // On 1.e4 e5 2.Nf3, Home goes to ply 0, the next branch to ply 2 where 2.Nf3 and 2.d4
        // part, End to ply 3, and the previous branch back to ply 2.
        mode.onKey(KeyHandler.KeyAction.HOME);
        assertEquals(0, trainer.getTree().getPly());
        mode.goToNextVariation();
        assertEquals(2, trainer.getTree().getPly());
        mode.onKey(KeyHandler.KeyAction.END);
        assertEquals(3, trainer.getTree().getPly());
        mode.goToPreviousVariation();
        assertEquals(2, trainer.getTree().getPly());
    }

    @Test
    void aPgnIsMergedAndItsNotesAndBranchesShown() throws Exception {
        Path pgn = dir.resolve("games.pgn");
        Files.writeString(pgn, GAMES);
        ImportResult result = EventDispatcher.getInstance().dispatch(new FileImportTask(new File[] {pgn.toFile()}));
        // 3 games give 8 distinct moves: 1.e4 once, then 1...e5 2.Nf3 Nc6, and 1...c5 with 2.Nf3
        // d6 and 2.c3.
        assertEquals(3, result.games());
        assertEquals(8, result.moves());
        assertTrue(RepertoireService.fileOf(Side.WHITE).isFile());

        EventDispatcher.getInstance().dispatch(NavigationTask.ofLine(List.of("e4", "c5", "c3")));
        // 2.c3 ends the imported line, so there is nothing to go forward to.
        assertFalse(trainer.getTree().canGoForward());
        mode.goBack();
        // the imported comment is the move's note, seen from the position before it
        assertEquals(List.of("Nf3", "c3"), nextMoves());
        assertEquals("Alapin", trainer.getTree().getNextMoves().get(1).getNote());
    }

    /** The book of {@code games}, built in {@code dir}, as the default one. */
    static void book(Path dir, String games, PropertiesConfig properties) throws Exception {
        Path pgn = dir.resolve("book.pgn");
        Files.writeString(pgn, games);
        File cot = dir.resolve("book.cot").toFile();
        OpeningBookBuilder.buildOpeningBook(pgn.toFile(), cot, 8, null, null, OpeningTreesTest.SILENT, () -> false);
        properties.setAll(Map.of("OPENING_TREES", cot.getAbsolutePath(), "OPENING_TREE_DEFAULT", "book"));
        EventDispatcher.getInstance().getContext().getBean(OpeningTree2.class).reload(cot);
    }

    @Test
    void coverageListsTheRepliesTheBookPlaysThatTheRepertoireLeavesOpen() throws Exception {
        book(dir, GAMES, properties);
        mode.selectMove("e4");
        // the side settings cover again for a new share: 1...e5 is played in one game of three
        PositionAnalysis settings = new PositionAnalysis(Side.WHITE);
        settings.setDepth(30);
        assertEquals(2, settings.getAnnotations().size());
        settings.setDepth(50);
        assertEquals(1, settings.getAnnotations().size());
        mode.selectMove("e5");
        List<AnalysisCache.Annotation> gaps = EventDispatcher.getInstance().query(
                new CoverageTask(Side.WHITE, new RepertoireConfig("book", AnalysisOptions.DEFAULT, 10)));
        // 1...c5 is played in two games of three; 1...e5 is answered by the repertoire's tree
        assertEquals(1, gaps.size());
        assertEquals(List.of("e4"), gaps.get(0).line());
        assertEquals("c5", gaps.get(0).move());
        // The share of 1...c5 is 2 games of 3, 200 / 3 ≈ 66.67, compared within 0.01.
        assertEquals(200.0 / 3, gaps.get(0).share(), 0.01);
        // the book's moves are the candidates where the side chooses
        assertEquals(List.of("Nf3"), nextMoves());
        // Nf3 is only a candidate because it comes from the book and is not yet a repertoire move.
        assertEquals(RepertoireTree.LineStatus.Status.CANDIDATE, trainer.getTree().getNextMoves().get(0).getStatus());
    }

    @Test
    void theSideSettingsCoverageIsComputedAgainForTheEditedRepertoire() throws Exception {
        book(dir, GAMES, properties);
        AppIcons icons = ShellTest.openWindow();
        ModeManager.getInstance().switchMode(RepertoireMode.REPERTOIRE_NAME, Map.of(RepertoireMode.REPERTOIRE_KEY, Side.WHITE,
                RepertoireMode.LINE_KEY, List.of()));
        mode.selectMove("e4");
        mode.selectMove("e5");
        // the side settings of the repertoire tab
        Parent panel = ShellTest.fx(() -> (Parent) ((TitledPane) ((TabPane) icons.getRoot().lookup(".tab-pane")).getTabs().get(0)
                .getContent().lookup(".titled-pane")).getContent());
        ListView<?> gaps = ShellTest.fx(() -> (ListView<?>) panel.lookup(".list-view"));
        Button compute = ShellTest.fx(() -> (Button) panel.lookupAll(".button").stream()
                .filter(node -> Messages.get("BUTTON_REPERTOIRE_COVERAGE").equals(((Button) node).getText())).findFirst().orElseThrow());
        // Posted with runLater so the test thread can poll the list while the coverage is
        // computed; with 1...e5 in the repertoire, the single gap is 1...c5.
        Platform.runLater(compute::fire);
        ShellTest.await(() -> gaps.getItems().size() == 1, 100);
        // The label is found by the gap-count message it shows after the first run, and is then
        // watched for the no-gaps message.
        Label result = ShellTest.fx(() -> (Label) panel.lookupAll(".label").stream()
                .filter(node -> Messages.get("REPERTOIRE_COVERAGE_GAPS").equals(((Label) node).getText())).findFirst().orElseThrow());
        // once 1...c5 is excluded, "Calcola la copertura" covers the edited repertoire: no reply is left open
        mode.goToMove(1);
        mode.excludeMove("c5");
        Platform.runLater(compute::fire);
        ShellTest.await(() -> Messages.get("REPERTOIRE_COVERAGE_NONE").equals(result.getText()), 100);
    }

    @Test
    void anOpeningPositionIsRenamedAndOpenedInTheRepertoireAndAnAnalysedGameShownThere() throws Exception {
        window();
        // The position after 1.e4 e5, White to move.
        String open = "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq - 0 2";
        // Saved as an opening position named Aperta with its move list, so the dialog's table has
        // a row to rename.
        EventDispatcher.getInstance().dispatch(new SavePositionTask(-1, new OpeningEntry("Aperta", open, 0, List.of("e4", "e5"))));
        mode.selectMove("e4");
        mode.selectMove("e5");
        mode.selectMove("Nf3");
        mode.saveCurrent();
        // The line is cleared, so the FEN checked later can only come from opening the position
        // through the dialog.
        mode.clearLine();

        // Repertoire › Opening positions: rename the position, then open it in the repertoire
        Platform.runLater(OpeningPositions::show);
        TableView<?> table = ShellTest.awaitNode(TableView.class, null);
        ShellTest.fx(() -> {
            // Selecting the row fills in the name field that awaitNode then finds.
            table.getSelectionModel().select(0);
            return null;
        });
        TextField name = ShellTest.awaitNode(TextField.class, null);
        ShellTest.fx(() -> {
            name.setText("Partita aperta");
            return null;
        });
        fire("BUTTON_CRUD_SAVE");
        assertEquals("Partita aperta", EventDispatcher.getInstance().getContext().getBean(OpeningPositionStore.class)
                .getPositions().get(0).getKey());
        fire("BUTTON_REPERTOIRE_FOCUS_GO");
        // the menu's action goes on once the dialog has closed
        for (int i = 0; i < 100 && (trainer.getReview() == null || trainer.getReview().getIndex() != 0); i++) {
            Thread.sleep(50);
        }
        assertEquals(0, trainer.getReview().getIndex());
        assertEquals(open, trainer.getTree().getFen());

        // the analysis screen's "show in repertoire", at the position after 2.Nf3
        Path pgn = dir.resolve("game.pgn");
        Files.writeString(pgn, "[Event \"x\"]\n[Result \"*\"]\n\n1. e4 e5 2. Nf3 Nc6 *\n");
        AnalysisMode analysis = new AnalysisMode();
        ModeManager.getInstance().register(analysis);
        Map<String, Object> params = new HashMap<>();
        params.put(AnalysisMode.PGN_FILES_KEY, new File[] {pgn.toFile()});
        // The analysis opens a game of 1.e4 e5 2.Nf3 Nc6; three steps forward reach the position
        // after 2.Nf3.
        ModeManager.getInstance().openModeWith(AnalysisMode.ANALYZE_MODE, params);
        for (int i = 0; i < 3; i++) {
            analysis.goToNextMove();
        }
        analysis.showRepertoireLine();
        assertEquals(RepertoireMode.REPERTOIRE_NAME, ModeManager.getActiveMode().getName());
        // the screen is shown again by the mode's own thread
        String nf3 = "rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2";
        // The same 5 s polling, until the tree reaches the position after 2.Nf3.
        for (int i = 0; i < 100 && (trainer.getTree() == null || !nf3.equals(trainer.getTree().getFen())); i++) {
            Thread.sleep(50);
        }
        // The repertoire line is the analysis line up to the current move, without 2...Nc6.
        assertEquals(List.of("e4", "e5", "Nf3"), trainer.getTree().getMoves().stream().map(RepertoireTree.MoveStatus::getMove).toList());
    }
}
