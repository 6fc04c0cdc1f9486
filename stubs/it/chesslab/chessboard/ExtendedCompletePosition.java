// Stand-in for the outside library it.chesslab.chessboard (not served by any registry): only the members this project calls.
package it.chesslab.chessboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A position that keeps the positions of its game, so that the end of the game can be judged. */
public class ExtendedCompletePosition extends CompletePosition {

    private final List<String> history = new ArrayList<>();

    public ExtendedCompletePosition(String fen) {
        super(fen);
        history.add(key());
    }

    /** A copy, history included. */
    public ExtendedCompletePosition(ExtendedCompletePosition other) {
        super(other);
        history.addAll(other.history);
    }

    /** Called by Resolver.executeMove after each move. */
    void record() {
        history.add(key());
    }

    /**
     * The end of the game, or null while it goes on: checkmate, stalemate, insufficient material, the fifty-move
     * rule or threefold repetition.
     */
    public GameResult getGameResult() {
        if (!Resolver.hasLegalMove(this)) {
            if (Resolver.inCheck(this))
                return new GameResult(1 - activeColor, 0);
            return new GameResult(2, 1);
        }
        if (isMaterialInsufficient())
            return new GameResult(2, 5);
        if (halfmoveClock >= 100)
            return new GameResult(2, 6);
        if (Collections.frequency(history, key()) >= 3)
            return new GameResult(2, 7);
        return null;
    }

    /** Kings alone, with one minor piece, or with bishops all on squares of one colour. */
    private boolean isMaterialInsufficient() {
        int minors = 0;
        int knights = 0;
        boolean[] bishopSquares = new boolean[2];
        for (int square = 0; square < 64; square++) {
            Piece piece = board[square];
            if (piece == null || piece.isKing())
                continue;
            if (piece.getType() < 3 || piece.getType() == 5)
                return false;
            minors++;
            if (piece.getType() == 4)
                knights++;
            else
                bishopSquares[(square / 8 + square % 8) % 2] = true;
        }
        return minors <= 1 || knights == 0 && !(bishopSquares[0] && bishopSquares[1]);
    }
}
