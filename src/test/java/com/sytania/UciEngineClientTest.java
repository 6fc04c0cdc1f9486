package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.chesslab.uci.EngineAnalysisState;
import it.chesslab.uci.EngineException;
import it.chesslab.uci.EngineMoveListener;
import it.chesslab.uci.EngineProcessDescription;
import it.chesslab.uci.UciEngineClient;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The UCI client against Debian's stockfish. Its first-commit drivers (InternalEngineAnalysis, UciEngine,
 * ChessAnalysisController, SyzygyTablebase) don't compile yet, so the client is driven the way they drive it.
 */
class UciEngineClientTest {

    private static final String[] STOCKFISH = {"/usr/games/stockfish"};
    /** 1.e4 e5 2.Bc4 Nc6 3.Qh5 Nf6: white mates with h5f7. */
    private static final String WHITE_MATES = "r1bqkb1r/pppp1ppp/2n2n2/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR w KQkq - 4 4";
    /** 1.f3 e5 2.g4: black mates with d8h4. */
    private static final String BLACK_MATES = "rnbqkbnr/pppp1ppp/8/4p3/6P1/5P2/PPPPP2P/RNBQKBNR b KQkq g3 0 2";

    private UciEngineClient client;

    @AfterEach
    void closeEngine() {
        if (client != null) {
            client.close();
        }
    }

    private UciEngineClient start(EngineProcessDescription description) throws EngineException {
        client = new UciEngineClient(description);
        client.start();
        return client;
    }

    @Test
    void blockingSearchReportsLinesForTheSideToMoveBeforeReturningTheMate(@TempDir File tablebases) throws Exception {
        EngineProcessDescription configured = new EngineProcessDescription("stockfish", STOCKFISH, null, null);
        configured.setOption("SyzygyPath", tablebases.getAbsolutePath());
        configured.setOption("MultiPV", "2");
        start(configured);
        assertTrue(Arrays.stream(client.getOptions()).anyMatch(option -> option.getName().equals("SyzygyPath")));
        List<EngineAnalysisState> states = new CopyOnWriteArrayList<>();
        client.setEngineAnalysisStateListener(states::add);

        assertEquals("d8h4", client.searchMovePliesLimit(BLACK_MATES, null, 6));

        EngineAnalysisState last = states.get(states.size() - 1);
        assertEquals(1, last.getActiveColor());
        assertEquals(2, last.getLines().length);
        assertEquals(1, last.getLines()[0].getMateInMoves());
        assertEquals(59, last.getLines()[0].getMoves()[0].getMove().getFromSquare());
        assertEquals(31, last.getLines()[0].getMoves()[0].getMove().getToSquare());
        assertTrue(last.getLines()[1].getScore() != null || last.getLines()[1].getMateInMoves() != null);
    }

    @Test
    void infiniteSearchReturnsAtOnceAndEndsWithTheBestMoveOnStop() throws Exception {
        start(new EngineProcessDescription("stockfish", STOCKFISH, null, null));
        CountDownLatch mateSeen = new CountDownLatch(1);
        client.setEngineAnalysisStateListener(state -> {
            if (state.getActiveColor() == 0 && Integer.valueOf(1).equals(state.getLines()[0].getMateInMoves())) {
                mateSeen.countDown();
            }
        });
        CompletableFuture<String> bestMove = new CompletableFuture<>();
        client.searchInfiniteMove(WHITE_MATES, null, listener(bestMove));
        assertTrue(mateSeen.await(10, TimeUnit.SECONDS));
        assertFalse(bestMove.isDone());

        client.stop();
        assertEquals("h5f7", bestMove.get(1, TimeUnit.SECONDS));
        assertTrue(client.isAlive());
    }

    @Test
    void engineEndingDuringSearchIsReportedAsFailure() throws Exception {
        start(new EngineProcessDescription("stockfish", STOCKFISH, null, null));
        CompletableFuture<String> bestMove = new CompletableFuture<>();
        client.searchInfiniteMove(WHITE_MATES, null, listener(bestMove));
        ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);

        assertTrue(bestMove.handle((move, failure) -> failure).get(10, TimeUnit.SECONDS) instanceof EngineException);
        assertFalse(client.isAlive());
        assertThrows(EngineException.class, () -> client.searchMoveTimeLimit(WHITE_MATES, null, 100));
    }

    @Test
    void startFailsWhenTheCommandIsNoEngine() {
        assertThrows(EngineException.class, () -> start(new EngineProcessDescription("none", new String[] {"/nonexistent/engine"}, null, null)));
        assertThrows(EngineException.class, () -> start(new EngineProcessDescription("true", new String[] {"/bin/true"}, null, null)));
    }

    private static EngineMoveListener listener(CompletableFuture<String> bestMove) {
        return new EngineMoveListener() {
            @Override
            public void onEngineMove(String uciMove) {
                bestMove.complete(uciMove);
            }

            @Override
            public void onEngineFailure(Exception exc) {
                bestMove.completeExceptionally(exc);
            }
        };
    }
}
