/*
 * Runs the online jobs against a local HTTP server from LocalHosts. start points the Lichess and
 * Chess.com URL properties at that server, writes a settings file and starts the shared
 * EventDispatcher on a new BeanContext that holds the test's beans. The first test dispatches
 * LoadGameTask for each site over the same served PGN, then repeats it with an unknown account.
 * The second drives LichessActions through connect, seek, one move and resignation, with await
 * polling GameSession between dispatcher actions. Each test configures the server with its serve
 * call before start, and the server is stopped after every test.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hosts.LocalHosts;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;
import it.chesslab.scoresheet.Scoresheet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The online jobs against the local stand-in of Lichess and Chess.com: retrieving one's games, a game on Lichess. */
class OnlineTest {

    /**
     * Both sites serve these four games. The account plays in three of them: as White with UTC
     * tags, as Black under a lower-case spelling with UTC tags, and as White in a game that has
     * only a Date tag. The last game doesn't involve the account, and the assertions below don't
     * count it as skipped.
     */
    private static final String GAMES = """
            [Event "Rated rapid game"]
            [UTCDate "2024.01.10"]
            [UTCTime "18:00:00"]
            [White "Mario"]
            [Black "Anna"]
            [Result "1-0"]

            1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0

            [Event "Rated rapid game"]
            [UTCDate "2024.02.03"]
            [UTCTime "09:30:00"]
            [White "Anna"]
            [Black "mario"]
            [Result "1/2-1/2"]

            1. d4 d5 1/2-1/2

            [Event "Casual game"]
            [Date "2024.01.20"]
            [White "Mario"]
            [Black "Paolo"]
            [Result "0-1"]

            1. f3 e5 2. g4 Qh4# 0-1

            [Event "Rated rapid game"]
            [UTCDate "2024.01.11"]
            [UTCTime "10:00:00"]
            [White "Anna"]
            [Black "Paolo"]
            [Result "1-0"]

            1. c4 1-0
            """;

    /**
     * JUnit gives each test a new empty folder, so saved games and settings from one test never
     * reach the next.
     */
    @TempDir
    Path dir;

    /**
     * The server is built with port 0, and the real port is read through getPort only after start.
     * That is why the base URL is composed inside start.
     */
    private final LocalHosts hosts = new LocalHosts(0);

    /**
     * The dispatcher is a process-wide singleton, and each start installs a new context on it. The
     * tests share the dispatcher but not their beans.
     */
    private final EventDispatcher dispatcher = EventDispatcher.getInstance();

    /**
     * The explicit constructor declares throws Exception so that the LocalHosts field initializer
     * above may throw a checked exception, which Java allows only when every constructor declares
     * it.
     */
    OnlineTest() throws Exception {
    }

    @AfterEach
    void stop() {
        // Runs after each test, passed or failed. JUnit creates a new OnlineTest instance per
        // test, so each test stops its own LocalHosts.
        hosts.stop();
    }

    /** A container with the options (the data folder, the accounts, the token) and the given beans; the sites on the stand-in. */
    private void start(Object... beans) throws Exception {
        hosts.start();
        String base = "http://127.0.0.1:" + hosts.getPort() + "/";
        // Both URL properties are set before any job runs, so each client resolves its requests
        // against the local server.
        System.setProperty(LichessClient.LICHESS_URL_PROPERTY, base);
        System.setProperty(ChessComProvider2.CHESSCOM_URL_PROPERTY, base);
        // DATA_FOLDER is written with forward slashes because a properties file reads a backslash
        // as an escape. Both account options name the same user, so each site's games are matched
        // against that one name.
        File settings = Files.writeString(dir.resolve("sytania.properties"), "DATA_FOLDER="
                + dir.resolve("data").toString().replace('\\', '/')
                + "\nLICHESS_ORG_USER=Mario\nCHESS_COM_USER=Mario\nLICHESS_ORG_TOKEN=secret\n").toFile();
        BeanContext context = new BeanContext() {
        };
        // Configuration comes first, then persisted state and PositionBuilder, then the caller's
        // beans. All of them are registered before the context is installed and started.
        context.register(new PropertiesConfig(AppLanguage.getPrimary().getMessageResourcePaths(), new File[] {settings}));
        context.register(new ExternalSettings(dir.resolve("state.properties").toFile()));
        context.register(new PositionBuilder());
        for (Object bean : beans) {
            context.register(bean);
        }
        dispatcher.setContext(context);
        dispatcher.startContext();
    }

    /** Waits for the condition, read between the dispatcher's actions. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 300 times, 50 ms apart, which is about 15 seconds in all.
        for (int i = 0; i < 300 && !dispatcher.query(condition::getAsBoolean); i++) {
            Thread.sleep(50);
        }
        // Checks once more after the loop, so a timeout ends as an assertion failure rather than a
        // silent return.
        assertTrue(dispatcher.query(condition::getAsBoolean));
    }

    @Test
    void retrievingSavesEachNewGameOnceAndAnUnknownUserIsNotFound() throws Exception {
        // The same PGN file backs the game endpoints of both sites.
        File pgn = Files.writeString(dir.resolve("games.pgn"), GAMES).toFile();
        hosts.serveGames(pgn);
        start(new AppSettings(), new ScoresheetGameState(), new EngineRegistry(), new EngineStatus(),
                new ChessAnalysisController(), new ThreatEvaluator(), new OpeningTree2(), new OpeningTreeState());
        for (String site : new String[] {"lichess.org", "chess.com"}) {
            // dispatch hands back the job's RetrieveResult directly, so its counts can be checked
            // right away.
            RetrieveResult first = dispatcher.dispatch(new LoadGameTask(site, ShellTest.PROGRESS));
            // Mario's two games with a UTC time are saved, with his colour; the one with only a date is skipped.
            assertEquals(2, first.getGames().size(), site);
            assertEquals(1, first.getSkippedCount(), site);
            assertNull(first.getError());
            // The path is built from the site, year and month folders, and the game's UTC date and
            // time. This is the game where the account plays Black under a lower-case spelling, so
            // colour index 1 shows that the name match ignores case.
            Scoresheet saved = PgnGames.readScoresheet(PgnGames.fileInGamesDirectory(site + "/2024/02/game-20240203093000.pgn"));
            assertEquals(1, PgnGames.getPlayerColorIndex(saved));
            assertEquals(site, PgnGames.getSource(saved));
            // A second retrieval of the same served games finds nothing new, so games already
            // saved are not written twice.
            assertEquals(0, dispatcher.dispatch(new LoadGameTask(site, ShellTest.PROGRESS)).getGames().size(), site);
        }

        // With a Chess.com account name the server doesn't know, the next retrieval throws rather
        // than returning an empty result.
        Settings.saveOptions(Map.of("CHESS_COM_USER", "Nobody"));
        ProviderException error = assertThrows(ProviderException.class,
                () -> dispatcher.dispatch(new LoadGameTask("chess.com", ShellTest.PROGRESS)));
        assertEquals(ProviderException.FailureKind.USER_NOT_FOUND, error.getKind());
        // The exception's detail carries the account name that was looked up.
        assertEquals("Nobody", error.getDetail());
    }

    @Test
    void aLichessGameSeeksStartsTakesAMoveAndEndsOnResignation() throws Exception {
        // Configures the server's play endpoints for this account name, which connect must then
        // report as the account.
        hosts.serveLichessPlay("Mario");
        GameSession session = new GameSession();
        LichessActions actions = new LichessActions();
        start(session, new ClockState2(), new LichessGameController(), actions);

        // The account arrives after connect returns, so it is awaited rather than read at once.
        actions.connect();
        await(() -> session.getAccount() != null);
        assertEquals("Mario", session.getAccount().getName());
        // search sets SEARCHING before it returns, while PLAYING comes later, which is why the
        // await follows.
        actions.search(new TimeControl2(15, 10));
        assertEquals(GameSession.GamePhase.SEARCHING, session.getPhase());
        await(() -> session.getPhase() == GameSession.GamePhase.PLAYING);
        // Colour index 0 means White and 1 means Black, as the name check below relies on.
        int color = session.getPlayerColor();
        assertEquals("Mario", (color == 0 ? session.getGame().getWhite() : session.getGame().getBlack()).getName());

        // With Black the opponent moves first; then the user's move is played and the opponent answers.
        await(session::isBoardEnabled);
        // lastIndex is taken before the user's move, and after the move and the opponent's reply
        // it must be exactly two higher.
        int played = session.getLastIndex();
        // Takes the first legal move the Resolver lists for the current FEN, so the check works
        // whichever colour and position the game produced.
        Move move = Resolver.getMoves(new CompletePosition(session.getMoveTree().getPosition().getFen()))[0];
        assertNotNull(actions.moveOnBoard(move.getFromSquare(), move.getToSquare()));
        await(() -> session.getLastIndex() == played + 2 && session.isBoardEnabled());
        // The user's move sits at position played in the history, in the same short notation the
        // Resolver produced.
        assertEquals(move.getShortNotation(), session.getMoveHistory().getMoves().get(played));

        assertTrue(actions.canResign());
        actions.resign();
        await(() -> session.getPhase() == GameSession.GamePhase.ENDED);
        assertEquals("resign", session.getMoveHistory().getStatus());
        // The winner is the colour opposite the user's, and the saved Result agrees: 0-1 when the
        // user had White, 1-0 with Black.
        assertEquals(color == 0 ? "black" : "white", session.getMoveHistory().getWinner());
        // The finished game is among the user's own games, with the user's colour.
        Scoresheet saved = PgnGames.readScoresheet(session.getSavedFile());
        assertEquals(color, PgnGames.getPlayerColorIndex(saved));
        assertEquals(color == 0 ? "0-1" : "1-0", saved.getTag("Result"));
    }
}
