/*
 * Wraps the int array returned by analyseMove and scoreMove; the array is stored and returned by
 * reference.
 */
package com.sytania;

/**
 * Esito di {@link Player#analyseMove} e {@link Player#scoreMove}.
 */
public final class MoveScores {

	private final int[] scores;

	/**
	 * @param scores valori dell'esito
	 */
	public MoveScores(int[] scores) {
		this.scores = scores;
	}

	/**
	 * @return valori dell'esito
	 */
	public int[] getScores() {
		return scores;
	}
}
