/*
 * Checks SanResolver.parseSan against the board library's Resolver for castling, en passant,
 * promotion and disambiguation, and that it returns null for text naming no legal move. Squares
 * are numbered from a1 as 0 along each rank, so e1 is 4, g1 is 6 and d2 is 11.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;
import org.junit.jupiter.api.Test;

class SanResolverTest {

    @Test
    void castlingNeedsRightsAndASafePath() {
        CompletePosition position = new CompletePosition("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        // Resolver's e1 to g1 king move (4 to 6) is written as short castling.
        assertEquals("O-O", Resolver.getMove(position, 4, 6, false).getNotation());
        // Castling written with zeros is accepted as well as with letters.
        assertEquals(0, SanResolver.parseSan(position, "0-0").getCastleType());
        // Long castling lands the king on square 2, c1.
        assertEquals(2, SanResolver.parseSan(position, "O-O-O").getToSquare());
        // A black rook on f8 watches f1, so the king may not pass through it.
        assertNull(SanResolver.parseSan(new CompletePosition("r3kr2/8/8/8/8/8/8/R3K2R w KQq - 0 1"), "O-O"));
        // With only the Qkq rights left, short castling is refused even though the path is clear.
        assertNull(SanResolver.parseSan(new CompletePosition("r3k2r/8/8/8/8/8/8/R3K2R w Qkq - 0 1"), "O-O"));
    }

    @Test
    void enPassantCapturesThePawnThatPassed() {
        // After e4 a6 e5 d5 the black pawn has just passed e5, so the en passant square is d6:
        // rank index 5 times 8 plus file 3 gives 43.
        CompletePosition position = new CompletePosition();
        for (String san : new String[] { "e4", "a6", "e5", "d5" })
            Resolver.executeMove(position, SanResolver.parseSan(position, san));
        assertEquals(43, position.getEnpassantSquare());
        Move move = SanResolver.parseSan(position, "exd6");
        assertTrue(move.isCapture());
        Resolver.executeMove(position, move);
        // The FEN shows the d5 pawn gone and the white pawn on d6, with Black to move.
        assertEquals("rnbqkbnr/1pp1pppp/p2P4/8/8/8/PPPP1PPP/RNBQKBNR b KQkq - 0 3", position.getFen());
    }

    @Test
    void promotionNeedsItsPiece() {
        // The white pawn on e7 can capture the rook on d8 or push to e8, so both moves need a
        // promotion piece.
        CompletePosition position = new CompletePosition("3r4/4P2k/8/8/8/8/8/K7 w - - 0 1");
        Move queen = SanResolver.parseSan(position, "exd8=Q");
        assertEquals(1, queen.getPromotionPieceType());
        assertEquals("exd8=Q", queen.getNotation());
        // The short form is from-square, to-square and the promotion piece in lower case.
        assertEquals("e7d8q", queen.getShortNotation());
        assertEquals(4, SanResolver.parseSan(position, "e8N").getPromotionPieceType());
        // A promotion without a piece, or to a king, names no legal move and gives null.
        assertNull(SanResolver.parseSan(position, "e8"));
        assertNull(SanResolver.parseSan(position, "e8=K"));
    }

    @Test
    void ambiguousMovesNeedAHint() {
        // Knights on b1 and f1 both reach d2, so Nd2 alone is null and the file letter picks one:
        // Nfd2 comes from square 5, f1.
        CompletePosition position = new CompletePosition("4k3/8/8/8/8/8/8/RN2KN1R w - - 0 1");
        assertNull(SanResolver.parseSan(position, "Nd2"));
        assertEquals(5, SanResolver.parseSan(position, "Nfd2").getFromSquare());
        assertEquals("Nbd2", Resolver.getMove(position, 1, 11, false).getNotation());
        // Rooks on a1 and a4 share the a-file, so the rank digit disambiguates: a1 to a2 (0 to 8)
        // is written R1a2.
        position = new CompletePosition("4k3/8/8/8/R7/8/8/R3K3 w - - 0 1");
        assertEquals("R1a2", Resolver.getMove(position, 0, 8, false).getNotation());
        assertNull(SanResolver.parseSan(position, "Ra2"));
        assertFalse(SanResolver.parseSan(position, "R4a2").isCapture());
    }
}
