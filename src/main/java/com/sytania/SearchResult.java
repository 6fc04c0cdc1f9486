/*
 * Carries the answer squares and a boolean flag from Player.evaluateMove. The one-argument
 * constructor is shorthand for passing false.
 */
package com.sytania;

/**
 * Esito di {@link Player#evaluateMove}: caselle della risposta e flag.
 *
 * @see Player#evaluateMove
 */
public final class SearchResult {

	private final int[] squares;
	private final boolean flagged;

	/**
	 * Costruisce un esito con flag falso.
	 *
	 * @param squares caselle della risposta
	 */
	public SearchResult(int[] squares) {
		// The squares array is kept by reference, so later changes to it by the caller show
		// through getSquares.
		this.squares = squares;
		this.flagged = false;
	}

	/**
	 * Costruisce un esito con flag esplicito.
	 *
	 * @param squares caselle della risposta
	 * @param flagged valore del flag
	 */
	public SearchResult(int[] squares, boolean flagged) {
		this.squares = squares;
		this.flagged = flagged;
	}

	/**
	 * @return caselle della risposta
	 */
	public int[] getSquares() {
		return squares;
	}

	/**
	 * @return valore del flag
	 */
	public boolean isFlagged() {
		return flagged;
	}
}
