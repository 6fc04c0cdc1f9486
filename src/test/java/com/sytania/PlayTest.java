/*
 * Plays whole games against the computer without a window. A context of the game, engine, clock
 * and puzzle beans is started for each test, the setup builds a game, and ParseMoveCommand,
 * SkipToEndCommand, QuitCommand or EngineMoveCommand move the Connector through its statuses.
 * Moves the test plays for the computer's side count as the computer's replies and are announced
 * on GAME_MOVE_READY, while GAME_RESULT_CHANGED carries the final result. Each finished game is
 * checked both in the EboardService state and in the PGN file it saved.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytania.Connector.ConnectorStatus;
import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.GameResult;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Games against the computer as the game screen runs them: set up with GameLoadResult, played
 * through the Connector commands, timed by GameClock, answered by stockfish (the built-in engine)
 * and saved as own games.
 */
class PlayTest {

    /**
     * Install folder for each test: settings, state and the data folder with saved games all live
     * under it, so every test starts from empty files.
     */
    @TempDir
    Path install;

    private EboardService state;
    private ClockState clockState;
    /**
     * JUnit makes a new instance for each test, so these two lists only hold the events of the
     * running test; the listeners added in startContext fill them.
     */
    private final List<Object> movesReady = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();

    @BeforeEach
    void startContext() throws Exception {
        // The install path is set before any bean is built, since PropertiesConfig and
        // ExternalSettings are given files under it; closeContext clears it again.
        System.setProperty("install.path", install.toString());
        // The player name is the one the saved PGN shows for the user's colour, and DATA_FOLDER
        // keeps saved games inside the temporary folder.
        Files.writeString(install.resolve("sytania.properties"),
                "PGN_PLAYER_NAME=Utente\nDATA_FOLDER=" + install.resolve("data") + "\n");
        BeanContext context = new BeanContext() {
        };
        state = new EboardService();
        clockState = new ClockState();
        for (Object bean : new Object[] {
                new PropertiesConfig(new String[] { "/messages.properties", "/messages_it.properties" },
                        new File[] { install.resolve("sytania.properties").toFile() }),
                new ExternalSettings(install.resolve("state.properties").toFile()),
                new ExerciseArchive(), new ExerciseLibrary(),
                new EngineRegistry(), new InternalEngineAnalysis(), new SearchTimeEngine(), new EntryLimit(),
                new EngineStatus(), new ChessAnalysisController(), new ThreatEvaluator(), new EngineManager(),
                new OpeningTree2(), new UciEngine(), new Connector(), state, clockState, new PositionBuilder(),
                new PuzzleCatalog(), new PuzzleSelector(), new PuzzleHistory() }) {
            context.register(bean);
        }
        EventDispatcher.getInstance().setContext(context);
        // A bean that fails to start makes hasErrors true, and the test stops here rather than
        // failing later on an unrelated assertion.
        assertFalse(EventDispatcher.getInstance().startContext().hasErrors());
        // The listeners are added after startContext, so no event sent while the beans start lands
        // in the lists.
        EventDispatcher.getInstance().addListener("GAME_MOVE_READY", event -> movesReady.add(event.getNewValue()));
        EventDispatcher.getInstance().addListener("GAME_RESULT_CHANGED", event -> results.add(event.getNewValue()));
    }

    @AfterEach
    void closeContext() {
        EventDispatcher.getInstance().closeContext();
        System.clearProperty("install.path");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls the condition through ShellTest.await with 400 as its limit; used where the change
        // comes from another thread, such as the clock or the engine.
        ShellTest.await(condition, 400);
    }

    /** Loads and starts the game the setup panel would start with the user on {@code color}. */
    private GameInfo start(int color) {
        GameLoadResult setup = new GameLoadResult();
        // Picks the first entry of the setup list; a false return would leave nothing to start.
        assertTrue(setup.select(0));
        setup.prepare();
        setup.setColor(color);
        setup.setBookEnabled(false);
        setup.load();
        assertTrue(setup.isLoaded(), setup.getErrorMessage());
        // After AddPlayersCommand the Connector is READY; once ShowMoveNumberCommand has been
        // dispatched, the tests see a waiting status for whichever side is to move.
        EventDispatcher.getInstance().dispatch(new AddPlayersCommand(setup.getGames()));
        assertEquals(ConnectorStatus.READY, state.getStatus());
        EventDispatcher.getInstance().dispatch(new ShowMoveNumberCommand());
        return setup.getGames()[0];
    }

    private static Move move(String from, String to) {
        // The move goes through the dispatcher as a board drop would, with -1 as the last
        // argument; a null return means the move was refused.
        return EventDispatcher.getInstance().dispatch(new ParseMoveCommand(Chess.getSquare(from), Chess.getSquare(to), -1));
    }

    private static String savedGame(File file) throws Exception {
        assertNotNull(file);
        return Files.readString(file.toPath());
    }

    @Test
    void foolsMateAgainstScriptedRepliesEndsInMateAndIsSaved() throws Exception {
        // With the user on colour 1 the computer has White, so the game opens waiting for the
        // computer's move.
        GameInfo game = start(1);
        assertEquals("Motore interno", game.getDescription());
        assertEquals(ConnectorStatus.WAITING_COMPUTER_MOVE, state.getStatus());

        // The test plays the computer's move itself; it is accepted, announced once, and the turn
        // passes to the user.
        assertNotNull(move("f2", "f3"));
        assertEquals(ConnectorStatus.WAITING_USER_MOVE, state.getStatus());
        // Only the computer's moves are announced as ready.
        assertEquals(1, movesReady.size());
        // Refused because it is Black's turn and e2 holds a White pawn.
        assertNull(move("e2", "e4"));
        assertNotNull(move("e7", "e5"));
        assertNotNull(move("g2", "g4"));
        // 1.f3 e5 2.g4 Qh4 is mate, so the game ends with the user, playing Black, as the winner.
        assertNotNull(move("d8", "h4"));

        assertEquals(ConnectorStatus.END, state.getStatus());
        GameResult result = state.getResult();
        // The winner and cause are pinned as numeric codes; the saved PGN below shows the same
        // result as 0-1.
        assertEquals(1, result.getResult());
        assertEquals(0, result.getCause());
        // The list holds exactly this result, so the result event was sent once.
        assertEquals(List.of(result), results);
        String pgn = savedGame(state.getScoresheetFile());
        assertTrue(pgn.contains("[Result \"0-1\"]") && pgn.contains("[Black \"Utente\"]"), pgn);
        assertTrue(pgn.contains("Qh4#"), pgn);
        // A finished game takes no more moves.
        assertNull(move("a2", "a3"));
    }

    @Test
    void resigningRecordsTheLossAndSavesIt() throws Exception {
        start(0);
        assertNotNull(move("e2", "e4"));
        // With the user on White, SkipToEndCommand after 1.e4 records a loss for the user (0-1,
        // cause code 4) and saves the PGN with a Normal termination.
        EventDispatcher.getInstance().dispatch(new SkipToEndCommand());

        assertEquals(ConnectorStatus.END, state.getStatus());
        assertEquals("0-1", state.getResult().toString());
        assertEquals(4, state.getResult().getCause());
        assertTrue(savedGame(state.getScoresheetFile()).contains("[Termination \"Normal\"]"));
    }

    @Test
    void stoppingEndsTheGameWithoutResultOrSave() {
        start(0);
        // Quitting goes straight to END but, unlike resigning, leaves no result, no saved file and
        // no result event.
        EventDispatcher.getInstance().dispatch(new QuitCommand());

        assertEquals(ConnectorStatus.END, state.getStatus());
        assertNull(state.getResult());
        assertNull(state.getScoresheetFile());
        assertTrue(results.isEmpty());
    }

    @Test
    void flagFallEndsTheGameOnTime() throws Exception {
        GameInfo game = start(0);
        // The clock is built by hand and gets its beans through injectInto, taking them from the
        // running context.
        GameClock clock = new GameClock("GAME");
        EventDispatcher.getInstance().getContext().injectInto(clock);
        clock.setTimeControls(game.getTimeLimits(), game.getIncrementTimes());
        // A one-element array lets the lambda below read a time the test changes afterwards, so
        // the clock sees only this time and not the wall clock.
        long[] now = { 1_000_000L };
        clock.timeSource = () -> now[0];
        clock.start(0);
        // Moves the test time 300001 ms forward, one millisecond past five minutes, while colour 0
        // (the user, White) is running; the clock finds the fall on its own, hence the await.
        now[0] += 5 * 60_000L + 1;

        await(() -> state.getStatus() == ConnectorStatus.END);
        assertEquals(new GameResult(1, 2).toString(), state.getResult().toString());
        assertEquals(2, state.getResult().getCause());
        assertTrue(savedGame(state.getScoresheetFile()).contains("[Termination \"Time forfeit\"]"));
        // The flagged side's remaining time is shown as 0, not as a negative remainder.
        assertEquals(0L, clockState.getClock().getTime(0));
    }

    @Test
    void stockfishRepliesWithALegalMoveWithinTheClock() throws Exception {
        start(1);
        // The position is copied before the engine moves, so the reply can be checked for legality
        // in the position it was played from.
        CompletePosition before = new CompletePosition(state.getSelectedPosition().getFen());
        long started = System.currentTimeMillis();
        // The engine reply comes back on another thread; the await waits until the turn is back
        // with the user.
        EventDispatcher.getInstance().dispatch(new EngineMoveCommand(60_000, 60_000, 0, 0, 0));

        await(() -> state.getStatus() == ConnectorStatus.WAITING_USER_MOVE);
        // The whole reply must take less than 60000 ms, the same figure the command was given.
        assertTrue(System.currentTimeMillis() - started < 60_000);
        Move reply = (Move) movesReady.get(0);
        assertNotNull(Resolver.getMove(before, reply.getFromSquare(), reply.getToSquare(), false));
        // After the reply, the side to move is colour 1 again, the colour the user was given in
        // start(1).
        assertEquals(1, new CompletePosition(state.getSelectedPosition().getFen()).getActiveColor());
    }
}
