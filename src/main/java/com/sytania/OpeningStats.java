/*
 * Formats the opening tree's percentage cells and its perf tooltip, and computes a span of ranks
 * from a lower rank, a limit and a total. clampedSpan builds on hasMinSpan and halfDifference,
 * while performanceTooltip expects the triple that splitPercentages returns. An instance holds the
 * figures of an opening position that the side's repertoire holds, for the opening positions
 * dialog: the results of the book's games from there, seen from the position's side, how much of
 * the position the repertoire answers, how much of it is mastered and how many of its moves are due
 * for review.
 */
package com.sytania;

import it.ghero.commons.Validate;

/**
 * Formatting and span helpers for the opening tree's statistics.
 */
public final class OpeningStats {

	/** Fractional digits of a percentage value. */
	public static final int PERCENT_DECIMALS = 2;

	/** No figures: the side's repertoire does not hold the position. */
	public static final OpeningStats EMPTY = new OpeningStats(0, 0, 0, 0.0, 0.0, 0);

	private final long wins;
	private final long draws;
	private final long losses;
	private final double completion;
	private final double mastery;
	private final int toReview;

	public OpeningStats(long wins, long draws, long losses, double completion, double mastery, int toReview) {
		this.wins = wins;
		this.draws = draws;
		this.losses = losses;
		this.completion = completion;
		this.mastery = mastery;
		this.toReview = toReview;
	}

	public long getWins() {
		return wins;
	}

	public long getDraws() {
		return draws;
	}

	public long getLosses() {
		return losses;
	}

	/** Whether there are figures: the side's repertoire holds the position. */
	public boolean hasData() {
		return this != EMPTY;
	}

	/** The share (0..1) of the position's book games that the repertoire answers. */
	public double completionFraction() {
		return completion;
	}

	/** The share (0..1) of the position's repertoire moves that are mastered. */
	public double masteryFraction() {
		return mastery;
	}

	/** The position's repertoire moves due for review. */
	public int getToReview() {
		return toReview;
	}

	/**
	 * A percentage as a cell value with the given decimals, or empty when there is no value.
	 */
	public static String percentText(Double percent, int decimals) {
		// A null percent means there is no statistic and yields an empty cell; otherwise the
		// localized number gets a percent sign appended.
		return percent == null
				? ""
				: TextFormat.formatLocalized(percent, decimals) + "%";
	}

	/** An integer rendered as plain text. */
	public static String toText(int value) {
		return String.valueOf(value);
	}

	/** Whether a text of the given width fits in a segment of the given width. */
	public static boolean fitsIn(int textWidth, int segmentWidth) {
		return textWidth <= segmentWidth;
	}

	// --- Expansion / span bookkeeping ---

	/** Whether at least four ranks lie between the lower rank and the limit. */
	public static boolean hasMinSpan(int lowerRank, int rankLimit) {
		// Example: lower rank 3 and limit 7 give 7 <= 7, so true; a limit of 6 gives false.
		return lowerRank + 4 <= rankLimit;
	}

	/** Half of the difference between the limit and the lower rank. */
	public static int halfDifference(int lowerRank, int rankLimit) {
		return (rankLimit - lowerRank) / 2;
	}

	/**
	 * The span: half the difference when there is room for it, else the limit plus two,
	 * clamped to the ranks left after the lower rank and to zero.
	 */
	public static int clampedSpan(int lowerRank, int rankLimit, int totalRanks) {
		// Examples: lower 3 and limit 7 give 2; lower 3, limit 5 and total 10 give min(7, 7) = 7;
		// lower 12 with total 10 gives a negative bound and so 0.
		return hasMinSpan(lowerRank, rankLimit)
				? halfDifference(lowerRank, rankLimit)
				: Math.max(0, Math.min(rankLimit + 2, totalRanks - lowerRank));
	}

	/**
	 * White, draw and black as whole percentages summing to exactly 100, or {@code null}
	 * when either rate is missing.
	 */
	public static int[] splitPercentages(Double whiteRate, Double drawRate) {
		if (whiteRate == null || drawRate == null) {
			return null;
		}
		// White is clamped first and draw is capped at what white leaves, so black is never
		// negative and the three always add to 100. Rates 33.3 and 33.3 give 33, 33, 34; rates
		// 62.4 and 40 give 62, 38, 0.
		int white = Math.max(0, Math.min(100, (int) Math.round(whiteRate)));
		int draw = Math.max(0, Math.min(100 - white, (int) Math.round(drawRate)));
		return new int[]{white, draw, 100 - white - draw};
	}

	/** The perf cell's tooltip: the {@link #splitPercentages} triple spelled out. */
	public static String performanceTooltip(int[] split) {
		// The triple is checked before indexing, so a null from splitPercentages must be handled
		// by the caller.
		Validate.isTrue(split != null && split.length == 3);
		return Messages.getWithParams("OPENING_TREE_PANEL_PERF_TOOLTIP", java.util.Map.of(
				"WHITE", String.valueOf(split[0]),
				"DRAW", String.valueOf(split[1]),
				"BLACK", String.valueOf(split[2])));
	}
}
