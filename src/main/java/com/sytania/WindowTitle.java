/*
 * Builds the window title and the mode-rail texts from a mode name, and shortens long titles.
 * fullTitle and modeTitle both fall back to WINDOW_TITLE when the mode is null. The training lock
 * is expressed by isTrainingLocked and, for tooltips, by modeOrLockedTooltip.
 */
package com.sytania;

/** Window-title and mode-rail text rules. */
public final class WindowTitle {

	private WindowTitle() {
	}

	private static final int MAX_TITLE_LENGTH = 60;

	/** Title head length before the ellipsis. */
	private static final int TITLE_HEAD_LENGTH = 20;

	/**
	 * The app title followed by the mode's name, or the bare app title when there is no mode.
	 *
	 * @param mode the mode name, or null
	 */
	public static String fullTitle(String mode) {
		// Example: mode "X" gives the WINDOW_TITLE text, then " - ", then the MODE_X text.
		return Messages.get("WINDOW_TITLE")
				+ (mode == null ? "" : " - " + Messages.get("MODE_" + mode));
	}

	/**
	 * The mode's name, or the app title when there is no mode.
	 *
	 * @param mode the mode name, or null
	 */
	public static String modeTitle(String mode) {
		return Messages.get(mode == null ? "WINDOW_TITLE" : "MODE_" + mode);
	}

	/**
	 * The rail tooltip of a tile: the locked note for the training tile while training is
	 * locked, else the given text.
	 */
	public static String modeOrLockedTooltip(String key, boolean trainingTile, boolean trainingUnlocked) {
		// The key argument is returned unchanged, not looked up in Messages; only the locked case
		// reads a message.
		return (trainingTile && !trainingUnlocked) ? Messages.get("MODE_RAIL_LOCKED_TOOLTIP") : key;
	}

	/**
	 * Whether the mode is training while training is locked.
	 */
	public static boolean isTrainingLocked(String trainingMode, boolean trainingUnlocked) {
		// Compares against the literal TRAINING, so a null mode gives false rather than an
		// exception.
		return "TRAINING".equals(trainingMode) && !trainingUnlocked;
	}

	/**
	 * The title shortened to {@value #MAX_TITLE_LENGTH} characters when longer: head plus
	 * ellipsis plus tail.
	 */
	public static String shortenTitle(String title) {
		// A 61-character title keeps its first 20 and last 39 characters; a title of exactly 60 is
		// returned unchanged.
		if (title.length() > MAX_TITLE_LENGTH) {
			// 20 head + 1 ellipsis + 39 tail = 60
			return title.substring(0, TITLE_HEAD_LENGTH) + "\u2026"
					+ title.substring(title.length() - (MAX_TITLE_LENGTH - TITLE_HEAD_LENGTH - 1));
		}
		return title;
	}
}
