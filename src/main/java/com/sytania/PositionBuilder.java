/*
 * Holds the board state a view draws: a position plus optional selected squares, last move,
 * highlights, marks, arrows, annotations and an orientation, and notifies listeners through the
 * inherited fireStateChanged after most updates. A pending move is kept apart from this state. It
 * only takes effect on the next setGameState or setPosition, which moves it and its flag into the
 * previous-pending slot and clears it, so a caller sets the pending move first and the new state
 * second. Arrays are stored and returned by reference, not copied.
 */
package com.sytania;

import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Position;
import it.chesslab.chessboard.SimplePosition;

public final class PositionBuilder extends ModelObject {

    /**
     * Never null after construction or reset, because clearState installs an empty SimplePosition;
     * setPosition can still store null.
     */
    private Position position;
	private int[] selectedSquares;
	private Move lastMove;
    /** The move that was pending before the most recent update, or {@code null} if none was. */
    private Move previousPendingMove;
    /** The move pending since the most recent update, or {@code null} when no move is pending. */
    private Move pendingMove;
    /** The pending-move flag before the most recent update — see {@link #previousPendingMove}. */
    private boolean previousPendingFlag;
    /** Whether {@link #pendingMove} was recorded through {@link #setPendingMoveMarked(Move)} with a non-null move. */
    private boolean pendingMoveSet;
    private int[][] highlights;
    private int[][] marks;
	private int[][] arrows;
    private int[][] annotations;
    /**
     * Plain int with no range check; SetSideTask stores a side number in it.
     */
    private int orientation;

    public PositionBuilder() {
        // Starts from the same empty state as reset, but fires no change event.
        clearState();
    }

	public void reset() {
        clearState();
		markAllChanged();
	}

    private void clearState() {
        position = new SimplePosition();
        selectedSquares = null;
        lastMove = null;
        previousPendingMove = null;
        pendingMove = null;
        previousPendingFlag = false;
        pendingMoveSet = false;
        highlights = null;
        marks = null;
        arrows = null;
        annotations = null;
        orientation = 0;
    }

    public void setPosition(Position position) {
        setGameState(position, null, null, null, null, null);
    }

    public void setGameState(Position position, int[] selectedSquares, Move lastMove, int[][] highlights, int[][] marks, int[][] arrows) {
        this.position = position;
        this.selectedSquares = selectedSquares;
        this.lastMove = lastMove;
        // The pending move is shifted to previous before it is cleared. After
        // setPendingMoveMarked(m) then setPosition(p), getPreviousPendingMove() is m and the flag
        // is true; a second setPosition with nothing pending in between resets them to null and
        // false.
        this.previousPendingMove = this.pendingMove;
        this.pendingMove = null;
        this.previousPendingFlag = this.pendingMoveSet;
        this.pendingMoveSet = false;
        this.highlights = highlights;
        this.marks = marks;
        this.arrows = arrows;
        // Annotations are always dropped here, so setAnnotations must follow any setGameState call
        // whose state should keep them.
        this.annotations = null;
        markAllChanged();
    }

    /** Records a pending move without the flag; the next update turns it into the previous pending move. */
    public void setPendingMove(Move move) {
        // No event is fired; the move becomes visible through getPreviousPendingMove only after
        // the next setGameState.
        this.pendingMove = move;
        this.pendingMoveSet = false;
    }

    /** Records a pending move, setting the flag when the move is not {@code null} — see {@link #setPendingMove(Move)}. */
    public void setPendingMoveMarked(Move move) {
        this.pendingMove = move;
        this.pendingMoveSet = move != null;
    }

    public void setHighlightsAndMarks(int[][] highlights, int[][] marks) {
        this.highlights = highlights;
        this.marks = marks;
        // Clears the last move and fires, but keeps the position, arrows, annotations and
        // pending-move state.
        this.lastMove = null;
        markAllChanged();
    }

    public void setAnnotations(int[][] annotations) {
        this.annotations = annotations;
        markAllChanged();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        markAllChanged();
    }

    /** Sets the orientation without notifying a change. */
    public void setOrientationQuietly(int orientation) {
        this.orientation = orientation;
    }

	public Position getPosition() {
		return this.position;
	}

	public int[] getSelectedSquares() {
		return this.selectedSquares;
	}

	public Move getLastMove() {
		return this.lastMove;
	}

	/** The move that was pending before the most recent update, or {@code null} when there was none. */
	public Move getPreviousPendingMove() {
		return this.previousPendingMove;
	}

	/** The pending-move flag before the most recent update — see {@link #getPreviousPendingMove()}. */
	public boolean getPreviousPendingFlag() {
		return this.previousPendingFlag;
	}

	public int[][] getHighlights() {
		return this.highlights;
	}

	public int[][] getMarks() {
		return this.marks;
	}

	public int[][] getArrows() {
		return this.arrows;
	}

    public int[][] getAnnotations() {
        return this.annotations;
    }

    public int getOrientation() {
        return this.orientation;
    }

	@Override
	protected String describeChange() {
	    // Null when the position was set to null.
	    return this.position != null ? this.position.toString() : null;
	}
}
