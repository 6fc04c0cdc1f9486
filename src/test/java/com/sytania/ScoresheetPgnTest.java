/*
 * Round-trips PGN through PgnGames and PgnFiles. The main test parses a two-game text with escaped
 * quotes, comments holding bracketed node tags, NAGs, nested variations and a FEN setup with no
 * moves, checks the resulting tree, writes it out and compares the text exactly, then shows that
 * changing a comment keeps its node tags. The second test checks that moves are stored in the
 * resolver's SAN and that malformed movetext throws InvalidPgnException.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.chesslab.scoresheet.ScoresheetToPgn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScoresheetPgnTest {

    @TempDir
    Path dir;

    /**
     * The text is exactly what the writer emits, line breaks, move numbers like 1... and the
     * trailing blank line included, because the round trip compares whole strings.
     */
    private static final String GAME = """
            [Event "Club"]
            [White "A \\"Ace\\" B"]
            [Black "C"]
            [Result "1-0"]

            {Start [%gph 0]} 1. e4 $1 {Best by test [%ac 87.50] [%wpb 50.00]} 1... e5 (1...
            c5 $5 2. Nf3 (2. c3) 2... d6) 2. Nf3 Nc6 3. Bb5 a6 $2 4. Ba4 1-0

            [Event "Position"]
            [SetUp "1"]
            [FEN "4k3/8/8/8/8/8/4P3/4K3 w - - 0 1"]

            *

            """;

    @Test
    void readsTreeAndWritesItBackUnchanged() throws Exception {
        List<Scoresheet> games = new ArrayList<>();
        // The cast pins the consumer's exception type parameter to RuntimeException.
        PgnGames.forEachGameInStream(new ByteArrayInputStream(GAME.getBytes(StandardCharsets.UTF_8)), "test",
                (PgnGames.ScoresheetConsumer<RuntimeException>) games::add);
        assertEquals(2, games.size());
        Scoresheet game = games.get(0);
        Scoresheet position = games.get(1);
        // Tag names come back in file order.
        assertArrayEquals(new String[] {"Event", "White", "Black", "Result"}, game.getTagNames());
        assertEquals("A \"Ace\" B", game.getTag("White"));
        ScoresheetPosition root = game.getRootPosition();
        assertEquals("Start", root.getComment());
        // The [%gph 0] inside the root comment becomes a node tag, leaving Start as the comment
        // text.
        assertEquals("0", root.getTag("gph"));
        ScoresheetPosition e4 = root.getMainChild();
        assertArrayEquals(new int[] {1}, e4.getParentMove().getNags());
        assertEquals("87.50", e4.getTag("ac"));
        assertEquals("e2e4", e4.getParentMove().getShortNotation());
        // c5 is the first side variation after 1. e4 (index 1) and has two continuations, 2. Nf3
        // and the nested 2. c3.
        ScoresheetPosition c5 = e4.getChildByNotation("c5");
        assertEquals(1, c5.getScoresheetVariant().getIndex());
        assertEquals(2, c5.getNumberOfChildren());
        assertTrue(ScoresheetAnnotations.hasAnnotations(game));
        assertEquals("4k3/8/8/8/8/8/4P3/4K3 w - - 0 1", position.getRootPosition().getFen());
        // The setup game has no moves, so its root position is a leaf.
        assertTrue(position.getRootPosition().isLeaf());

        File file = dir.resolve("games.pgn").toFile();
        PgnFiles.writePgn(file, games);
        // Writing the parsed games back yields the original text unchanged.
        assertEquals(GAME, Files.readString(file.toPath(), StandardCharsets.UTF_8));

        // node tags are kept apart from the comment text, so a new comment leaves them in place
        e4.setComment("Changed");
        Scoresheet reloaded = PgnGames.parsePgn(ScoresheetToPgn.getPgn(game));
        assertEquals("Changed", reloaded.getRootPosition().getMainChild().getComment());
        assertEquals("50.00", reloaded.getRootPosition().getMainChild().getTag("wpb"));
    }

    @Test
    void storesResolverSanAndRejectsMalformedText() throws Exception {
        // Long algebraic Ng1-f3 with !? is stored as Nf3 with NAG 5.
        ScoresheetPosition nf3 = PgnGames.parsePgn("1. e4 e5 2. Ng1-f3!? *").getRootPosition()
                .getMainChild().getMainChild().getMainChild();
        assertEquals("Nf3", nf3.getParentMove().getNotation());
        assertArrayEquals(new int[] {5}, nf3.getParentMove().getNags());
        // An illegal king move, an unclosed comment and an unclosed variation each make the parse
        // throw.
        assertThrows(InvalidPgnException.class, () -> PgnGames.parsePgn("1. e4 e5 2. Ke3 *"));
        assertThrows(InvalidPgnException.class, () -> PgnGames.parsePgn("1. e4 {open"));
        assertThrows(InvalidPgnException.class, () -> PgnGames.parsePgn("1. e4 (1. d4 *"));
        // a tag section with no movetext is no game
        assertNull(PgnGames.parsePgn("[Event \"x\"]\n"));
    }
}
