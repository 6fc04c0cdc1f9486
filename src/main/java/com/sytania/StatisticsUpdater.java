/*
 * Builds a StatisticsSnapshot of today's figures from the injected exercise, calendar, tactics,
 * rating and streak sources and stores it in SessionState. Every page change recomputes the
 * figures, but toggling the session recomputes only on close. So the figures stay fixed while a
 * session runs and refresh once it ends. publish reads the clock twice, once as a date and once as
 * a date-time.
 */
package com.sytania;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Ricalcola i numeri della giornata mostrati nella sessione, dagli esercizi, dal
 * calendario, dagli alberi tattici, dalle valutazioni e dalla serie dei giorni, e
 * li pubblica in {@link SessionState}.
 */
public final class StatisticsUpdater {

	@Inject
	private SessionState session;

	@Inject
	private ExerciseLibrary repository;

	@Inject
	private TrainingCalendar calendar;

	@Inject
	private RepertoireService tactics;

	@Inject
	private RatingHistory ratings;

	@Inject
	private PracticeController practice;

	@Inject
	private TrainingStreakTracker streak;

	public void onPageChanged(SessionState.Page page) {
		session.setPage(page);
		publish();
	}

	public void onSessionToggled(boolean open) {
		session.setSessionOpen(open);
		if (!open) {
			publish();
		}
	}

	public void publish() {
		LocalDate today = LocalDate.now();
		SessionSelection backlog = repository.getSession(Settings.getExercisesNewPerDay());
		CalendarSummary calendarSummary = calendar.summaryAt(LocalDateTime.now());
		CalendarSummary.ScoreEntry bestScore = null;
		// tra le voci con almeno 10 elementi, quella col punteggio piu' basso
		for (CalendarSummary.ScoreEntry score : calendarSummary.entries()) {
			// Entries with fewer than 10 items are skipped; on a tie the earlier entry wins
			// because the comparison is strict.
			if(score.count()>=10) {
				if(bestScore==null || score.score()<bestScore.score()) {
					bestScore = score;
				}
			}
		}
		TrainingCalendar.Day calendarToday = calendar.day(today);
		TrainingStreak streakToday = streak.currentStreak();
		// With no qualifying entry the snapshot gets a null name and a score of 0.
		StatisticsSnapshot statistics = new StatisticsSnapshot(
			new StatisticsSnapshot.Exercises(
				backlog.getNewCount(),
				backlog.getOverdueCount(),
				repository.getActiveExercises().size(),
				repository.countDueToday()),
			new StatisticsSnapshot.Repertoire(
				practice.countDue(),
				!tactics.hasTree(Side.WHITE) && !tactics.hasTree(Side.BLACK)),
			new StatisticsSnapshot.Calendar(
				calendarSummary.done(),
				calendarSummary.total(),
				bestScore!=null ? bestScore.name() : null,
				bestScore!=null ? bestScore.score() : 0,
				Settings.getTacticsSessionSize(),
				calendarToday.done(),
				calendarToday.planned()),
			new StatisticsSnapshot.Tactics(
				ratingFor(Side.WHITE,today),
				ratingFor(Side.BLACK,today),
				ratings.overallOn(today)),
			streakToday.currentLength(today),
			streakToday.bestLength());
		session.setToday(statistics);
	}

	private StatisticsSnapshot.SideRating ratingFor(Side side, LocalDate day) {
		// A side without a tree gets the EMPTY rating, so the rating history is never queried for
		// it.
		if (!tactics.hasTree(side)) {
			return StatisticsSnapshot.SideRating.EMPTY;
		} else {
			RatingHistory.Rating rating = ratings.ratingOn(RepertoireTreeUtil.listSideMoves(tactics.loadIndex(side)),day);
			return new StatisticsSnapshot.SideRating(rating.value(),rating.reviews());
		}
	}
}
