/*
 * Exercises opening trees end to end. build writes a depth-6 book from a three-game PGN.
 * startTrees starts the shared EventDispatcher with OpeningTree2 and its companion beans and
 * points install.path at the test folder. The tests then add, list, set as default, remove and
 * check trees through dispatcher tasks and direct calls. Other tests query a local explorer server
 * through ExplorerSource and review a game against the default tree. install.path is a system
 * property, so it is cleared after every test.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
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

    /**
     * Games a and b open with 1.e4 and game c with 1.d4. The root therefore holds three games, two
     * of them through e4, with one White win and one draw.
     */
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

    /**
     * Ignores progress and messages, for builds whose output is not inspected.
     */
    static final OpeningBookBuilder.BuildListener SILENT = new OpeningBookBuilder.BuildListener() {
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

    /**
     * The builder's return value is ignored, so a cancelled build still returns the intended path,
     * which the caller can then check is absent.
     */
    private File build(String name, boolean cancel) throws Exception {
        Path pgn = dir.resolve(name + ".pgn");
        Files.writeString(pgn, PGN);
        File cot = dir.resolve(name + ".cot").toFile();
        // Depth 6 with no game limit; the cancel supplier returns the same given answer every time
        // it is asked.
        OpeningBookBuilder.buildOpeningBook(pgn.toFile(), cot, 6, null, null, SILENT, () -> cancel);
        return cot;
    }

    private OpeningTree2 startTrees(File settings) {
        OpeningTree2 trees = new OpeningTree2();
        BeanContext context = new BeanContext() {
        };
        for (Object bean : new Object[] {new PropertiesConfig(new String[0], new File[] {settings}), trees,
                new OpeningTreeManager(), new AppSettings(), new ScoresheetGameState(), new PositionBuilder(),
                new OpeningTreeState(), new ExternalSettings(dir.resolve("state.properties").toFile()),
                new EngineRegistry(), new EngineStatus(), new ChessAnalysisController(), new ThreatEvaluator()}) {
            context.register(bean);
        }
        EventDispatcher.getInstance().setContext(context);
        // install.path is set before startContext, because base trees are listed from
        // resources/books under that folder, as the first test sets up.
        System.setProperty("install.path", dir.toString());
        EventDispatcher.getInstance().startContext();
        return trees;
    }

    @Test
    void treeBuiltFromPgnIsRegisteredMadeDefaultAndReadBackWithItsCounts() throws Exception {
        File cot = build("mine", false);
        // The base tree is built like the user's tree but copied into resources/books under the
        // install folder, where it is listed as a base tree that cannot be removed.
        File base = dir.resolve("resources").resolve("books").resolve("base.cot").toFile();
        base.getParentFile().mkdirs();
        Files.copy(build("base", false).toPath(), base.toPath());
        // The settings file doesn't exist yet. The tree added and the default chosen below must
        // still be there after the second startTrees on the same files.
        File settings = dir.resolve("sytania.properties").toFile();
        startTrees(settings);
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        dispatcher.dispatch(new AddOpeningTreeTask(cot));
        dispatcher.dispatch(new SetDefaultOpeningTreeTask("mine"));
        List<OpeningTree> listed = dispatcher.query(new ListOpeningTreesTask());
        assertEquals(List.of("base", "mine"), listed.stream().map(OpeningTree::getName).toList());
        assertFalse(listed.get(0).isRemovable());
        assertTrue(listed.get(1).isRemovable() && listed.get(1).isDefault());
        assertEquals(6, listed.get(1).getDepth());
        // a base tree can't be removed
        assertThrows(IllegalArgumentException.class, () -> dispatcher.dispatch(new RemoveOpeningTreeTask(listed.get(0))));
        // Adding the same file twice fails with ALREADY_ADDED instead of listing the tree again.
        OpeningTreeException2 again = assertThrows(OpeningTreeException2.class, () -> dispatcher.dispatch(new AddOpeningTreeTask(cot)));
        assertEquals(OpeningTreeException2.ErrorType.ALREADY_ADDED, again.getType());

        // read back after a restart
        OpeningTree2 trees = startTrees(settings);
        assertEquals("mine", trees.getDefaultName());
        OpeningNode root = trees.openBook(trees.getDefaultName()).getOpeningNode(new CompletePosition());
        assertEquals(3, root.getN());
        assertEquals(1, root.getWhiteWins());
        assertEquals(1, root.getDraws());
        // The root's first move is e4, which two of the three games played.
        assertEquals("e4", root.getMoves()[0].getNotation());
        assertEquals(2, root.getMoves()[0].getN());

        // the same name in another folder, a missing file and a file that is no tree are refused by their state
        File copy = dir.resolve("other").resolve("mine.cot").toFile();
        copy.getParentFile().mkdirs();
        Files.copy(cot.toPath(), copy.toPath());
        // The copy has the file name of a registered tree, so its name clashes even though it sits
        // in another folder. mine.pgn, left behind by build, exists but is not a tree.
        assertEquals(OpeningTree2.RegistryEntry.Status.NAME_IN_USE, trees.check(copy));
        assertEquals(OpeningTree2.RegistryEntry.Status.NOT_FOUND, trees.check(dir.resolve("none.cot").toFile()));
        assertEquals(OpeningTree2.RegistryEntry.Status.INVALID, trees.check(dir.resolve("mine.pgn").toFile()));

        // Removing the default tree leaves only the base tree, which then becomes the default.
        dispatcher.dispatch(new RemoveOpeningTreeTask(dispatcher.query(new ListOpeningTreesTask()).get(1)));
        assertEquals(List.of("base"), trees.getNames());
        assertEquals("base", trees.getDefaultName());
    }

    @Test
    void lichessExplorerAnswersThePositionWithItsCounts() throws Exception {
        Path pgn = dir.resolve("explorer.pgn");
        Files.writeString(pgn, PGN);
        // This test starts its own server and stops it in finally, whatever the assertions do.
        hosts.LocalHosts server = new hosts.LocalHosts(0);
        server.serveExplorer(pgn.toFile());
        server.start();
        try {
            // The base URL property is cleared in finally, so later tests don't reach a stopped
            // server through it.
            System.setProperty(ExplorerSource.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
            BeanContext context = new BeanContext() {
            };
            File settings = dir.resolve("sytania.properties").toFile();
            // Only a configuration bean holding the token is registered. The context is installed
            // but never started, and ExplorerSource still reads its settings from it.
            Files.writeString(settings.toPath(), ExplorerSource.TOKEN_VARIABLE + "=local\n");
            context.register(new PropertiesConfig(new String[0], new File[] {settings}));
            EventDispatcher.getInstance().setContext(context);
            CompletePosition position = new CompletePosition();
            it.chesslab.chessboard.Resolver.executeMove(position,
                it.chesslab.chessboard.Resolver.getMoveFromNotation(position, "e4"));
            // After 1.e4 the server answers from games a and b: two games, one White win, and the
            // replies e5 and c5, with e5 listed first.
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
        // The settings list the built tree by absolute path and name it the default before the
        // context starts.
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
                PgnGames.parsePgn("1. e4 e5 2. Nf3 Nc6 3. Bb5 *"), ShellTest.PROGRESS);
            List<Boolean> book = new java.util.ArrayList<>();
            // Walks the main line from the first move and stops after the leaf.
            for (it.chesslab.scoresheet.ScoresheetPosition node = review.getRootPosition().getMainChild(); node != null;
                    node = node.isLeaf() ? null : node.getMainChild()) {
                book.add(node.getParentMove().hasNag(227));
            }
            // e4, e5, Nf3 and Nc6 are all in game a of the book, and Bb5 is in no game, so only
            // the first four moves carry NAG 227.
            assertEquals(List.of(true, true, true, true, false), book);
        } finally {
            EventDispatcher.getInstance().closeContext();
        }
    }

    @Test
    void cancelledBuildLeavesNoFile() throws Exception {
        // The cancel supplier asks to stop, and neither the book nor its .creating working file
        // may remain.
        File cot = build("cancelled", true);
        assertFalse(cot.exists());
        assertFalse(new File(cot.getPath() + ".creating").exists());
    }
}
