package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.openingtree.OpeningNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening trees built from PGN, registered in the settings and read back by name. */
class OpeningTreesTest {

    private static final String PGN = """
            [Event "a"]
            [Result "1-0"]

            1. e4 e5 2. Nf3 Nc6 1-0

            [Event "b"]
            [Result "1/2-1/2"]

            1. e4 c5 2. Nf3 1/2-1/2

            [Event "c"]
            [Result "0-1"]

            1. d4 d5 0-1
            """;

    private static final OpeningBookBuilder.BuildListener SILENT = new OpeningBookBuilder.BuildListener() {
        @Override
        public void onProgress(int percent) {
        }

        @Override
        public void onMessage(String message) {
        }
    };

    @TempDir
    Path dir;

    @AfterEach
    void clearInstallPath() {
        System.clearProperty("install.path");
    }

    private File build(String name, boolean cancel) throws Exception {
        Path pgn = dir.resolve(name + ".pgn");
        Files.writeString(pgn, PGN);
        File cot = dir.resolve(name + ".cot").toFile();
        OpeningBookBuilder.buildOpeningBook(pgn.toFile(), cot, 6, null, null, SILENT, () -> cancel);
        return cot;
    }

    @Test
    void treeBuiltFromPgnIsRegisteredMadeDefaultAndReadBackWithItsCounts() throws Exception {
        File cot = build("mine", false);
        PropertiesConfig properties = new PropertiesConfig(new String[0], new File[] {dir.resolve("sytania.properties").toFile()});
        OpeningTree2 trees = new OpeningTree2();
        BeanContext context = new BeanContext() {
        };
        context.register(properties);
        context.register(trees);
        EventDispatcher.getInstance().setContext(context);
        System.setProperty("install.path", dir.toString());
        EventDispatcher.getInstance().startContext();
        assertNull(trees.getDefaultName());

        assertNull(trees.check(cot));
        List<File> files = OpeningTree2.getConfiguredFiles();
        files.add(cot);
        properties.setAll(Map.of("OPENING_TREES", OpeningTree2.formatFiles(files), "OPENING_TREE_DEFAULT", "mine"));
        trees.reload(cot);
        assertEquals(List.of("mine"), trees.getNames());
        assertEquals("mine", trees.getDefaultName());
        assertTrue(trees.isRemovable("mine"));
        assertEquals(6, trees.getDepth("mine"));

        OpeningNode root = trees.openBook(trees.getDefaultName()).getOpeningNode(new CompletePosition());
        assertEquals(3, root.getN());
        assertEquals(1, root.getWhiteWins());
        assertEquals(1, root.getDraws());
        assertEquals("e4", root.getMoves()[0].getNotation());
        assertEquals(2, root.getMoves()[0].getN());
        OpeningWalker walker = trees.createWalker(trees.getCurrentTreeKey());
        walker.setPositionFen(new CompletePosition().getFen());
        walker.playMove("e2e4");
        assertEquals(2, walker.snapshot().getMoves().length);

        // the same file again under another folder is refused by name, a missing or foreign file by its state
        File copy = dir.resolve("other").resolve("mine.cot").toFile();
        copy.getParentFile().mkdirs();
        Files.copy(cot.toPath(), copy.toPath());
        assertEquals(OpeningTree2.RegistryEntry.Status.NAME_IN_USE, trees.check(copy));
        assertEquals(OpeningTree2.RegistryEntry.Status.NOT_FOUND, trees.check(dir.resolve("none.cot").toFile()));
        assertEquals(OpeningTree2.RegistryEntry.Status.INVALID, trees.check(dir.resolve("mine.pgn").toFile()));
    }

    @Test
    void lichessExplorerAnswersThePositionWithItsCounts() throws Exception {
        Path pgn = dir.resolve("explorer.pgn");
        Files.writeString(pgn, PGN);
        hosts.LocalHosts server = new hosts.LocalHosts(0);
        server.serveExplorer(pgn.toFile());
        server.start();
        try {
            System.setProperty(ExplorerSource.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
            BeanContext context = new BeanContext() {
            };
            File settings = dir.resolve("sytania.properties").toFile();
            Files.writeString(settings.toPath(), ExplorerSource.TOKEN_VARIABLE + "=local\n");
            context.register(new PropertiesConfig(new String[0], new File[] {settings}));
            EventDispatcher.getInstance().setContext(context);
            CompletePosition position = new CompletePosition();
            it.chesslab.chessboard.Resolver.executeMove(position,
                it.chesslab.chessboard.Resolver.getMoveFromNotation(position, "e4"));
            OpeningNode node = new ExplorerSource().fetchOpeningNode(position, AnalysisOptions.DEFAULT.withMasters(true));
            assertEquals(2, node.getN());
            assertEquals(1, node.getWhiteWins());
            assertEquals(2, node.getMoves().length);
            assertEquals("e7e5", node.getMoves()[0].getShortNotation());
        } finally {
            System.clearProperty(ExplorerSource.BASE_URL_PROPERTY);
            server.stop();
        }
    }

    @Test
    void reviewMarksTheMovesOfTheDefaultTreeAsBookMoves() throws Exception {
        File cot = build("book", false);
        System.setProperty("install.path", dir.toString());
        File settings = dir.resolve("sytania.properties").toFile();
        Files.writeString(settings.toPath(), "OPENING_TREES=" + cot.getAbsolutePath() + "\nOPENING_TREE_DEFAULT=book\n");
        ScoresheetReviewer reviewer = new ScoresheetReviewer();
        BeanContext context = new BeanContext() {
        };
        for (Object bean : new Object[] {
                new PropertiesConfig(new String[] {"/messages.properties", "/messages_it.properties"}, new File[] {settings}),
                new ExternalSettings(dir.resolve("state.properties").toFile()), new EngineRegistry(),
                new InternalEngineAnalysis(), new SearchTimeEngine(), new EntryLimit(), new EngineStatus(),
                new ChessAnalysisController(), new ThreatEvaluator(), new EngineManager(), new OpeningTree2(), reviewer}) {
            context.register(bean);
        }
        EventDispatcher.getInstance().setContext(context);
        EventDispatcher.getInstance().startContext();
        try {
            it.chesslab.scoresheet.Scoresheet review = reviewer.review(
                PgnGames.parsePgn("1. e4 e5 2. Nf3 Nc6 3. Bb5 *"), new ProgressListener() {
                    public boolean isCancelled() {
                        return false;
                    }

                    public void setProgress(int progress) {
                    }

                    public void setMaximum(int total) {
                    }

                    public void advance(int amount) {
                    }

                    public void setMessage(String text) {
                    }

                    public void setTitle(String text) {
                    }

                    public void finish() {
                    }
                });
            List<Boolean> book = new java.util.ArrayList<>();
            for (it.chesslab.scoresheet.ScoresheetPosition node = review.getRootPosition().getMainChild(); node != null;
                    node = node.isLeaf() ? null : node.getMainChild()) {
                book.add(node.getParentMove().hasNag(227));
            }
            assertEquals(List.of(true, true, true, true, false), book);
        } finally {
            EventDispatcher.getInstance().closeContext();
        }
    }

    @Test
    void cancelledBuildLeavesNoFile() throws Exception {
        File cot = build("cancelled", true);
        assertFalse(cot.exists());
        assertFalse(new File(cot.getPath() + ".creating").exists());
    }
}
