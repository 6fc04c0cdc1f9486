/*
 * Pairs the move a Player picks with its squares array, as returned by pickMove; both references
 * are stored and returned unchanged.
 */
package com.sytania;

import it.chesslab.chessboard.Move;

/**
 * Mossa del player più le sue caselle, restituita da {@link Player#pickMove}.
 *
 * @see Player#pickMove
 */
public final class MoveWithSquares {

	private final Move move;
	private final int[] squares;

	/**
	 * @param move    mossa proposta dal player
	 * @param squares caselle della mossa
	 */
	public MoveWithSquares(Move move, int[] squares) {
		// Neither argument is checked, so a null move is passed on as null.
		this.move = move;
		this.squares = squares;
	}

	/**
	 * @return la mossa proposta dal player
	 */
	public Move getMove() {
		return move;
	}

	/**
	 * @return caselle della mossa
	 */
	public int[] getSquares() {
		return squares;
	}
}
