/*
 * Converts a Lichess game record and its move list into a PGN-style scoresheet and resolves
 * coordinate moves such as "e2e4". `toScoresheet` fills the header tags from the record and
 * outcome, then replays the moves on a CompletePosition. Each resolved move is added to the main
 * line with its notations and resulting FEN. The replay stops at the first move that cannot be
 * resolved, so a bad entry keeps only the earlier prefix. `lastMove` uses the same replay to find
 * the move to highlight.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.PromotionUndefinedException;
import it.chesslab.chessboard.Resolver;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts games loaded from lichess.org into scoresheets.
 */

public final class LichessGameConverter {

    /** White wins. */
    public static final String RESULT_WHITE_WIN = "1-0";

    /** Black wins. */
    public static final String RESULT_BLACK_WIN = "0-1";

    /** Draw. */
    public static final String RESULT_DRAW = "1/2-1/2";

    /** Undecided. */
    public static final String RESULT_UNKNOWN = "*";

    /**
     * Only static helpers exist, so no instances are created.
     */
    private LichessGameConverter() {
    }

    /**
     * Builds the scoresheet for a Lichess game.
     */
    public static Scoresheet toScoresheet(GameFull record, GameOutcome progress) {
        Scoresheet scoresheet = new Scoresheet();
        // createdAt is treated as epoch millis; all three date and time tags are formatted from it
        // in UTC.
        Date start = new Date(record.getCreatedAt());
        scoresheet.setTag("Event", "Lichess.org");
        scoresheet.setTag("Site", "Online");
        scoresheet.setTag("Date", formatDate(start, "yyyy.MM.dd"));
        scoresheet.setTag("White", playerName(record.getWhite()));
        scoresheet.setTag("Black", playerName(record.getBlack()));
        scoresheet.setTag("Result", resultOf(progress));
        scoresheet.setTag("GameId", record.getId());
        scoresheet.setTag("UTCDate", formatDate(start, "yyyy.MM.dd"));
        scoresheet.setTag("UTCTime", formatDate(start, "HH:mm:ss"));
        if (record.getWhite().getRating() != null) {
            scoresheet.setTag("WhiteElo", String.valueOf(record.getWhite().getRating()));
        }
        if (record.getBlack().getRating() != null) {
            scoresheet.setTag("BlackElo", String.valueOf(record.getBlack().getRating()));
        }
        if (record.getInitialTimeMillis() > 0 || record.getIncrementMillis() > 0) {
            // Whole seconds only, by integer division: 900000 ms initial and 10000 ms increment
            // give "900+10", and 1500 ms becomes 1.
            scoresheet.setTag("TimeControl", (record.getInitialTimeMillis() / 1000) + "+" + (record.getIncrementMillis() / 1000));
        }
        if (progress.isFinished()) {
            scoresheet.setTag("Termination", terminationOf(progress));
        }
        CompletePosition position = new CompletePosition();
        ScoresheetPosition current = scoresheet.getRootPosition();
        // `current` moves to each added position, so moves are chained along one main line rather
        // than all attached to the root.
        for (String m : progress.getMoves()) {
            Move move = moveFromNotation(position, m);
            if (move == null) {
                break;
            }
            // The move must be executed before its FEN is read, so the stored FEN is the position
            // after the move.
            Resolver.executeMove(position, move);
            current = current.addMoveAsMain(
                move.getNotation(),
                move.getShortNotation(),
                position.getFen());
        }
        return scoresheet;
    }

    /**
     * Resolves one move expressed in coordinate notation, also accepting castling written as king takes rook.
     */
    public static Move moveFromNotation(CompletePosition position, String notation) {
        Move move = resolveShortMove(position, notation);
        // Falls back only for four-character text that failed to resolve; "e1h1" is retried as
        // "e1g1" and "e8a8" as "e8c8".
        if (move == null && notation.length() == 4) {
            String alt;
            switch (notation) {
                case "e1h1" -> alt = "e1g1";
                case "e1a1" -> alt = "e1c1";
                case "e8h8" -> alt = "e8g8";
                case "e8a8" -> alt = "e8c8";
                default -> alt = null;
            }
            // Any other failed notation stays null, which ends the callers' replay loops.
            move = alt == null ? null : resolveShortMove(position, alt);
        }
        return move;
    }

    /**
     * Resolves a move in coordinate notation.
     */
    private static Move resolveShortMove(CompletePosition position, String notation) {
        try {
            // Both notation and promotion errors become null, so callers see one failure signal.
            return Resolver.getMoveFromShortNotation(position, notation);
        } catch (IllegalNotationException | PromotionUndefinedException exc) {
            return null;
        }
    }

    /**
     * Detects the result of a game.
     */
    public static String resultOf(GameOutcome progress) {
        // An aborted game, like an unfinished one, gets "*" whatever the winner field holds.
        if (!progress.isFinished() || progress.isAborted()) {
            return RESULT_UNKNOWN;
        }
        if ("white".equals(progress.getWinner())) {
            return RESULT_WHITE_WIN;
        }
        if ("black".equals(progress.getWinner())) {
            return RESULT_BLACK_WIN;
        }
        // A finished, non-aborted game with no "white" or "black" winner is scored as a draw.
        return RESULT_DRAW;
    }

    private static String terminationOf(GameOutcome progress) {
        String termination;
        // Every status other than "outoftime" and "timeout" maps to "Normal".
        switch (progress.getStatus()) {
            case "outoftime" -> termination = "Time forfeit";
            case "timeout" -> termination = "Abandoned";
            default -> termination = "Normal";
        }
        return termination;
    }

    private static String playerName(GameFull.LichessPlayer player) {
        // A missing name becomes "?".
        return player.getName() == null ? "?" : player.getName();
    }

    private static String formatDate(Date date, String pattern) {
        // A new formatter per call, pinned to UTC, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ROOT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    /**
     * Resolves the last playable move from coordinate notations.
     */
    public static Move lastMove(List<String> moves) {
        // Replays from a fresh position and returns the last move before the first unresolvable
        // one; an empty list, or a bad first move, gives null.
        CompletePosition position = new CompletePosition();
        Move last = null;
        for (String notation : moves) {
            Move move = moveFromNotation(position, notation);
            if (move == null) {
                break;
            }
            Resolver.executeMove(position, move);
            last = move;
        }
        return last;
    }
}
