/*
 * Picks message keys and texts for the study window from its state and a few flags. stepLabel and
 * backButtonKey read a StudyState. The boolean helpers combine two presence flags so that each
 * display branch has a name, and deviationsTitle picks between two titles.
 */
package com.sytania;

import java.util.Map;

/**
 * The study window's small text rules: the step and button labels ({@link #stepLabel},
 * {@link #backButtonKey}), the boolean gates it branches on, and the deviations title
 * ({@link #deviationsTitle}).
 */
public final class StudyText {

	private StudyText() {
	}

	/**
	 * The step line: step 0 uses the start message (singular or plural by total), the rest
	 * the step message.
	 */
	public static String stepLabel(StudyState state) {
		// Both N and TOTAL are passed to whichever key is chosen, so each message may use either
		// placeholder.
		java.util.Map<String, String> params = Map.of(
				"N", String.valueOf(state.getStepIndex()), "TOTAL", String.valueOf(state.getTotal()));
		// Example: step 0 of a total of 1 uses STUDY_STEP_START_ONE, step 0 of 5 uses
		// STUDY_STEP_START_MANY, and any later step uses STUDY_STEP.
		String key = state.getStepIndex() == 0
				? ValueText.pluralKey("STUDY_STEP_START", state.getTotal())
				: "STUDY_STEP";
		return Messages.getWithParams(key, params);
	}

	/** The back button's label key: back to the series in series mode, else to the exercises. */
	public static String backButtonKey(StudyState state) {
		// Series mode alone decides the key; no other state is read.
		return state.isSeriesMode() ? "BUTTON_STUDY_BACK_TO_SERIES" : "BUTTON_STUDY_BACK_TO_EXERCISES";
	}

	/** True when there is a note but no played moves. */
	public static boolean isFirstOnly(boolean hasNote, boolean hasPlayed) {
		return hasNote && !hasPlayed;
	}

	/** True when there are both a note and played moves. */
	public static boolean bothSet(boolean hasNote, boolean hasPlayed) {
		return hasNote && hasPlayed;
	}

	/** "Deviations" or, when there were none, "No deviations". */
	public static String deviationsTitle(boolean deviated) {
		return Messages.get(deviated
				? "STUDY_DEVIATIONS_TITLE" : "STUDY_NO_DEVIATIONS");
	}

	/** True when both the accuracy and the score are present. */
	public static boolean allSet(boolean hasAccuracy, boolean hasScore) {
		return hasAccuracy && hasScore;
	}

	/** True when the accuracy is present but the score is not. */
	public static boolean isFirstNotSecond(boolean hasAccuracy, boolean hasScore) {
		return hasAccuracy && !hasScore;
	}
}
