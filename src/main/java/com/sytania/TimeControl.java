/*
 * Describes one clock period: an hours, minutes and seconds array, the per-move increment and the
 * number of moves in the period, all fixed at construction.
 */
package com.sytania;

/**
 * Periodo temporale del clock di una fase di partita.
 */
public final class TimeControl {

	/**
	 * Valore sentinella.
	 */
	public static final int NO_INCREMENT = -1;

	/**
	 * GameRecord reads indices 0, 1 and 2 as hours, minutes and seconds, so the array needs at
	 * least three entries.
	 */
	private final int[] clock;
	private final int increment;
	private final int movesPerPeriod;

	/**
	 * @param clock ore, minuti e secondi del periodo
	 * @param increment incremento per mossa
	 * @param movesPerPeriod mosse del periodo
	 */
	public TimeControl(int[] clock, int increment, int movesPerPeriod) {
		this.clock = clock;
		this.increment = increment;
		this.movesPerPeriod = movesPerPeriod;
	}

	/**
	 * @return ore, minuti e secondi del periodo
	 */
	public int[] getClock() {
		return clock;
	}

	/**
	 * @return incremento per mossa
	 */
	public int getIncrement() {
		return increment;
	}

	/**
	 * @return mosse del periodo
	 */
	public int getMovesPerPeriod() {
		return movesPerPeriod;
	}
}
