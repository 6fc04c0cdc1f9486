/*
 * What a BoardView shows: the position, the move that led to it with its two squares, square
 * markers {square, value}, arrows {from, to, value}, NAG badges {square, nag}, emoticons
 * {square, id} and the colour at the bottom. fromBuilder reads the shared PositionBuilder: its
 * highlights are the markers, its marks and arrows together the arrows, its annotations the
 * emoticons and its cursor the orientation.
 */
package com.sytania;

import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Position;

import java.util.Arrays;
import java.util.stream.Stream;

/** Stato mostrato da una scacchiera. */
public final class BoardChange {

    private final Position position;
    private final Move move;
    private final int[] moveSquares;
    private final int[][] markers;
    private final int[][] arrows;
    private final int[][] nags;
    private final int[][] emoticons;
    private final int orientation;

    public BoardChange(Position position, Move move, int[] moveSquares, int[][] markers, int[][] arrows,
            int[][] nags, int[][] emoticons, int orientation) {
        this.position = position;
        this.move = move;
        this.moveSquares = moveSquares;
        this.markers = markers;
        this.arrows = arrows;
        this.nags = nags;
        this.emoticons = emoticons;
        this.orientation = orientation;
    }

    /** Lo stato della scacchiera condivisa. */
    public static BoardChange fromBuilder(PositionBuilder builder) {
        int[][] arrows = builder.getMarks();
        if (builder.getArrows() != null) {
            arrows = arrows == null ? builder.getArrows()
                    : Stream.concat(Arrays.stream(arrows), Arrays.stream(builder.getArrows())).toArray(int[][]::new);
        }
        return new BoardChange(builder.getPosition(), builder.getLastMove(), builder.getSelectedSquares(),
                builder.getHighlights(), arrows, null, builder.getAnnotations(), builder.getOrientation());
    }

    public Position getPosition() {
        return position;
    }

    public Move getMove() {
        return move;
    }

    public int[] getMoveSquares() {
        return moveSquares;
    }

    public int[][] getMarkers() {
        return markers;
    }

    public int[][] getArrows() {
        return arrows;
    }

    public int[][] getNags() {
        return nags;
    }

    public int[][] getEmoticons() {
        return emoticons;
    }

    public int getOrientation() {
        return orientation;
    }
}
