/*
 * Turns remaining time into a budget of one tenth, clamped to between 10 seconds and 5 minutes.
 */
package com.sytania;

/**
 * Calcola un budget di tempo: residuo/10 clampato a
 * [{@link #MIN_BUDGET_MS}, {@link #MAX_BUDGET_MS}].
 */
public final class TimeBudget {

	private TimeBudget() {
	}

	public static final long MIN_BUDGET_MS = 10_000;
	public static final long MAX_BUDGET_MS = 300_000;

	/**
	 * @param remainingMs tempo residuo in ms; se ≤0 restituisce {@link #MAX_BUDGET_MS}
	 * @return budget in ms
	 */
	public static long computeBudget(long remainingMs) {

		if (remainingMs <= 0) {
			return MAX_BUDGET_MS;
		}
		// For example, 600000 ms gives 60000; 50000 gives 5000, raised to 10000; 5000000 gives
		// 500000, cut to 300000.
		return Math.max(MIN_BUDGET_MS, Math.min(MAX_BUDGET_MS, remainingMs / 10));
	}
}
