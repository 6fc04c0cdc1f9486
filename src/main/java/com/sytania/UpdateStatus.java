/*
 * Builds the update status line and balloon texts from a version string. It also turns downloaded
 * byte counts into megabyte text and a progress fraction for the bar. Each text method fills the
 * VERSION placeholder of its own message key.
 */
package com.sytania;

import java.util.Map;

/**
 * Text of the update UI: the status-line and balloon sentences of an update, and the
 * download-progress math behind its bar.
 */
public final class UpdateStatus {

	private static final long BYTES_PER_MEGABYTE = 1048576L;

	private UpdateStatus() {
	}

	/** The status line while a newer release is available. */
	public static String updateAvailableText(String version) {
		// version must not be null, because Map.of rejects null values; the same holds for every
		// text method here.
		return Messages.getWithParams("STATUS_LINE_UPDATE_AVAILABLE", Map.of("VERSION", version));
	}

	/** The status line while the update is being downloaded, with done and total in whole MB. */
	public static String downloadingText(String version, long done, long total) {
		// done and total both go through megabytesText, so a download of under half a megabyte
		// reads 0.
		return Messages.getWithParams("STATUS_LINE_UPDATE_DOWNLOADING",
				Map.of("VERSION", version, "DONE", megabytesText(done), "TOTAL", megabytesText(total)));
	}

	/** The status line once the update is ready. */
	public static String readyText(String version) {
		return Messages.getWithParams("STATUS_LINE_UPDATE_READY", Map.of("VERSION", version));
	}

	/** The balloon sentence announcing an update ({@code UPDATE_BALLOON}). */
	public static String balloonText(String version) {
		return Messages.getWithParams("UPDATE_BALLOON", Map.of("VERSION", version));
	}

	/** Bytes as whole-number MB text ({@code 38}); negative counts read as 0. */
	public static String megabytesText(long bytes) {
		// Divides by 2^20 and rounds half up: 39,845,888 bytes give exactly 38, and 1.5 MB shows
		// as 2.
		return String.valueOf(Math.round(Math.max(0, bytes) / 1_048_576.0));
	}

	/**
	 * The download bar's fraction — done over total, clamped to 0..1; 0 when the total is
	 * not positive.
	 */
	public static double progressFraction(long done, long total) {
		// Example: 5 of 10 gives 0.5, 12 of 10 is capped at 1, and a negative done gives 0. The
		// double cast avoids integer division.
		return total <= 0 ? 0 : Math.min(1, Math.max(0, done / (double) total));
	}
}
