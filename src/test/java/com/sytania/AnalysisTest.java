/*
 * Tests the analysis screen end to end against a fresh bean context built for each test. Before
 * each test the setup registers the beans with the shared EventDispatcher and starts the context,
 * builds the AppIcons window on the FX thread, and registers a new AnalysisMode with ModeManager.
 * Each test opens the mode with openModeWith and then drives it through its methods or dispatched
 * tasks. It checks the scoresheet's labels, the cursor and the PGN files read back with
 * PgnFiles.loadGames. Calls that open a dialog run on their own thread, while the test finds the
 * dialog's buttons with ShellTest.awaitNode, fires them on the FX thread and joins the thread with
 * a 10-second timeout.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The analysis screen's jobs in the main window: through AnalysisMode, the board's move resolver,
 * the tasks it dispatches and AppSettings.
 */
class AnalysisTest {

    /**
     * Two games: the first has a sibling variation 1...c5 2.Nf3 beside 1...e5, and the second is
     * only 1.d4, so a save of the first game can be checked by the file still ending with "1. d4
     * *".
     */
    private static final String PGN = """
            [Event "Club"]
            [White "A"]
            [Black "B"]
            [Result "*"]

            1. e4 e5 (1... c5 2. Nf3) 2. Nf3 *

            [Event "Second"]
            [Result "*"]

            1. d4 *

            """;

    /**
     * A new folder for each test holds the properties files, the PGN files and the data folder.
     */
    @TempDir
    Path dir;

    /**
     * This same instance is registered in the context, so the tests read the cursor the mode
     * moves.
     */
    private final ScoresheetGameState state = new ScoresheetGameState();
    private final EventDispatcher dispatcher = EventDispatcher.getInstance();
    private AppIcons window;
    private AnalysisMode mode;

    @BeforeAll
    static void startToolkit() {
        ShellTest.startToolkit();
    }

    @BeforeEach
    void start() throws Exception {
        BeanContext context = new BeanContext() {
        };
        // The configuration and the external settings point at files in the temporary folder;
        // every bean is registered before startContext runs.
        for (Object bean : new Object[] {
                new PropertiesConfig(AppLanguage.getPrimary().getMessageResourcePaths(),
                        new File[] {dir.resolve("sytania.properties").toFile()}),
                state, new PositionBuilder(), new AppSettings(), new RecentPgnFiles(),
                new ExternalSettings(dir.resolve("state.properties").toFile()), new EngineRegistry(),
                new EngineStatus(), new ChessAnalysisController(), new ThreatEvaluator(),
                new OpeningTree2(), new OpeningTreeState(), new EngineStatus2(), new EboardManager(), new SessionState(), new StudyState(), new LibraryState(), new EboardService(),
                new GameSession(), new ClockState2(), new LichessActions(), new RepertoireTrainer(), new ClockState()}) {
            context.register(bean);
        }
        dispatcher.setContext(context);
        dispatcher.startContext();
        // Built on the FX thread; UiHandler gets its instance for this window before icons.init
        // runs.
        window = ShellTest.fx(() -> {
            AppIcons icons = new AppIcons(new Stage(), Theme2.LIGHT);
            UiHandler.setInstance(new AppSettings3(icons, () -> {
            }));
            icons.init();
            return icons;
        });
        mode = new AnalysisMode();
        ModeManager.getInstance().register(mode);
    }

    @AfterEach
    void close() {
        // Closes the mode left open on the shared ModeManager, so the next test starts with no
        // open mode.
        ModeManager.getInstance().closeMode(true);
    }

    private ScoresheetPosition cursor() {
        return state.getCursor().getPosition();
    }

    /**
     * The notation of the move that led to the cursor's position.
     */
    private String san() {
        return cursor().getParentMove().getNotation();
    }

    private File pgn(String name, String text) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        return file;
    }

    /** The texts of the scoresheet's labels, the current move marked with *. */
    private List<String> scoresheet() throws Exception {
        // applyCss runs on the FX thread before the lookup, so the labels' style classes are
        // current when move-current is read.
        return ShellTest.fx(() -> {
            window.getRoot().applyCss();
            return window.getRoot().lookupAll(".move");
        }).stream()
                .map(node -> (Label) node)
                .filter(Label::isVisible)
                .map(label -> label.getStyleClass().contains("move-current") ? "*" + label.getText() : label.getText())
                .toList();
    }

    @Test
    void opensAPgnNavigatesEditsTheTreeAndSavesIt() throws Exception {
        File file = pgn("games.pgn", PGN);
        Map<String, Object> params = new HashMap<>();
        params.put(AnalysisMode.PGN_FILES_KEY, new File[] {file});
        ModeManager.getInstance().openModeWith(AnalysisMode.ANALYZE_MODE, params);
        // The board is the listener ChessController holds; the empty fx call waits until the FX
        // tasks queued before it have run, so the board's state is read after the update.
        BoardView board = (BoardView) ChessController.getInstance().listener();
        ShellTest.fx(() -> null);
        assertEquals(new CompletePosition(), ShellTest.fx(() -> board.getState().getPosition()));
        // The main line is e4 e5 Nf3 and the variation 1...c5 2.Nf3 appears after e5; the knight
        // is shown as a figurine.
        assertEquals(List.of("1.e4", "e5", "1...c5", "2.♘f3", "2.♘f3"), scoresheet());

        // keys, the sibling variation and a click on a move of the scoresheet
        mode.onKey(KeyHandler.KeyAction.END);
        // END leaves the cursor on the last main move 2.Nf3, ARROW_LEFT takes it back to e5, and
        // ARROW_DOWN moves to the sibling c5.
        mode.onKey(KeyHandler.KeyAction.ARROW_LEFT);
        mode.onKey(KeyHandler.KeyAction.ARROW_DOWN);
        assertEquals("c5", san());
        mode.setAnnotation(1);
        assertEquals("e4", san());
        assertEquals(List.of("*1.e4", "e5", "1...c5", "2.♘f3", "2.♘f3"), scoresheet());

        // a third answer played on the board becomes the main line, with a comment and a NAG
        assertEquals("d5", ShellTest.fx(() -> board.getMoveValidator()
                .pieceMoved(Chess.getSquare("d7"), Chess.getSquare("d5"))).getNotation());
        // After 1.e4 the position already has e5 and c5, so d5 is the third answer, at index 2,
        // until promoteVariant makes it the main line.
        assertEquals(2, cursor().getScoresheetVariant().getIndex());
        mode.promoteVariant();
        mode.setComment("Scandinava");
        mode.toggleNag(1);
        assertTrue(mode.isGameModified());
        // The NAG of toggleNag(1) is shown as "!" after d5, and the old lines follow as variations
        // numbered 1...
        assertEquals(List.of("1.e4", "*d5!", "Scandinava", "1...e5", "2.♘f3", "1...c5", "2.♘f3"), scoresheet());

        // After the save, the file read back has d5, e5 and c5 in that order after 1.e4, and the
        // second game is unchanged at the end of the file.
        mode.saveGameIfNeeded();
        assertFalse(mode.isGameModified());
        List<Scoresheet> games = PgnFiles.loadGames(new File[] {file}, false);
        ScoresheetPosition e4 = games.get(0).getRootPosition().getMainChild();
        assertEquals(List.of("d5", "e5", "c5"), List.of(e4.getMoves()).stream().map(m -> m.getNotation()).toList());
        assertEquals("Scandinava", e4.getMainChild().getComment());
        assertArrayEquals(new int[] {1}, e4.getMainChild().getParentMove().getNags());
        assertEquals("1. d4 *", Files.readString(file.toPath()).trim().lines().toList().getLast());

        // Edit › Game data: the tags dialog, then the game saved with the new event
        Thread editing = new Thread(mode::saveGame);
        editing.start();
        Button ok = ShellTest.awaitNode(Button.class, Messages.get("DIALOG_OK"));
        ShellTest.fx(() -> {
            ok.getScene().getRoot().lookupAll(".text-field").stream().map(node -> (TextField) node)
                    .filter(field -> field.getText().equals("Club")).findFirst().orElseThrow().setText("Torneo");
            ok.fire();
            return null;
        });
        editing.join(10_000);
        assertEquals("Torneo", PgnFiles.loadGames(new File[] {file}, false).getFirst().getTag("Event"));
    }

    @Test
    void theEraserClearsTheMarksAndKeepsCommentsAndNags() throws Exception {
        // The comment holds csl and cal marks beside its text, and the move carries the NAG $1.
        File file = pgn("marks.pgn", "[Event \"Club\"]\n\n1. e4 $1 {Buona [%csl Gd4][%cal Ge2e4]} e5 *\n\n");
        ModeManager.getInstance().openModeWith(AnalysisMode.ANALYZE_MODE,
                new HashMap<>(Map.of(AnalysisMode.PGN_FILES_KEY, new File[] {file})));
        // clearBoard asks for confirmation with a dialog that OK accepts; afterwards only the
        // marks are gone.
        Thread clearing = new Thread(mode::clearBoard);
        clearing.start();
        Button ok = ShellTest.awaitNode(Button.class, Messages.get("DIALOG_OK"));
        ShellTest.fx(() -> {
            ok.fire();
            return null;
        });
        clearing.join(10_000);
        ScoresheetPosition e4 = state.getCursor().getGame().getRootPosition().getMainChild();
        assertEquals("Buona", e4.getComment());
        assertArrayEquals(new int[] {1}, e4.getParentMove().getNags());
        assertNull(e4.getTag("csl"));
        assertNull(e4.getTag("cal"));
    }

    @Test
    void tagsDialogSaysWhatIsWrongWithAnEloOrADate() throws Exception {
        // The Elo field is the text field with four preferred columns; 9999 lies outside the range
        // the message states.
        assertEquals("L'Elo va da 1 a 3500.", tagsAlert(root -> root.lookupAll(".text-field").stream()
                .map(node -> (TextField) node).filter(field -> field.getPrefColumnCount() == 4).findFirst()
                .orElseThrow().setText("9999")));
        // A day that February lacks is refused, also after the picker of a dated game commits the
        // text on leaving it.
        assertEquals("Data non valida.", tagsAlert(root -> {
            // The picker first gets a valid date, so the test checks that the committed text
            // 31/02/2020 is refused instead of the earlier value being kept.
            DatePicker date = (DatePicker) root.lookup(".date-picker");
            date.setValue(LocalDate.of(2020, 5, 10));
            date.getEditor().setText("31/02/2020");
            date.commitValue();
        }));
        // An Elo tag that isn't a number, read from a file, is refused as well, and a file's date
        // with a day that February lacks leaves the picker empty.
        assertEquals("SCORESHEET_ELO_INVALID", ScoresheetTags.check("A", "-", "B", "", "", "", "").getFirst().messageKey());
        assertNull(ShellTest.fx(() -> {
            DatePicker date = DatePickers.create();
            DatePickers.setDate(date, "2020.02.31");
            return date.getValue();
        }));
    }

    /** The alert's text after the edit in the tags dialog of a game's save and a click on OK. */
    private String tagsAlert(Consumer<Parent> edit) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put(AnalysisMode.PGN_FILES_KEY, new File[] {pgn("games.pgn", PGN)});
        ModeManager.getInstance().openModeWith(AnalysisMode.ANALYZE_MODE, params);
        Thread editing = new Thread(mode::saveGame);
        editing.start();
        Button ok = ShellTest.awaitNode(Button.class, Messages.get("DIALOG_OK"));
        ShellTest.fx(() -> {
            edit.accept(ok.getScene().getRoot());
            return null;
        });
        // The check opens its alert, and the next task runs in the alert's event loop.
        Platform.runLater(ok::fire);
        // Finds the dialog-message label in any open window, hides both the alert and the tags
        // dialog so that saveGame can return, and gives back the alert's text.
        String shown = ShellTest.fx(() -> {
            Label message = (Label) Window.getWindows().stream().map(window -> window.getScene().getRoot()
                    .lookup(".dialog-message")).filter(node -> node != null).findFirst().orElseThrow();
            message.getScene().getWindow().hide();
            ok.getScene().getWindow().hide();
            return message.getText();
        });
        editing.join(10_000);
        return shown;
    }

    @Test
    void refusesAFileWithTooManyGamesAndPastesAFen() throws Exception {
        ModeManager.getInstance().openModeWith(AnalysisMode.ANALYZE_MODE, new HashMap<>());
        // MAX_PLIES + 1 games of one ply each exceed the limit, so opening the file leaves no
        // current PGN file and doesn't add it to the recent files.
        File big = pgn("big.pgn", "[Event \"x\"]\n\n1. e4 *\n\n".repeat(PgnFiles.MAX_PLIES + 1));
        mode.openRecentPgnFile(big);
        assertNull(state.getPgnFile());
        assertFalse(mode.getRecentPgnFiles().contains(big));

        String fen = "4k3/8/8/8/8/8/4P3/4K3 w - - 0 1";
        // The clipboard is set on the FX thread; pasteFromClipboard then has to set both the
        // cursor and the board to this FEN.
        ShellTest.fx(() -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(fen);
            return Clipboard.getSystemClipboard().setContent(content);
        });
        mode.pasteFromClipboard();
        assertEquals(fen, cursor().getFen());
        BoardView board = (BoardView) ChessController.getInstance().listener();
        ShellTest.fx(() -> null);
        assertEquals(fen, ShellTest.fx(() -> ((CompletePosition) board.getState().getPosition()).getFen()));
    }

    @Test
    void opensTheSelectedLibraryGamesOnly() throws Exception {
        // The data folder is set inside the temporary folder before fileInGamesDirectory places
        // the three games there.
        dispatcher.getContext().getBean(PropertiesConfig.class).set("DATA_FOLDER", dir.resolve("data").toString());
        List<GameRecord2> games = new ArrayList<>();
        for (String move : List.of("e4", "d4", "c4")) {
            File file = PgnGames.fileInGamesDirectory(move + ".pgn");
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), "[SytaniaSource \"x\"]\n[Result \"*\"]\n\n1. " + move + " *\n");
            games.add(new GameRecord2(move + ".pgn", 0, null, null, "A", "B", 0, 0, null, null, null, 1, (byte) 0, 0, null));
        }
        ModeManager.getInstance().openModeWith(AnalysisMode.ANALYZE_MODE, new HashMap<>());
        // Of the three records, only the first two are passed as the selection, so two games are
        // opened.
        new LibraryMode().placeGames(games, games.subList(0, 2));
        assertEquals(2, state.getGames().size());
    }

    @Test
    void setsAPositionWithThePositionEditor() throws Exception {
        ModeManager.getInstance().openModeWith(AnalysisMode.ANALYZE_MODE, new HashMap<>());
        // analyzeCurrentPosition opens the position editor and waits for it, so it runs on its own
        // thread.
        Thread editing = new Thread(mode::analyzeCurrentPosition);
        editing.start();
        Button clear = ShellTest.awaitNode(Button.class, Messages.get("BUTTON_COMPLETE_POSITION_DIALOG_CLEAR"));
        Button ok = ShellTest.awaitNode(Button.class, Messages.get("DIALOG_OK"));
        ShellTest.fx(() -> {
            clear.fire();
            return null;
        });
        // an empty board is no position: OK waits
        assertTrue(ShellTest.fx(ok::isDisabled));
        RadioButton black = ShellTest.awaitNode(RadioButton.class, Messages.get("COLOR_BLACK"));
        Button start = ShellTest.awaitNode(Button.class, Messages.get("BUTTON_COMPLETE_POSITION_DIALOG_START_POSITION"));
        // The start position with Black to move yields the initial FEN with "b" as the side to
        // move.
        ShellTest.fx(() -> {
            start.fire();
            black.fire();
            ok.fire();
            return null;
        });
        editing.join(10_000);
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR b KQkq - 0 1", cursor().getFen());
    }

    @Test
    void promotionWaitsForThePieceAndSaveAsWritesANewFile() throws Exception {
        // The game starts from a position with a white pawn on a7, so a7-a8 is a promotion.
        dispatcher.dispatch(new PositionSaveTask(new CompletePosition("7k/P7/8/8/8/8/8/K7 w - - 0 1")));
        int a7 = Chess.getSquare("a7");
        int a8 = Chess.getSquare("a8");
        // With -1 as the piece, the task reports the promotion as undefined and makes no move, so
        // the cursor stays at the root; with 1 the move is made as a8=Q+.
        assertTrue(dispatcher.dispatch(new MakeMoveTask(a7, a8, -1)).isPromotionUndefined());
        assertTrue(cursor().isRoot());
        assertEquals("a8=Q+", dispatcher.dispatch(new MakeMoveTask(a7, a8, 1)).getNotation());
        // The unsaved new game yields DIALOG_SCORESHEET_TAGS as its save status.
        assertEquals(AppSettings.SaveStatus.DIALOG_SCORESHEET_TAGS, dispatcher.dispatch(new FetchStatusTask()));

        File file = dir.resolve("new.pgn").toFile();
        // FileSelectTask saves the game into new.pgn and makes that file the current PGN file.
        dispatcher.dispatch(new FileSelectTask(file));
        assertEquals(file, state.getPgnFile());
        Scoresheet saved = PgnFiles.loadGames(new File[] {file}, false).getFirst();
        assertEquals("a8=Q+", saved.getRootPosition().getMainChild().getParentMove().getNotation());
        // deleting the move and undoing the changes takes the saved game again
        dispatcher.dispatch(new RedoTask());
        assertTrue(cursor().isLeaf() && state.isDirty());
        // ReloadTask reads the saved file back, so the cursor has the promotion move as its one
        // child again.
        dispatcher.dispatch(new ReloadTask());
        assertEquals(1, cursor().getNumberOfChildren());
    }
}
