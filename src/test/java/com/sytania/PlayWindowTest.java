/*
 * Walks the game screen inside the real main window. A full context is started, the window opened,
 * the game and analysis screens registered, and then the menu, the setup panel, the board and the
 * result panel are driven as a user would drive them. Widgets are looked up by their localized
 * text or style class, and each UI action runs on the JavaFX thread. The test ends by checking
 * that the game just saved is the one the analysis screen has open.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sytania.Connector.ConnectorStatus;
import it.chesslab.chessboard.Chess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GAME screen in the main window: from the setup panel to the saved game in the analysis. */
class PlayWindowTest {

    /**
     * Temporary install folder; the property set in the test points the beans at it.
     */
    @TempDir
    Path dir;

    @AfterEach
    void close() {
        // The screen is closed before the context it uses, and the install property is cleared
        // last so it does not leak into other tests.
        ModeManager.getInstance().closeMode(true);
        EventDispatcher.getInstance().closeContext();
        System.clearProperty("install.path");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        ShellTest.await(condition, 200);
    }

    /**
     * Finds a button whose text equals the message for the key, on the FX thread; orElseThrow
     * fails the test when no button has that text.
     */
    private static Button button(AppIcons icons, String key) throws Exception {
        return ShellTest.fx(() -> (Button) icons.getRoot().lookupAll(".button").stream()
                .filter(node -> Messages.get(key).equals(((Button) node).getText())).findFirst().orElseThrow());
    }

    /**
     * Searches every menu of the window's top bar; menu items are matched against
     * Widgets.labelWithoutMnemonic for the key, not against Messages.get as buttons are.
     */
    private static MenuItem menuItem(AppIcons icons, String key) throws Exception {
        return ShellTest.fx(() -> ((MenuBar) ((BorderPane) icons.getRoot()).getTop()).getMenus().stream()
                .flatMap(menu -> menu.getItems().stream())
                .filter(item -> Widgets.labelWithoutMnemonic(key).equals(item.getText())).findFirst().orElseThrow());
    }

    @Test
    void setupStartsTheGameTheMenuResignsItAndItsResultOpensInTheAnalysis() throws Exception {
        System.setProperty("install.path", dir.toString());
        Files.writeString(dir.resolve("sytania.properties"), "PGN_PLAYER_NAME=Utente\nDATA_FOLDER=" + dir.resolve("data") + "\n");
        BeanContext context = new BeanContext() {
        };
        // Only the message files of the primary language are loaded, so the labels looked up below
        // are in that language.
        context.register(new PropertiesConfig(AppLanguage.getPrimary().getMessageResourcePaths(),
                new File[] {dir.resolve("sytania.properties").toFile()}));
        EboardService game = new EboardService();
        ScoresheetGameState analysis = new ScoresheetGameState();
        for (Object bean : new Object[] {new EngineStatus2(), new EboardManager(), new PositionBuilder(), game,
                new SessionState(), new StudyState(), new LibraryState(), analysis, new AppSettings(),
                new ExternalSettings(dir.resolve("state.properties").toFile()), new EngineRegistry(), new EngineStatus(),
                new ChessAnalysisController(), new ThreatEvaluator(), new OpeningTree2(), new OpeningTreeState(),
                new ExerciseArchive(), new ExerciseLibrary(), new InternalEngineAnalysis(), new SearchTimeEngine(),
                new EntryLimit(), new EngineManager(), new UciEngine(), new Connector(), new ClockState(),
                new EngineAnalyzer(), new PuzzleCatalog(), new PuzzleSelector(), new PuzzleHistory(), new GameSession(),
                new ClockState2(), new LichessActions(), new RepertoireTrainer()}) {
            context.register(bean);
        }
        EventDispatcher.getInstance().setContext(context);
        assertFalse(EventDispatcher.getInstance().startContext().hasErrors());
        AppIcons icons = ShellTest.openWindow();
        ModeManager.getInstance().register(new GameScreenController());
        ModeManager.getInstance().register(new AnalysisMode());
        // The window starts on the analysis screen; the game is started from there, and the
        // Analyse button returns to it at the end.
        ModeManager.getInstance().switchMode("ANALYZE", new HashMap<>());

        // Play › New shows the setup; its Play button starts the game with White to the user.
        MenuItem newGame = menuItem(icons, "MENU_PLAY_NEW");
        ShellTest.fx(() -> {
            newGame.fire();
            return null;
        });
        Button play = button(icons, "BUTTON_PLAY_SETUP_PLAY");
        ShellTest.fx(() -> {
            play.fire();
            return null;
        });
        // The setup gives White to the user, so the game waits on the user at once, with no engine
        // move first.
        assertEquals(ConnectorStatus.WAITING_USER_MOVE, game.getStatus());
        // The board's move validator is what a drag calls; calling pieceMoved on it plays 1.e4
        // without mouse events.
        BoardListener.MoveResolver board = ShellTest.fx(() -> ((BoardView) ChessController.getInstance().listener()).getMoveValidator());
        ShellTest.fx(() -> board.pieceMoved(Chess.getSquare("e2"), Chess.getSquare("e4")));

        // Play › Resign, confirmed: the loss is under the board and the game is saved.
        MenuItem resign = menuItem(icons, "MENU_PLAY_RESIGN");
        // Posted with runLater rather than run through ShellTest.fx, so the test thread stays free
        // to wait for the confirmation dialog the item opens and press OK.
        Platform.runLater(resign::fire);
        Button confirm = ShellTest.awaitNode(Button.class, Messages.get("DIALOG_OK"));
        ShellTest.fx(() -> {
            confirm.fire();
            return null;
        });
        await(() -> game.getStatus() == ConnectorStatus.END);
        // The await only covers the status; the pause gives the result panel time to show the
        // result before its label is read.
        Thread.sleep(200);
        assertEquals("0-1", game.getResult().toString());
        // The label must hold the loss message filled in with the 0-1 result.
        assertEquals(Messages.getWithParams("GAME_PANEL_RESULT_LOST", java.util.Map.of("RESULT", "0-1")),
                ShellTest.fx(() -> ((Label) icons.getRoot().lookup(".game-result-title")).getText()));

        // Analyse: the saved own game opens in the analysis.
        Button analyze = button(icons, "BUTTON_GAME_PANEL_ANALYZE");
        ShellTest.fx(() -> {
            analyze.fire();
            return null;
        });
        assertEquals("ANALYZE", ModeManager.getInstance().getCurrentMode().getName());
        // Both sides use canonical paths, so the check does not depend on how the temporary path
        // is spelled; the analysis keeps the source file under PGN_FILE_PATH_KEY.
        assertEquals(game.getScoresheetFile().getCanonicalPath(),
                analysis.getCursor().getGame().getExtraProperties().get(PgnFiles.PGN_FILE_PATH_KEY));
    }
}
