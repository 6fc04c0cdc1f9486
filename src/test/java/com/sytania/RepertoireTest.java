package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A side's repertoire built, edited, imported, navigated and covered, as the repertoire screen does it. */
class RepertoireTest {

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
    private RepertoireService service;
    private RepertoireTrainer trainer;

    @BeforeEach
    void context() throws Exception {
        System.setProperty("install.path", dir.toString());
        File settings = dir.resolve("sytania.properties").toFile();
        Files.writeString(settings.toPath(), "DATA_FOLDER=" + dir.resolve("data").toString().replace('\\', '/') + "\n");
        properties = new PropertiesConfig(new String[] {"/messages.properties", "/messages_it.properties"}, new File[] {settings});
        service = new RepertoireService();
        trainer = new RepertoireTrainer();
        BeanContext context = new BeanContext() {
        };
        for (Object bean : new Object[] {properties, new DataStateStore(), new OpeningTree2(), new OpeningPositionStore(),
                new PositionBuilder(), trainer, new BookSelector(), new AnalysisCache(), service}) {
            context.register(bean);
        }
        EventDispatcher.getInstance().setContext(context);
        EventDispatcher.getInstance().startContext();
        EventDispatcher.getInstance().dispatch(new StoreLineTask(Side.WHITE, List.of()));
    }

    @AfterEach
    void close() {
        EventDispatcher.getInstance().closeContext();
        System.clearProperty("install.path");
    }

    private List<RepertoireTree.MoveStatus.Status> lineStatuses() {
        return trainer.getTree().getMoves().stream().map(RepertoireTree.MoveStatus::getStatus).toList();
    }

    @Test
    void movesAddedAndAnExcludedReplyAreSavedAndReadBack() throws Exception {
        assertEquals(RepertoireChange.ChangeResult.ADDED, service.applyMove("e4", false));
        assertEquals(RepertoireChange.ChangeResult.ADDED, service.applyMove("e5", false));
        assertEquals(RepertoireChange.ChangeResult.ADDED, service.applyMove("Nf3", false));
        assertTrue(trainer.getReview().hasPendingEdit());
        // back to 1.e4: the Sicilian is excluded, not answered
        EventDispatcher.getInstance().dispatch(NavigationTask.ofPly(1));
        service.applyChange(RepertoireChange.ChangeType.EXCLUDE, "c5", null);
        service.saveCurrent();
        assertTrue(!trainer.getReview().hasPendingEdit());
        assertTrue(Files.readString(RepertoireService.fileOf(Side.WHITE).toPath()).contains("$238"));

        EventDispatcher.getInstance().dispatch(new ReloadRepertoireTask());
        // the side's moves: 1.e4 and 2.Nf3
        assertEquals(2, trainer.getTree().getSize());
        EventDispatcher.getInstance().dispatch(NavigationTask.ofLine(List.of("e4", "c5", "Nf3", "d6")));
        assertEquals(List.of(RepertoireTree.MoveStatus.Status.PREPARED, RepertoireTree.MoveStatus.Status.EXCLUDED,
                RepertoireTree.MoveStatus.Status.OUTSIDE, RepertoireTree.MoveStatus.Status.OUTSIDE), lineStatuses());
        // a board move outside the repertoire only lengthens the line; a pick from the list is refused there
        assertEquals(RepertoireChange.ChangeResult.NONE, service.applyMove("Nc3", true));
        // the reply taken back in is the opponent's move again, answered by nothing yet
        EventDispatcher.getInstance().dispatch(NavigationTask.ofPly(1));
        service.applyChange(RepertoireChange.ChangeType.INCLUDE, "c5", null);
        EventDispatcher.getInstance().dispatch(NavigationTask.ofPly(4));
        assertEquals(RepertoireTree.MoveStatus.Status.GAP, lineStatuses().get(1));
    }

    @Test
    void aPgnIsMergedAndItsLinesAreNavigated() throws Exception {
        Path pgn = dir.resolve("games.pgn");
        Files.writeString(pgn, GAMES);
        ImportResult result = EventDispatcher.getInstance().dispatch(new FileImportTask(new File[] {pgn.toFile()}));
        assertEquals(3, result.games());
        assertEquals(8, result.moves());
        assertTrue(RepertoireService.fileOf(Side.WHITE).isFile());

        EventDispatcher.getInstance().dispatch(NavigationTask.ofLine(List.of("e4", "c5", "c3")));
        RepertoireTree tree = trainer.getTree();
        assertEquals(3, tree.getPly());
        assertTrue(!tree.canGoForward());
        // the imported comment is the move's note, seen from the position before it
        EventDispatcher.getInstance().dispatch(NavigationTask.of(NavigationTask.NavigationKind.BACK));
        assertEquals(List.of("Nf3", "c3"), trainer.getTree().getNextMoves().stream().map(RepertoireTree.LineStatus::getMove).toList());
        assertEquals("Alapin", trainer.getTree().getNextMoves().get(1).getNote());
        // 1...e5 and 1...c5 branch after 1.e4, 2.Nf3 and 2.c3 after 1...c5
        assertEquals(1, trainer.getTree().getPreviousMove().getPly());
        assertNull(trainer.getTree().getNextMove());
        EventDispatcher.getInstance().dispatch(NavigationTask.ofPly(0));
        assertEquals(1, trainer.getTree().getNextMove().getPly());
        assertEquals(new it.chesslab.chessboard.CompletePosition().getFen(), EventDispatcher.getInstance().query(new RepertoireNameTask()));
    }

    @Test
    void coverageListsTheRepliesTheBookPlaysThatTheRepertoireLeavesOpen() throws Exception {
        Path pgn = dir.resolve("book.pgn");
        Files.writeString(pgn, GAMES);
        File cot = dir.resolve("book.cot").toFile();
        OpeningBookBuilder.buildOpeningBook(pgn.toFile(), cot, 8, null, null, new OpeningBookBuilder.BuildListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onMessage(String message) {
            }
        }, () -> false);
        properties.setAll(Map.of("OPENING_TREES", cot.getAbsolutePath(), "OPENING_TREE_DEFAULT", "book"));
        EventDispatcher.getInstance().getContext().getBean(OpeningTree2.class).reload(cot);

        service.applyMove("e4", false);
        service.applyMove("e5", false);
        List<AnalysisCache.Annotation> gaps = EventDispatcher.getInstance().query(
                new CoverageTask(Side.WHITE, new RepertoireConfig("book", AnalysisOptions.DEFAULT, 10)));
        // 1...c5 is played in two games of three; 1...e5 is answered by the repertoire's tree
        assertEquals(1, gaps.size());
        assertEquals(List.of("e4"), gaps.get(0).line());
        assertEquals("c5", gaps.get(0).move());
        assertEquals(200.0 / 3, gaps.get(0).share(), 0.01);
        // the book's moves are the candidates where the side chooses
        EventDispatcher.getInstance().dispatch(NavigationTask.ofPly(2));
        assertEquals(List.of("Nf3"), trainer.getTree().getNextMoves().stream().map(RepertoireTree.LineStatus::getMove).toList());
        assertEquals(RepertoireTree.LineStatus.Status.CANDIDATE, trainer.getTree().getNextMoves().get(0).getStatus());
    }
}
