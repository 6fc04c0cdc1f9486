/*
 * Drives electronic-board support end to end. EboardManager builds a driver from a factory, the
 * driver reads board states, and the program turns them into positions, analysis or game moves,
 * commands and connection status. One test talks to FakeDgt, a DGT board simulated over an
 * in-memory byte queue; two use the SimulatedEboard dialog on the JavaFX thread. Before each test
 * a full bean context is registered and started, a listener collects EBOARD_COMMAND events and a
 * window is opened. After each test the mode is closed and the context shut, because the mode
 * manager and dispatcher are singletons shared by every test.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytania.Connector.ConnectorStatus;
import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Piece;
import it.chesslab.chessboard.Position;
import it.chesslab.chessboard.SimplePosition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.scene.control.Button;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The electronic board as EboardManager drives it: a DGT board over a fake serial channel. */
class EboardTest {

    @TempDir
    Path dir;

    /**
     * Connection state and the position last read from the board, which the tests poll.
     */
    private final EngineStatus2 session = new EngineStatus2();
    private final EboardManager manager = new EboardManager();
    /**
     * EboardEvent values of each EBOARD_COMMAND notification, in arrival order.
     */
    private final List<EboardEvent> commands = new ArrayList<>();
    /**
     * Analysis board whose position the simulated-board tests wait on.
     */
    private final PositionBuilder board = new PositionBuilder();
    /**
     * Game service whose status and scoresheet show how the game against the engine advances.
     */
    private final EboardService game = new EboardService();
    /**
     * Window handle from ShellTest.openWindow, used to find the rail's e-board indicator and to
     * build each PreviewBridge.
     */
    private AppIcons icons;

    /** A DGT board on the other end of the channel: it answers the probe and sends its pieces when asked. */
    static final class FakeDgt implements Transport {
        /** Piece codes of K, Q, R, B, N, P in white; black adds 6. */
        private static final int[] CODES = {5, 6, 2, 4, 3, 1};
        /**
         * Bytes waiting for the driver, held as unsigned values from 0 to 255; write fills the
         * queue and read drains it.
         */
        private final BlockingQueue<Integer> out = new LinkedBlockingQueue<>();
        /**
         * The physical board as the fake reports it. It is volatile so that a replacement made by
         * the test thread is seen by whichever thread calls write.
         */
        volatile Position board = new CompletePosition();
        /**
         * When set, board requests get no answer, which is how a board that stops sending is
         * simulated.
         */
        volatile boolean silent;

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public int read() throws java.io.IOException {
            try {
                // Waits at most 20 ms and returns -1 when nothing is queued, so a read never
                // blocks for long.
                Integer b = out.poll(20, TimeUnit.MILLISECONDS);
                return b == null ? -1 : b;
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
        }

        @Override
        public void write(byte[] bytes) {
            // Only the first byte of each request decides the reply; unknown requests get none.
            switch (bytes[0]) {
                case 0x45 -> send(0x91, "12345".getBytes(StandardCharsets.US_ASCII));
                case 0x47 -> send(0x92, "DGT Projects".getBytes(StandardCharsets.US_ASCII));
                case 0x42 -> {
                    if (!silent) {
                        // Index 0 of the dump is a8 and index 63 is h1. With a1 as 0, i = 0 maps
                        // to (7 - 0) * 8 + 0 = 56 and i = 63 maps to 0 * 8 + 7 = 7. Each byte is
                        // the white code from CODES plus 6 for colour 1, or 0 for an empty square.
                        byte[] dump = new byte[64];
                        for (int i = 0; i < 64; i++) {
                            Piece piece = board.getPiece((7 - i / 8) * 8 + i % 8);
                            dump[i] = (byte) (piece == null ? 0 : CODES[piece.getType()] + 6 * piece.getColor());
                        }
                        send(0x86, dump);
                    }
                }
                default -> { }
            }
        }

        private void send(int code, byte[] payload) {
            // The length counts the payload and the three header bytes, split into seven-bit
            // halves. A 64-byte dump has size 67, sent as 0 then 67.
            int size = payload.length + 3;
            out.add(code);
            out.add(size >> 7);
            out.add(size & 0x7F);
            for (byte b : payload) {
                // Masking makes negative bytes queue as 128 to 255, the range read hands back.
                out.add(b & 0xFF);
            }
        }

        @Override
        public void close() {
        }

        @Override
        public String getName() {
            return "DGT USB (COM9)";
        }
    }

    @BeforeEach
    void start() throws Exception {
        // Points install.path at the temp folder so the program finds this test's files there.
        System.setProperty("install.path", dir.toString());
        // PGN_PLAYER_NAME and DATA_FOLDER are written before the config bean reads the file.
        Files.writeString(dir.resolve("sytania.properties"), "PGN_PLAYER_NAME=Utente\nDATA_FOLDER=" + dir.resolve("data") + "\n");
        BeanContext context = new BeanContext() {
        };
        context.register(new PropertiesConfig(AppLanguage.getPrimary().getMessageResourcePaths(),
                new File[] {dir.resolve("sytania.properties").toFile()}));
        // The beans that the game, analysis and e-board code take from the context. The fields
        // above are registered here too, so the tests inspect the same instances the program uses.
        for (Object bean : new Object[] {session, manager, board, game, new SessionState(), new StudyState(), new LibraryState(),
                new ScoresheetGameState(), new AppSettings(), new ExternalSettings(dir.resolve("state.properties").toFile()),
                new EngineRegistry(), new EngineStatus(), new ChessAnalysisController(), new ThreatEvaluator(),
                new OpeningTree2(), new OpeningTreeState(), new ExerciseArchive(), new ExerciseLibrary(),
                new InternalEngineAnalysis(), new SearchTimeEngine(), new EntryLimit(), new EngineManager(), new UciEngine(),
                new Connector(), new ClockState(), new EngineAnalyzer(), new PuzzleCatalog(), new PuzzleSelector(),
                new PuzzleHistory(), new GameSession(), new ClockState2(), new LichessActions(), new RepertoireTrainer()}) {
            context.register(bean);
        }
        EventDispatcher.getInstance().setContext(context);
        // The context must start without errors before the listener and the window are added.
        assertFalse(EventDispatcher.getInstance().startContext().hasErrors());
        EventDispatcher.getInstance().addListener("EBOARD_COMMAND", e -> commands.add((EboardEvent) e.getNewValue()));
        // Opens the main window; its root holds the e-board indicator looked up later.
        icons = ShellTest.openWindow();
    }

    @AfterEach
    void close() {
        // The screens stay registered in the one ModeManager: the next test starts from none.
        ModeManager.getInstance().closeMode(true);
        // Closing the context lets the next test install a fresh one in the shared dispatcher.
        EventDispatcher.getInstance().closeContext();
        System.clearProperty("install.path");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls the condition through ShellTest with a limit of 600.
        ShellTest.await(condition, 600);
    }

    /**
     * Builds the position a hand would leave after moving one piece, for the boards to report.
     */
    private static SimplePosition after(Position position, String from, String to) {
        SimplePosition next = new SimplePosition(position);
        next.movePiece(Chess.getSquare(from), Chess.getSquare(to));
        return next;
    }

    @Test
    void dgtBoardDumpsBecomeTheGamesMovesTheKingGestureACommandAndSilenceALostConnection() throws Exception {
        FakeDgt dgt = new FakeDgt();
        List<String> opened = new ArrayList<>();
        // The factory ignores the model and returns a DGT connection with three parts: a port
        // opener that records each name and hands back the fake, a port lister offering only COM9,
        // and a third supplier that returns an empty string.
        manager.configure(model -> new DgtBoardConnection(name -> {
            opened.add(name);
            return dgt;
        }, () -> List.of("COM9"), () -> ""), EboardModel.DGT);
        // Nothing is connected until the manager is asked whether a board is available.
        assertFalse(session.getEngine().isConnected());
        GameScreenController screen = new GameScreenController();
        ModeManager.getInstance().register(screen);
        ModeManager.getInstance().register(new AnalysisMode());
        ModeManager.getInstance().switchMode("GAME", new HashMap<>());

        // The connection dialog's check: the probe finds the board on the listed port.
        assertTrue(manager.isAvailable());
        // Exactly one port was opened, and the fake's name becomes the reported port.
        assertEquals(List.of("COM9"), opened);
        assertTrue(session.getEngine().isConnected());
        assertEquals("DGT USB (COM9)", session.getEngine().getPort());
        // The first dump, the start position, becomes the session position.
        await(() -> session.getPosition() != null && Chess.equalsPositions(session.getPosition(), new CompletePosition()));

        // The king lifted and put back on e1: no position change, one command on e1.
        SimplePosition lifted = new SimplePosition(new CompletePosition());
        // Lifting the king removes it from the dump. The 800 ms pause lets the driver read the
        // lifted board before it is restored.
        lifted.removePiece(Chess.getSquare("e1"));
        dgt.board = lifted;
        Thread.sleep(800);
        dgt.board = new CompletePosition();
        await(() -> !commands.isEmpty());
        // The lift and return become one command on e1, not a change of position.
        assertEquals(Chess.getSquare("e1"), commands.get(0).getSquare());
        assertTrue(Chess.equalsPositions(session.getPosition(), new CompletePosition()));

        // A game against the engine with White, the board in the start position: it starts at once.
        GameLoadResult setup = new GameLoadResult();
        // Selects the first opponent, plays White with no opening book and loads the game. The
        // board already shows the start, so the game waits for the user's move at once.
        assertTrue(setup.select(0));
        setup.prepare();
        setup.setColor(0);
        setup.setBookEnabled(false);
        setup.load();
        screen.start(setup);
        assertEquals(ConnectorStatus.WAITING_USER_MOVE, game.getStatus());

        // 1. e4 played on the board is the user's move; the engine answers.
        Position e4 = after(new CompletePosition(), "e2", "e4");
        dgt.board = e4;
        // The board's new position is read first. The game then returns to waiting with white to
        // move and a non-root scoresheet only after the engine has replied.
        await(() -> Chess.equalsPositions(session.getPosition(), e4));
        await(() -> game.getStatus() == ConnectorStatus.WAITING_USER_MOVE
                && !game.getScoresheet().getPosition().isRoot() && game.getScoresheet().getPosition().getActiveColor() == 0);
        // Re-reading the scoresheet FEN confirms that the game record has the pawn on e4 and e2
        // empty.
        CompletePosition played = new CompletePosition(game.getScoresheet().getPosition().getFen());
        assertEquals(e4.getPiece(Chess.getSquare("e4")), played.getPiece(Chess.getSquare("e4")));
        assertNull(played.getPiece(Chess.getSquare("e2")));

        // A board that stops sending its pieces is lost.
        ((DgtBoardConnection) manager.getDriver()).timeoutMs = 600;
        dgt.silent = true;
        // With no dumps arriving, the session reports the connection lost and no longer connected.
        await(session::isConnectionLost);
        assertFalse(session.getEngine().isConnected());
    }

    @Test
    void simulatedBoardMovesReachTheAnalysisAndAnUnreachablePositionIsMarkedOnTheRail() throws Exception {
        // The boolean is true only for the SIMULATED model, so this board is built with true.
        manager.configure(model -> new SimulatedEboard(new PreviewBridge(icons), model == EboardModel.SIMULATED),
                EboardModel.SIMULATED);
        ModeManager.getInstance().register(new AnalysisMode());
        ModeManager.getInstance().switchMode("ANALYZE", new HashMap<>());
        // Looked up on the FX thread, like every access to scene nodes here.
        Button indicator = ShellTest.fx(() -> (Button) icons.getRoot().lookup(".eboard-indicator"));

        // Connecting opens the simulated board in the start position, the one the analysis shows.
        assertTrue(manager.isAvailable());
        // The indicator's tooltip shows the sync state: synchronized, different or disconnected.
        await(() -> tooltip(indicator).equals(Messages.get("MODE_RAIL_EBOARD_TOOLTIP_SYNCHRONIZED")));
        SimulatedEboard simulated = (SimulatedEboard) manager.getDriver();
        // The simulation opens as its own window, an EboardSimulationDialog.
        assertTrue(ShellTest.fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof EboardSimulationDialog)));

        // A move on the board is played in the analysis.
        Position e4 = after(new CompletePosition(), "e2", "e4");
        // Edits to the simulated board go through the FX thread because the board lives in a
        // dialog.
        ShellTest.fx(() -> {
            simulated.movePiece(Chess.getSquare("e2"), Chess.getSquare("e4"));
            return null;
        });
        // The move reaches the analysis board, and the indicator returns to synchronized.
        await(() -> Chess.equalsPositions(board.getPosition(), e4));
        await(() -> tooltip(indicator).equals(Messages.get("MODE_RAIL_EBOARD_TOOLTIP_SYNCHRONIZED")));

        // A pawn taken off the board: no move reaches that position, the analysis keeps its own and
        // the rail says the board is elsewhere.
        ShellTest.fx(() -> {
            simulated.removePiece(Chess.getSquare("d2"));
            return null;
        });
        await(() -> tooltip(indicator).equals(Messages.get("MODE_RAIL_EBOARD_TOOLTIP_DIFFERENT")));
        // Waits 2 s so that a change wrongly applied would have time to reach the analysis before
        // the check that it kept e4.
        Thread.sleep(2000);
        assertTrue(Chess.equalsPositions(board.getPosition(), e4));

        // Disconnecting closes the simulated board.
        ShellTest.fx(() -> {
            // Runs on the FX thread because stopping closes the dialog window.
            manager.stopDriver();
            return null;
        });
        await(() -> tooltip(indicator).equals(Messages.get("MODE_RAIL_EBOARD_TOOLTIP_DISCONNECTED")));
        assertFalse(ShellTest.fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof EboardSimulationDialog)));
    }

    @Test
    void aPromotionOnTheSimulatedBoardReachesTheAnalysisAndTheGame() throws Exception {
        // The white pawn on b7 can take the black rook on a8 and promote, with white to move.
        CompletePosition start = new CompletePosition("r5k1/1P3ppp/8/8/8/8/5PPP/6K1 w - - 0 1");
        // Built with false, unlike the previous test.
        manager.configure(model -> new SimulatedEboard(new PreviewBridge(icons), false), EboardModel.SIMULATED);
        GameScreenController screen = new GameScreenController();
        ModeManager.getInstance().register(screen);
        ModeManager.getInstance().register(new AnalysisMode());
        ModeManager.getInstance().switchMode("ANALYZE", new HashMap<>());
        // Sets the analysis to start before the board connects.
        EventDispatcher.getInstance().dispatch(new PositionSaveTask(start));

        // Connecting with the analysis on a position where a pawn can promote opens the simulated board.
        assertTrue(manager.isAvailable());
        assertTrue(ShellTest.fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof EboardSimulationDialog)));
        SimulatedEboard simulated = (SimulatedEboard) manager.getDriver();
        ShellTest.fx(() -> {
            // Rebuilds the simulated board square by square from start, so it matches the analysis
            // whatever it opened with.
            simulated.clearBoard();
            for (int square = 0; square < 64; square++) {
                if (start.getPiece(square) != null) {
                    simulated.addPiece(square, start.getPiece(square).getType(), start.getPiece(square).getColor());
                }
            }
            return null;
        });

        // bxa8=N made on the board is played in the analysis.
        int a8 = Chess.getSquare("a8");
        // bxa8=N by hand: the pawn moves onto a8, then a white knight, type 4 in the K, Q, R, B,
        // N, P order, is set there.
        Runnable promote = () -> {
            simulated.movePiece(Chess.getSquare("b7"), a8);
            simulated.addPiece(a8, 4, 0);
        };
        ShellTest.fx(() -> {
            promote.run();
            return null;
        });
        // The analysis records the capture-promotion: a knight on a8, the rook gone and black to
        // move.
        await(() -> Chess.equalsPositions(board.getPosition(), new CompletePosition("N5k1/5ppp/8/8/8/8/5PPP/6K1 b - - 0 1")));

        // A game from that position starts once the board is back in it, and the same move is the user's.
        ModeManager.getInstance().switchMode("GAME", new HashMap<>());
        GameLoadResult setup = new GameLoadResult();
        assertTrue(setup.select(0));
        setup.prepare();
        setup.setColor(0);
        setup.setBookEnabled(false);
        // The game starts from start, not from the standard position.
        setup.setPosition(start);
        setup.load();
        screen.start(setup);
        ShellTest.fx(() -> {
            // Puts the black rook (type 2) back on a8 and the white pawn (type 5) on b7 so the
            // board matches the game's start; only then does the game wait for the user.
            simulated.addPiece(a8, 2, 1);
            simulated.addPiece(Chess.getSquare("b7"), 5, 0);
            return null;
        });
        await(() -> game.getStatus() == ConnectorStatus.WAITING_USER_MOVE);
        ShellTest.fx(() -> {
            promote.run();
            return null;
        });
        // A non-root scoresheet with the game waiting again means the move was taken and the
        // engine replied.
        await(() -> game.getStatus() == ConnectorStatus.WAITING_USER_MOVE && !game.getScoresheet().getPosition().isRoot());
        Piece knight = new CompletePosition(game.getScoresheet().getPosition().getFen()).getPiece(a8);
        // The promoted piece in the game record is a white knight: type 4, colour 0.
        assertEquals(4, knight.getType());
        assertEquals(0, knight.getColor());
    }

    /**
     * Wraps ShellTest.fx's checked exception so the tooltip can be read inside BooleanSupplier
     * lambdas.
     */
    private static String tooltip(Button indicator) {
        try {
            return ShellTest.fx(() -> indicator.getTooltip().getText());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
