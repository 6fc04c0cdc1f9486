/*
 * Pure text helpers for grid values: a percentage or a dash, and a singular or plural message key.
 */
package com.sytania;

/**
 * Text of small values shown in grids, kept apart from the JavaFX bodies as pure functions.
 */
public final class ValueText {

	private ValueText() {
	}

	/** The em dash shown when a value is missing. */
	public static final String EMPTY_VALUE = "—";

	/** A 0..1 fraction as a whole-number percent — {@code 62%} — or the dash when it is NaN. */
	public static String percentOrDash(double value) {
		// 0.62 scales to 62 and prints as 62%; NaN is the only case mapped to the dash.
		return Double.isNaN(value) ? EMPTY_VALUE : TextFormat.formatLocalized(value * 100, 0) + "%";
	}

	/** A label key resolved by count: {@code …_ONE} for one, {@code …_MANY} for any other. */
	public static String pluralKey(String stem, long count) {
		// Only a count of exactly 1 is singular, so a count of 0 gives the _MANY key too.
		return stem + (count == 1 ? "_ONE" : "_MANY");
	}
}
