/*
 * The figures of one own game's review, from the user's side, as GameIndexer reads them from the
 * review tags (ScoresheetReviewer.extractRecords): the accuracy in each phase (-1 when the user
 * made no reviewed move in it), the mistakes and blunders, the highest winning chance reached
 * (-1 when not analysed) and, for a game not won after a winning position, the move at which the
 * biggest drop came. Such a game belongs to the ADVANTAGE_LOST group of the statistics page.
 */
package com.sytania;

/**
 * Dati della revisione di una partita propria, dal lato del giocatore.
 */
public record GameStatistics(int openingAccuracy, int middlegameAccuracy, int endgameAccuracy,
		int mistakes, int blunders, int maximum, int lostAt) {

	/** Partita non analizzata. */
	public static final GameStatistics EMPTY = new GameStatistics(-1, -1, -1, 0, 0, -1, 0);

	/** Percentuale di vincita da cui una posizione conta come vinta. */
	public static final int WINNING = 80;

	/** Gruppi delle statistiche a cui una partita può appartenere. */
	public enum Group {
		ADVANTAGE_LOST;

		public String getName() {
			return Messages.get("STATISTICS_GROUP_" + name());
		}
	}

	/** Il gruppo della partita, {@code null} se non ne ha. */
	public Group getGroup() {
		return lostAt > 0 ? Group.ADVANTAGE_LOST : null;
	}

	/** L'accuratezza nella fase indicata (0 apertura, 1 mediogioco, 2 finale). */
	public int accuracyIn(int phase) {
		return phase == 0 ? openingAccuracy : phase == 1 ? middlegameAccuracy : endgameAccuracy;
	}
}
