/*
 * Divides a weight between White and Black by their reach counts. A side with no reach leaves the
 * whole weight to the other side, with no reserve taken. Otherwise the reserve is subtracted
 * first, and the two returned shares sum to the rest.
 */
package com.sytania;

/**
 * Splits a weight between two sides in proportion to their reach counts, after a reserve is
 * taken off, keeping a minimum share for each side when the weight is large enough.
 */
public final class WeightSplit {

	private WeightSplit() {
	}

	/** Weight taken off before the split when both sides have reach. */
	public static final double reserve = 2.0;

	/** Minimum share for each side, unless the remaining weight is too small. */
	public static final double minShare = 4.0;

	/**
	 * Splits one weight between the two sides, proportional to the two reach counts,
	 * with a minimum share for each side.
	 */
	public static double[] splitWeight(int whiteReach, int blackReach, double weight) {
		int reach = whiteReach + blackReach;
		// No reach at all, or a non-positive weight, gives two zero shares.
		if (reach <= 0 || weight <= 0) {
			return new double[]{0, 0};
		}
		if (blackReach <= 0) {
			return new double[]{weight, 0};
		}
		if (whiteReach <= 0) {
			return new double[]{0, weight};
		}
		double surveyable = Math.max(0, weight - reserve);
		double white = surveyable * whiteReach / reach;
		// The clamp applies only when the rest exceeds two minimum shares, so both bounds can
		// hold. Example: reach 1 and 9 with weight 20 leave 18; White's 1.8 is raised to 4 and
		// Black gets 14.
		if (surveyable > 2 * minShare) {
			white = Math.min(Math.max(white, minShare), surveyable - minShare);
		}
		return new double[]{white, surveyable - white};
	}
}
