/*
 * Holds the int array a Player returns as its time limit; the same array is stored and returned,
 * not copied.
 */
package com.sytania;

/**
 * Limite di tempo restituito da {@link Player#getTimeLimits}.
 */
public final class TimeLimits {

	private final int[] times;

	/**
	 * @param times valori del limite di tempo
	 */
	public TimeLimits(int[] times) {
		this.times = times;
	}

	/**
	 * @return valori del limite di tempo
	 */
	public int[] getTimes() {
		return times;
	}
}
