/*
 * Checks position utilities against positions built from FEN strings, some of them advanced by SAN
 * moves through play. Each test builds its own CompletePosition and compares a utility's result
 * with a value worked out by hand from that board. No state is shared, so the tests can run in any
 * order.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;
import org.junit.jupiter.api.Test;

/** ZobristHash, PhaseDetector, MaterialSignature, HintSquares, MoveValidator and CompactMove on known positions. */
class ChessPositionRulesTest {

    /**
     * Builds the position from fen and applies each SAN move in turn through Resolver, so the
     * moves must be legal in sequence from that position.
     */
    private static CompletePosition play(String fen, String... san) throws Exception {
        CompletePosition position = new CompletePosition(fen);
        for (String move : san)
            Resolver.executeMove(position, Resolver.getMoveFromNotation(position, move));
        return position;
    }

    @Test
    void zobristHashIgnoresMoveOrderButNotSideOrRights() throws Exception {
        String start = new CompletePosition().getFen();
        CompletePosition a = play(start, "Nf3", "Nf6", "g3");
        CompletePosition b = play(start, "g3", "Nf6", "Nf3");
        // Both move orders reach the same piece placement with black to move, so the hashes must
        // match.
        assertEquals(ZobristHash.hash(a), ZobristHash.hash(b));
        // Five more plies put a knight on c6 and leave white to move, with the h-rooks back on
        // their squares but their castling rights gone. Side to move, rights and pieces all differ
        // from a.
        assertNotEquals(ZobristHash.hash(a), ZobristHash.hash(play(start, "Nf3", "Nf6", "g3", "Nc6", "Rg1", "Rg8", "Rh1", "Rh8")));
        // Only the side-to-move field of the FEN changes here.
        assertNotEquals(ZobristHash.hash(a), ZobristHash.hash(new CompletePosition(a.getFen().replace(" b ", " w "))));
    }

    @Test
    void phaseFollowsMaterialMovesAndBackRanks() throws Exception {
        assertEquals(PhaseDetector.PHASE_OPENING, PhaseDetector.detectPhase(new CompletePosition()));
        assertEquals(PhaseDetector.PHASE_MIDDLEGAME, PhaseDetector.detectPhase(
                new CompletePosition("r1bq1rk1/pppp1ppp/2n2n2/2b1p3/2B1P3/2NP1N2/PPP2PPP/R1BQ1RK1 w - - 0 20")));
        assertEquals(PhaseDetector.PHASE_ENDGAME, PhaseDetector.detectPhase(
                new CompletePosition("8/5pk1/6p1/8/3R4/6P1/5PK1/2r5 w - - 0 40")));
    }

    @Test
    void materialKeyCountsPiecesAndBishopColours() {
        // White has bishops on b2, a dark square, and f1, a light one; black has pawns on a7 and
        // b7. Side 0 is white, and types 3 and 5 are bishop and pawn in the K, Q, R, B, N, P order
        // of EboardTest's CODES. True asks for light squares, as the onlyLight key shows.
        CompletePosition position = new CompletePosition("4k3/pp6/8/8/8/8/1B6/4KB2 w - - 0 1");
        long key = MaterialSignature.materialKey(position);
        assertEquals(2, MaterialSignature.countOf(key, 0, 3));
        assertEquals(2, MaterialSignature.countOf(key, 1, 5));
        assertTrue(MaterialSignature.hasBishopOnColor(key, 0, true));
        assertTrue(MaterialSignature.hasBishopOnColor(key, 0, false));
        long onlyLight = MaterialSignature.materialKey(new CompletePosition("4k3/8/8/8/8/8/8/4KB2 w - - 0 1"));
        assertTrue(MaterialSignature.hasBishopOnColor(onlyLight, 0, true));
        assertFalse(MaterialSignature.hasBishopOnColor(onlyLight, 0, false));
        // swapSides keeps the square colour: the white light-squared bishop becomes a black one,
        // equal to the key of a black bishop on c8, also a light square.
        assertEquals(MaterialSignature.materialKey(new CompletePosition("2b1k3/8/8/8/8/8/8/4K3 w - - 0 1")),
                MaterialSignature.swapSides(onlyLight));
    }

    @Test
    void checkedKingIsFoundOnlyWhenInCheck() throws Exception {
        CompletePosition mate = play(new CompletePosition().getFen(), "f3", "e5", "g4", "Qh4#");
        // Fool's mate: the mated white king stands on e1, which is square 4 when a1 is 0, and
        // white has no legal move. With no check, the method gives -1.
        assertEquals(4, HintSquares.findCheckedKingSquare(mate));
        assertEquals(0, Resolver.getMoves(mate).length);
        assertEquals(-1, HintSquares.findCheckedKingSquare(new CompletePosition()));
    }

    @Test
    void movedPieceKeepsItsColourAcrossPositions() throws Exception {
        CompletePosition before = new CompletePosition();
        Move move = Resolver.getMoveFromShortNotation(before, "g1f3");
        CompletePosition after = new CompletePosition(before);
        Resolver.executeMove(after, move);
        // In before, f3 is still empty, so passing before as both positions makes the check fail
        // for the knight move g1-f3.
        assertTrue(MoveValidator.hasSameColorPieces(before, after, move));
        assertFalse(MoveValidator.hasSameColorPieces(before, before, move));
    }

    @Test
    void compactMoveKeepsFromToAndPromotionPiece() {
        CompletePosition position = new CompletePosition("1n5k/P7/8/8/8/8/8/K7 w - - 0 1");
        // The white pawn on a7 can promote on a8 or by taking b8, so the loop meets both promotion
        // moves as well as the king moves.
        for (Move move : Resolver.getMovesWithoutNotation(position)) {
            // Promotion moves are completed with each of types 1 to 4 in turn before encoding;
            // other moves are tried once.
            for (int type = 1; type <= (move.isPromotionMove() ? 4 : 1); type++) {
                if (move.isPromotionMove())
                    Resolver.completePromotionMove(position, move, type);
                Move decoded = CompactMove.decode(position, CompactMove.encode(move));
                assertEquals(move.getShortNotation(), decoded.getShortNotation());
            }
        }
        // This code has 8 in the low six bits and 17 above them. Read as squares from a1 = 0,
        // these are a2 and b3, and a2 is empty, so decode finds no move.
        assertEquals(null, CompactMove.decode(position, (short) (8 | 17 << 6)));
    }
}
