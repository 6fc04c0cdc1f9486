/*
 * Turns a scoresheet position into a comment title resolved through message keys.
 */
package com.sytania;

import it.chesslab.scoresheet.ScoresheetMove;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.StringLib;

import java.util.Map;

/**
 * Titolo del commento di una posizione: posizione iniziale oppure numero e notazione della
 * mossa che vi ha portato.
 */
public final class CommentTitles {

    private CommentTitles() { }

    public static String getCommentTitle(ScoresheetPosition position) {
        // Positions that are not root are expected to have a parent move and a parent position.
        if (position == null || position.isRoot()) return Messages.get("COMMENT_TITLE_START");

        ScoresheetMove move = position.getParentMove();
        ScoresheetPosition prev = position.getParentPosition();
        // The last space-separated field of the parent FEN is the move number; a non-numeric field
        // makes parseInt throw NumberFormatException.
        String[] tokens = StringLib.getTokens(prev.getFen(), ' ');
        // The move number, formatted for white or black, goes directly before the figurine
        // notation in the single MOVE parameter.
        return Messages.getWithParams(
            "COMMENT_TITLE_MOVE",
            Map.of(
                "MOVE", FenUtils.formatMoveNumber(
                    Integer.parseInt(tokens[tokens.length - 1]),
                    move.isWhiteMove()
                ) + FenUtils.toFigurine(move.getNotation())
            )
        );
    }

}
