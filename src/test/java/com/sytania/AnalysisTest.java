package com.sytania;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The analysis screen's jobs, through the tasks that AnalysisMode dispatches and AppSettings. */
class AnalysisTest {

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

    @TempDir
    Path dir;

    private final ScoresheetGameState state = new ScoresheetGameState();
    private final PositionBuilder board = new PositionBuilder();
    private final EventDispatcher dispatcher = EventDispatcher.getInstance();

    @BeforeEach
    void start() {
        BeanContext context = new BeanContext() {
        };
        context.register(state);
        context.register(board);
        context.register(new AppSettings());
        for (Object engineBean : new Object[] {new ExternalSettings(dir.resolve("state.properties").toFile()),
                new EngineRegistry(), new EngineStatus(), new ChessAnalysisController(), new ThreatEvaluator()}) {
            context.register(engineBean);
        }
        context.register(new PropertiesConfig(new String[0], new File[0]));
        context.register(new OpeningTree2());
        context.register(new OpeningTreeState());
        dispatcher.setContext(context);
        dispatcher.startContext();
    }

    private ScoresheetPosition cursor() {
        return state.getCursor().getPosition();
    }

    private String san() {
        return cursor().getParentMove().getNotation();
    }

    @Test
    void opensNavigatesEditsAndSavesAPgnFile() throws Exception {
        File file = dir.resolve("games.pgn").toFile();
        Files.writeString(file.toPath(), PGN, StandardCharsets.UTF_8);
        dispatcher.dispatch(new FileOpenTask(new File[] {file}));
        assertEquals(List.of("1. Club · A - B", "2. Second"), state.getGameTitles());
        assertTrue(cursor().isRoot());
        assertEquals(new CompletePosition(), board.getPosition());

        dispatcher.dispatch(new GoToEndTask());
        assertEquals("Nf3", san());
        assertArrayEquals(new int[] {Chess.getSquare("g1"), Chess.getSquare("f3")}, board.getSelectedSquares());
        dispatcher.dispatch(new PreviousMoveTask());
        dispatcher.dispatch(new SetIndexTask(1));
        assertEquals("c5", san());
        dispatcher.dispatch(new PageBackTask());
        assertEquals("e4", san());
        dispatcher.dispatch(new SetLevelTask(1));
        assertEquals("d4", cursor().getMainChild().getParentMove().getNotation());
        dispatcher.dispatch(new SetLevelTask(0));

        // 1... d5 becomes a third answer to 1. e4, then the main line, with a comment and a NAG
        dispatcher.dispatch(new SetEngineTask("e4"));
        Move d5 = dispatcher.dispatch(new MakeMoveTask(Chess.getSquare("d7"), Chess.getSquare("d5"), -1));
        assertEquals("d5", d5.getNotation());
        assertEquals(2, cursor().getScoresheetVariant().getIndex());
        assertTrue(state.isDirty() && state.canSaveGame());
        dispatcher.dispatch(new PromoteVariantTask());
        dispatcher.dispatch(new SetNameTask("Scandinavian"));
        dispatcher.dispatch(new SetLevelIndexTask(1));
        dispatcher.dispatch(new SetTripleTask(1, Chess.getSquare("d5"), Chess.getSquare("e4")));
        assertArrayEquals(new int[][] {{Chess.getSquare("d5"), Chess.getSquare("e4"), 1}}, board.getMarks());
        assertEquals(AppSettings.SaveStatus.OK, dispatcher.dispatch(new FetchStatusTask()));
        assertFalse(state.isDirty());

        List<Scoresheet> games = PgnFiles.loadGames(new File[] {file}, false);
        assertEquals(2, games.size());
        ScoresheetPosition e4 = games.get(0).getRootPosition().getMainChild();
        assertEquals(List.of("d5", "e5", "c5"),
                List.of(e4.getMoves()).stream().map(m -> m.getNotation()).toList());
        assertEquals("Scandinavian", e4.getMainChild().getComment());
        assertArrayEquals(new int[] {1}, e4.getMainChild().getParentMove().getNags());
        assertEquals("Rd5e4", e4.getMainChild().getTag("cal"));
        assertEquals("Nf3", e4.getChildByNotation("e5").getMainChild().getParentMove().getNotation());

        // deleting the variation and undoing the changes takes the saved game again
        dispatcher.dispatch(new DeleteVariantTask());
        assertEquals(2, cursor().getNumberOfChildren());
        dispatcher.dispatch(new ReloadTask());
        assertEquals(3, cursor().getMainChild().getNumberOfChildren());
        assertFalse(state.isDirty());
    }

    @Test
    void promotionWaitsForThePieceAndSaveAsWritesANewFile() throws Exception {
        dispatcher.dispatch(new PositionSaveTask(new CompletePosition("7k/P7/8/8/8/8/8/K7 w - - 0 1")));
        int a7 = Chess.getSquare("a7");
        int a8 = Chess.getSquare("a8");
        assertTrue(dispatcher.dispatch(new MakeMoveTask(a7, a8, -1)).isPromotionUndefined());
        assertTrue(cursor().isRoot());
        assertEquals("a8=Q+", dispatcher.dispatch(new MakeMoveTask(a7, a8, 1)).getNotation());
        assertEquals(AppSettings.SaveStatus.DIALOG_SCORESHEET_TAGS, dispatcher.dispatch(new FetchStatusTask()));

        File file = dir.resolve("new.pgn").toFile();
        dispatcher.dispatch(new FileSelectTask(file));
        assertEquals(file, state.getPgnFile());
        Scoresheet saved = PgnFiles.loadGames(new File[] {file}, false).getFirst();
        assertEquals("7k/P7/8/8/8/8/8/K7 w - - 0 1", saved.getRootPosition().getFen());
        assertEquals("a8=Q+", saved.getRootPosition().getMainChild().getParentMove().getNotation());
        assertNull(board.getMarks());
    }
}
