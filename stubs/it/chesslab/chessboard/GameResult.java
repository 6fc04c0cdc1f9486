// Stand-in for the outside library it.chesslab.chessboard (not served by any registry): only the members this project calls.
package it.chesslab.chessboard;

/**
 * The end of a game. Result: 0 white won, 1 black won, 2 draw. Cause: 0 checkmate, 1 stalemate, 2 white's flag
 * fell, 3 black's flag fell, 4 resignation or abandonment, 5 insufficient material, 6 fifty-move rule,
 * 7 threefold repetition.
 */
public final class GameResult {

    private final int result;
    private final int cause;

    public GameResult(int result, int cause) {
        this.result = result;
        this.cause = cause;
    }

    public int getResult() {
        return result;
    }

    public int getCause() {
        return cause;
    }

    /** The PGN result: 1-0, 0-1 or 1/2-1/2. */
    @Override
    public String toString() {
        return switch (result) {
            case 0 -> "1-0";
            case 1 -> "0-1";
            default -> "1/2-1/2";
        };
    }
}
