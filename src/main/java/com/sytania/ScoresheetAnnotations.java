/*
 * Tells whether a scoresheet has variations or comments. It walks the positions breadth-first from
 * the root and stops at the first one with more than one child or a non-blank comment.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.StringLib;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/** Presenza di varianti o commenti in uno scoresheet. */
public final class ScoresheetAnnotations {

    private ScoresheetAnnotations() {
    }

    /**
     * Se qualche posizione ha piu' di una continuazione o un commento non vuoto.
     */
    public static boolean hasAnnotations(Scoresheet sheet) {
        // add and poll on an ArrayDeque give first-in first-out order, so positions are visited
        // level by level.
        Deque<ScoresheetPosition> queue = new ArrayDeque<>();
        queue.add(sheet.getRootPosition());

        while (!queue.isEmpty()) {
            ScoresheetPosition node = queue.poll();

            // For example, a single main line with no comments returns false, while one comment
            // anywhere returns true.
            if (node.getNumberOfChildren() > 1 || !StringLib.isBlank(node.getComment())) {
                return true;
            }

            // All children are queued, so every position is reached unless a match ends the walk
            // earlier.
            queue.addAll(Arrays.asList(node.getChildren()));
        }
        return false;
    }
}
