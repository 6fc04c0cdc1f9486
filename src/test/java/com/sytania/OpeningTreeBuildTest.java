/*
 * Builds an opening book from a fixed PGN with OpeningBookBuilder, then reads it back through
 * OpeningTreeFileImpl and OpeningWalker. Each test calls build with a ply limit and an optional
 * game limit. The assertions cover node counts, result tallies and move order by position,
 * including one node reached by two move orders. They also cover the depth cut-off, the game limit
 * and the refusal of a file that is not a book.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Resolver;
import it.chesslab.openingtree.OpeningMove;
import it.chesslab.openingtree.OpeningNode;
import it.chesslab.openingtree.OpeningTreeFileImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpeningTreeBuildTest {

    // a: 1.d4 d5 2.Nf3 and b: 1.Nf3 d5 2.d4 reach the same position; d has no result; e stops at an illegal move
    private static final String PGN = """
            [Event "a"]
            [Result "1-0"]

            1. d4 d5 2. Nf3 {transposes} Nf6 (2... e6 3. c4) 3. c4 1-0

            [Event "b"]
            [Result "1/2-1/2"]

            1. Nf3 d5 2. d4 e6 $1 3. e3 1/2-1/2

            [Event "c"]
            [Result "0-1"]

            1. d4 d5 2. Nf3 Nf6! 0-1

            [Event "d"]
            [Result "*"]

            1. e4 *

            [Event "e"]
            [Result "1-0"]

            1. e4 Qxh7 2. Qh5 1-0
            """;

    @TempDir
    Path dir;

    @Test
    void bookBuiltFromPgnIsWalkedByPositionWithTranspositionsMerged() throws Exception {
        List<String> messages = new ArrayList<>();
        File cot = build(4, null, messages);
        assertTrue(messages.contains("Partite analizzate: 4"), messages.toString());

        OpeningTreeFileImpl tree = new OpeningTreeFileImpl(cot);
        assertEquals(4, tree.getMaxPly());
        OpeningNode root = tree.getOpeningNode(new CompletePosition());
        // Four games reach the root: a and e won by White, b drawn, c won by Black.
        assertEquals(4, root.getN());
        assertEquals(2, root.getWhiteWins());
        assertEquals(1, root.getDraws());
        // The first root move is d4, played in games a and c, so moves are ordered by game count.
        assertEquals(2, root.getMoves()[0].getChild().getN());

        OpeningWalker walker = new OpeningWalker(tree, null);
        walker.setPosition(new CompletePosition());
        assertEquals("d2d4:2", moves(walker.snapshot()).get(0));
        walker.playMove("g1f3");
        // After 1.Nf3 only game b continues, so the weighted pick has a single candidate.
        assertEquals("d7d5", walker.pickWeightedMove(null));
        walker.playMove("d7d5");
        walker.playMove("d2d4");
        // the games a, b and c meet here; the variation of a is not counted
        assertEquals(List.of("g8f6:2", "e7e6:1"), moves(walker.snapshot()));
        // e6 is in the book, while c5 is a legal move that no game played.
        assertEquals(OpeningNodeView.PLAYED, walker.snapshot().getMoveStatus("e7e6"));
        assertEquals(OpeningNodeView.NOT_PLAYED, walker.snapshot().getMoveStatus("c7c5"));
        // ply 4 is the last one recorded
        walker.setPosition(positionAfter("d2d4", "d7d5", "g1f3", "g8f6"));
        // c4 would be the fifth ply, beyond the limit of 4, so the book has no entry for it even
        // though game a plays it.
        assertEquals(OpeningNodeView.NO_OPENING, walker.snapshot().getMoveStatus("c2c4"));
    }

    @Test
    void maxGamesLimitsTheBookAndOtherFilesAreRefused() throws Exception {
        // A limit of one game keeps only game a, which leaves a single root move and no node after
        // 1.e4.
        OpeningTreeFileImpl tree = new OpeningTreeFileImpl(build(10, 1, new ArrayList<>()));
        OpeningNode root = tree.getOpeningNode(new CompletePosition());
        assertEquals(1, root.getN());
        assertEquals(1, root.getMoves().length);
        assertEquals(null, tree.getOpeningNode(positionAfter("e2e4")));

        Path other = dir.resolve("other.cot");
        // A file holding PGN text instead of a book must make the constructor throw IOException.
        Files.writeString(other, "[Event \"not a tree\"]");
        assertThrows(IOException.class, () -> new OpeningTreeFileImpl(other.toFile()));
    }

    private File build(int maxPly, Integer maxGames, List<String> messages) throws Exception {
        Path pgn = dir.resolve("games.pgn");
        Files.writeString(pgn, PGN);
        // The book's file name includes the ply limit, so builds with different limits in one
        // folder don't overwrite each other.
        File cot = dir.resolve("games" + maxPly + ".cot").toFile();
        OpeningBookBuilder.BuildListener listener = new OpeningBookBuilder.BuildListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onMessage(String message) {
                messages.add(message);
            }
        };
        // The cancel supplier always answers false, and the build must report success.
        assertTrue(OpeningBookBuilder.buildOpeningBook(pgn.toFile(), cot, maxPly, maxGames, null, listener, () -> false));
        return cot;
    }

    /**
     * Formats each move as notation and game count, for example d2d4:2, in the order the view
     * returns them.
     */
    private static List<String> moves(OpeningNodeView view) {
        List<String> moves = new ArrayList<>();
        for (OpeningMove move : view.getMoves()) {
            moves.add(move.getShortNotation() + ":" + move.getN());
        }
        return moves;
    }

    /**
     * Plays the given moves from the start position in the Resolver's short notation, the same
     * coordinate form that the views print.
     */
    private static CompletePosition positionAfter(String... moves) throws Exception {
        CompletePosition position = new CompletePosition();
        for (String move : moves) {
            Resolver.executeMove(position, Resolver.getMoveFromShortNotation(position, move));
        }
        return position;
    }
}
