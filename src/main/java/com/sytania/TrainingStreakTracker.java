/*
 * Keeps the training streak in the state store, subscribing to TRAINING_ACTIVITY events once bean
 * initialisation is reported. Each event's new value, cast to a date, is folded into the stored
 * streak, and only a streak that changed is written back.
 */
package com.sytania;

import java.io.IOException;
import java.time.LocalDate;

/**
 * Tiene la serie dei giorni di allenamento: a ogni attivita' di allenamento la
 * aggiorna e la salva se e' cambiata.
 */
public final class TrainingStreakTracker implements Visitor {

	final static String STREAK_KEY = "TRAINING_STREAK";

	@Inject
	private DataStateStore store;

	@Override
	public void finish() {
	}

	@Override
	public void visit(BeanInitReport e) {
		EventDispatcher.getInstance().addListener("TRAINING_ACTIVITY", event -> {
			updateStreak((LocalDate)event.getNewValue());
		});
	}

	public TrainingStreak currentStreak() {
		return TrainingStreak.fromState(store.getState(STREAK_KEY));
	}

	void updateStreak(LocalDate day) {
		TrainingStreak current = currentStreak();
		TrainingStreak updated = current.withActivityOn(day);
		// Skips the write when the day changes nothing. A failed save is only logged, so the event
		// handler does not throw and the stored streak stays as it was.
		if(!updated.equals(current)) {
			try {
				store.setState(STREAK_KEY,updated.toState());
			} catch (IOException exception) {
				if(Log.isWarnEnabled()) {
					Log.warn("Serie di giorni di allenamento non salvata: " + exception);
				}
			}
		}
	}
}
