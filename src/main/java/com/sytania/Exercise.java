/*
 * Immutable description of one exercise read from a PGN file: its start FEN, the goal colour and
 * result, descriptive texts, an index and the scoresheet of moves. Title, origin, FEN and
 * scoresheet go through Validate.notNull, while site, annotation and custom name may be null. The
 * derived getters build a message key for the goal, a display name and the stored index, and scan
 * the scoresheet for moves and comments.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.StringLib;
import it.ghero.commons.Validate;

import java.util.Map;

/**
 * Un esercizio letto da un file PGN, d'archivio ({@link Origin#ARCHIVE}) o dell'utente
 * ({@link Origin#OWN}).
 */
public final class Exercise {

	public static final int DEFAULT_ID = 0;

	/** Provenienza dell'esercizio. */
	public enum Origin {
		ARCHIVE,
		OWN
	}

	private final String title;
	private final Origin origin;
	private final String fen;
	private final int goalColor;
	private final int goalResult;
	private final String site;
	private final String annotation;
	/** Nome esplicito dell'esercizio; null se assente. */
	private final String customName;
	private final int index;
	private final Scoresheet sheet;
	/** Comandi racchiusi tra {@code [% ... ]} nei commenti. */
	private static final String COMMENT_TAG_PATTERN = "\\[%[^\\]]*\\]";

	public Exercise(String title, Origin origin, String fen, int goalColor, int goalResult,
			String site, String annotation, String customName, int index, Scoresheet sheet) {
		Validate.notNull(title);
		Validate.notNull(origin);
		Validate.notNull(fen);
		Validate.notNull(sheet);
		this.title = title;
		this.origin = origin;
		this.fen = fen;
		this.goalColor = goalColor;
		this.goalResult = goalResult;
		this.site = site;
		this.annotation = annotation;
		this.customName = customName;
		this.index = index;
		this.sheet = sheet;
	}

	public String getTitle() {
		return title;
	}

	public Origin getOrigin() {
		return origin;
	}

	public boolean isOwn() {
		return origin == Origin.OWN;
	}

	public String getFen() {
		return fen;
	}

	public int getGoalColor() {
		return goalColor;
	}

	public int getGoalResult() {
		return goalResult;
	}

	/**
	 * @return key {@code STUDY_GOAL_<WHITE|BLACK>_<WIN|DRAW>} dell'obiettivo
	 */
	public String buildGoalKey() {
		// Any colour other than 0 counts as Black, and any result other than 1 as a win. For
		// example, goalColor 1 with goalResult 0 gives STUDY_GOAL_BLACK_WIN.
		return "STUDY_GOAL_" + (goalColor == 0 ? "WHITE" : "BLACK")
				+ (goalResult == 1 ? "_DRAW" : "_WIN");
	}

	public String getSite() {
		return site;
	}

	public String getAnnotator() {
		return annotation;
	}

	public String getCustomName() {
		return customName;
	}

	/**
	 * Nome da mostrare: il nome esplicito se presente; altrimenti null per gli esercizi
	 * d'archivio, e per quelli dell'utente un nome predefinito ricavato dal titolo senza
	 * l'eventuale prefisso {@code MY-}.
	 */
	public String getDisplayName() {
		if (!StringLib.isBlank(customName)) {
			return customName;
		}

		// Archive exercises have no default name, so callers get null when no custom name is set.
		if (!isOwn()) {
			return null;
		}
		String displayValue = title.startsWith("MY-") ? title.substring("MY-".length()) : title;
		// un numero perde gli zeri iniziali (es. 05 → 5)
		try {
			// MY-abc is not numeric and stays abc. A title without the prefix, such as 12, is
			// parsed as it is.
			displayValue = String.valueOf(Integer.parseInt(displayValue));
		} catch (NumberFormatException ignored) {
			// non numerico: resta com'è
		}
		return Messages.getWithParams("EXERCISE_DEFAULT_NAME", Map.of("N", displayValue));
	}

	public int getIndex() {
		return index;
	}

	/** @return 0 per gli esercizi dell'utente, altrimenti l'indice */
	public int getStoredIndex() {
		// Own exercises all share DEFAULT_ID, so their stored index does not tell them apart.
		return isOwn() ? DEFAULT_ID : index;
	}

	/** @return lo scoresheet dell'esercizio, mai null */
	public Scoresheet getSheet() {
		return sheet;
	}

	/** @return vero se la posizione iniziale ha almeno una mossa */
	public boolean hasVariations() {
		return sheet.getRootPosition().getNumberOfChildren() > 0;
	}

	/** @return vero se almeno una mossa ha un commento non vuoto, esclusi i comandi {@code [% ... ]} */
	public boolean hasComments() {
		return hasCommentsIn(sheet.getRootPosition().getChildren());
	}

	private static boolean hasCommentsIn(ScoresheetPosition[] moves) {
		for (ScoresheetPosition move : moves) {
			// The [% ... ] commands are removed before the blank test. A comment of only [%clk
			// 0:05:00] does not count, while [%eval 0.3] good does.
			if (!StringLib.isBlank(StringLib.safe(move.getComment()).replaceAll(COMMENT_TAG_PATTERN, ""))) {
				return true;
			}
			// Recurses depth-first into every child, not just the main line, and returns at the
			// first match. Recursion depth grows with the longest line.
			if (hasCommentsIn(move.getChildren())) {
				return true;
			}
		}
		return false;
	}
}
