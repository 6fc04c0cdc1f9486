/*
 * Turns a stored game record into the text that the own-games grid and its side panels show, and
 * builds the localized label arrays for the filter menus. toRow calls the other helpers cell by
 * cell in columnHeaders order, so the two must stay aligned. Source labels come from SearchUtils'
 * parallel key arrays, and results and colors come from the record's integer codes. All text goes
 * through Messages, so every label follows the active locale.
 */
package com.sytania;

import it.ghero.commons.StringLib;

/**
 * Labels for the own-games list: the localized filter options, the display row and
 * columns for a game, and the preview and selection label helpers.
 */
public final class FilterOptions {

	private FilterOptions() {
	}

	/** Every column key, in the order the columns are listed. */
	public static final String[] columnHeaders = {"DATE", "SOURCE", "COLOR", "OPPONENT", "ELO", "RESULT", "EVENT",
			"TIME_CONTROL", "ACCURACY", "MOVES"};

	/** The display row (values in {@link #columnHeaders} order) of one game for the grid. */
	public static String[] toRow(GameRecord2 game) {
		// Cells must match columnHeaders index for index. A negative accuracy means the game was
		// not analyzed and shows blank. The move count rounds plies up, so 41 plies show 21 moves
		// and 40 show 20.
		return new String[]{
				GameTexts.formatGameDate(game.getDate()),
				localizeSource(game.getSource()),
				colorLabel(game.getColor()),
				GameQueries.getOpponent(game),
				GameTexts.formatPositiveNumber(GameQueries.getElo(game)),
				resultLabel(game),
				game.getEvent(),
				speedLabelForRaw(game.getSpeed()),
				game.getAccuracy() < 0 ? "" : String.valueOf(game.getAccuracy()),
				String.valueOf((game.getPlyCount() + 1) / 2)};
	}

	/**
	 * The ref for a game's accuracy value, or null when the game has no analyzed accuracy.
	 */
	public static MoveRefs.MoveRef moveRef(GameRecord2 game) {
		// Uses the same negative-means-unanalyzed rule as the accuracy cell in toRow.
		return game.getAccuracy() < 0 ? null : MoveRefs.create(game.getAccuracy());
	}

	/** Localizes a source token; an unknown token is returned unchanged. */
	static String localizeSource(String source) {
		// sourceKeys and labelKeys are parallel: the token's position in sourceKeys picks the
		// label key at the same position, so labelKeys must be at least as long. A null or
		// unlisted token gives index -1 and passes through.
		int index = java.util.Arrays.asList(SearchUtils.sourceKeys).indexOf(source);
		return index < 0 ? source : Messages.get(SearchUtils.labelKeys[index]);
	}

	private static String colorLabel(Integer color) {
		// A missing color gives a blank cell; 0 means White and every other value means Black.
		if (color == null) {
			return "";
		}
		return Messages.get(color == 0 ? "OWN_GAMES_COLOR_WHITE" : "OWN_GAMES_COLOR_BLACK");
	}

	/** The localized result of the game — {@code ""} when it is unknown. */
	static String resultLabel(GameRecord2 game) {
		// Result code 3 is the unknown result and code 2 a draw; codes 0 and 1 name the winning
		// side in the same 0-for-White sense as the color.
		if (game.getResult() == 3) {
			return "";
		}
		// Without the player's color there is no won/lost view, so the neutral game result text is
		// shown instead.
		if (game.getColor() == null) {
			return GameTexts.formatGameResult(game.getResult());
		}
		if (game.getResult() == 2) {
			return Messages.get("OWN_GAMES_RESULT_DRAWN");
		}
		// The player won when the winning side is the player's color.
		return Messages.get((game.getResult() == 0) == (game.getColor() == 0)
				? "OWN_GAMES_RESULT_WON"
				: "OWN_GAMES_RESULT_LOST");
	}

	/**
	 * The result as a message key, decided like {@link #resultLabel} from the result and the
	 * player's color.
	 *
	 * @return the decided result key, or {@code null} when the result or the color is unknown
	 */
	public static String resultKey(GameRecord2 game) {
		// Unlike resultLabel, a missing color yields null here rather than a neutral text, so
		// callers must handle null. Example: result 1 with color 1 compares false == false, which
		// is true, so the key is WON.
		if (game.getColor() == null || game.getResult() == 3) {
			return null;
		}
		if (game.getResult() == 2) {
			return "OWN_GAMES_RESULT_DRAWN";
		}
		return (game.getResult() == 0) == (game.getColor() == 0)
				? "OWN_GAMES_RESULT_WON" : "OWN_GAMES_RESULT_LOST";
	}

	/** The localized speed label — {@code ""} when no speed is given. */
	public static String speedLabel(String speed) {
		// Blank or null input stops here, before toUpperCase could be called on null.
		if (StringLib.isBlank(speed)) {
			return "";
		}
		// The key is built from the upper-cased speed, so "Blitz" reads OWN_GAMES_SPEED_BLITZ.
		return Messages.get("OWN_GAMES_SPEED_" + speed.toUpperCase(java.util.Locale.ROOT));
	}

	/** Speed label for a raw stored speed value. */
	static String speedLabelForRaw(String raw) {
		return speedLabel(GameQueries.normalizeSpeed(raw));
	}

	/** Color menu labels: any / White / Black. */
	public static String[] colorFilterOptions() {
		// Index 0 is the unfiltered choice; the order here defines which menu index means which
		// color.
		return new String[]{Messages.get("OWN_GAMES_FILTER_ANY_M"),
				Messages.get("OWN_GAMES_COLOR_WHITE"),
				Messages.get("OWN_GAMES_COLOR_BLACK")};
	}

	/** Result menu labels: any / Won / Drawn / Lost. */
	public static String[] resultFilterOptions() {
		return new String[]{Messages.get("OWN_GAMES_FILTER_ANY_M"),
				Messages.get("OWN_GAMES_FILTER_WON"),
				Messages.get("OWN_GAMES_FILTER_DRAWN"),
				Messages.get("OWN_GAMES_FILTER_LOST")};
	}

	/** Period menu labels: any / last 30 days / last 12 months / this year. */
	public static String[] periodFilterOptions() {
		return new String[]{Messages.get("OWN_GAMES_FILTER_PERIOD_ANY"),
				Messages.get("OWN_GAMES_FILTER_PERIOD_DAYS_30"),
				Messages.get("OWN_GAMES_FILTER_PERIOD_MONTHS_12"),
				Messages.get("OWN_GAMES_FILTER_PERIOD_THIS_YEAR")};
	}

	/** Speed menu labels: any / Bullet / Blitz / Rapid / Classic. */
	public static String[] speedFilterOptions() {
		// The speed entries reuse speedLabel, so they read the same as the grid's speed column.
		// The any-label uses the _F form, where the other menus use _M.
		return new String[]{Messages.get("OWN_GAMES_FILTER_ANY_F"),
				speedLabel("Bullet"), speedLabel("Blitz"), speedLabel("Rapid"), speedLabel("Classic")};
	}

	/** The source menu label of a source filter value. */
	public static String sourceLabel(GameQueries.GameSource source) {
		// The switch covers every GameSource constant and has no default. The three platform cases
		// take the first three sourceKeys in turn, and a null source throws a
		// NullPointerException.
		return switch (source) {
		case ALL -> Messages.get("OWN_GAMES_FILTER_ALL");
		case LICHESS -> localizeSource(SearchUtils.sourceKeys[0]);
		case CHESSCOM -> localizeSource(SearchUtils.sourceKeys[1]);
		case OTB -> localizeSource(SearchUtils.sourceKeys[2]);
		case TRAINING -> Messages.get("OWN_GAMES_FILTER_TRAINING");
		};
	}

	/** An integer formatted for display. */
	public static String formatInt(int value) {
		return TextFormat.groupThousands(value);
	}

	/** Training submenu labels: "All" plus the labels from the fourth {@link SearchUtils#labelKeys} entry on. */
	public static String[] trainingOptions() {
		// Indexes 0 to 2 of labelKeys belong to the sources used by sourceLabel, so the loop
		// starts at 3. If labelKeys has only three entries, the result is just the All label.
		java.util.List<String> options = new java.util.ArrayList<>(java.util.List.of(
				Messages.get("OWN_GAMES_TRAINING_ALL")));
		for (int i = 3; i < SearchUtils.labelKeys.length; i++) {
			options.add(Messages.get(SearchUtils.labelKeys[i]));
		}
		return options.toArray(new String[0]);
	}

	/** The preview text: a "none" message when there are no games, else the preview's details. */
	public static String previewText(java.util.List<GameRecord2> games, GameQueries.GamePreview preview) {
		// games must not be null. When it is empty, the preview is not consulted at all, even if
		// it is non-null.
		return games.isEmpty()
				? Messages.get("OWN_GAMES_PREVIEW_NONE")
				: previewDetails(preview);
	}

	/**
	 * The preview's details: ECO and analyzed accuracy, each shown when available.
	 *
	 * @return ECO / accuracy details, or an empty string when neither is available
	 */
	public static String previewDetails(GameQueries.GamePreview preview) {
		// getEco must not return null, because isEmpty is called on it. Accuracy is rounded to a
		// whole number, so 87.6 shows 88; when both parts are present they are joined by a middle
		// dot.
		if (preview == null) {
			return "";
		}
		java.util.List<String> details = new java.util.ArrayList<>();
		if (!preview.getEco().isEmpty()) {
			details.add(Messages.getWithParams("OWN_GAMES_PREVIEW_ECO",
					java.util.Map.of("ECO", preview.getEco())));
		}
		if (preview.getAccuracy() != null) {
			details.add(Messages.getWithParams("OWN_GAMES_PREVIEW_ACCURACY",
					java.util.Map.of("ACCURACY", String.valueOf(Math.round(preview.getAccuracy())))));
		}
		return String.join(" · ", details);
	}

	/** The "move of moves" line for a ply (plies are half-moves). */
	public static String plyPreview(int plyIndex, int totalPlies) {
		// Both counts round plies up to full moves: ply 5 of 40 reads move 3 of 20, and ply 0
		// reads move 0.
		return Messages.getWithParams("OWN_GAMES_PREVIEW_PLY", java.util.Map.of(
				"MOVE", String.valueOf((plyIndex + 1) / 2),
				"MOVES", String.valueOf((totalPlies + 1) / 2)));
	}

	/** The selection label: "white - black" for exactly one game, {@code ""} for any other count. */
	public static String matchupLabel(java.util.List<GameRecord2> selected) {
		// An empty selection and a multiple selection both blank the label, so nothing is shown
		// for two or more games.
		if (selected.size() != 1) {
			return "";
		}
		return selected.getFirst().getWhite() + " - " + selected.getFirst().getBlack();
	}

	/** The updating hint — {@code ""} when not updating. */
	public static String updatingLabel(boolean updating) {
		return updating ? Messages.get("OWN_GAMES_UPDATING") : "";
	}
}
