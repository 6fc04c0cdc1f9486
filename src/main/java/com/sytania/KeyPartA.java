/*
 * The training state of one exercise, immutable: whether it is in training, the date of its next
 * review, the last review and its outcome, the SM-2 ease, interval and repetitions, and the day of
 * the last activity. A state without a scheduled date is new. The class also holds one of the
 * three fragments of the key of the encrypted exercise archive.
 */
package com.sytania;

import java.time.LocalDate;

/**
 * Stato dell'allenamento di un esercizio (ripetizione dilazionata SM-2).
 */
public final class KeyPartA {

    /** Frammento della chiave dell'archivio cifrato (cfr. {@link EncryptedArchive}). */
    static final byte[] keyPart = new byte[32];

    /** Facilità iniziale di SM-2. */
    private static final float INITIAL_EASE = 2.5F;

    private final boolean active;
    private final LocalDate scheduledDate;
    private final LocalDate lastReview;
    private final boolean lastSuccess;
    private final float ease;
    private final int previousInterval;
    private final int repetitions;
    private final LocalDate lastActivity;

    public KeyPartA(boolean active, LocalDate scheduledDate, LocalDate lastReview, boolean lastSuccess,
                    float ease, int previousInterval, int repetitions, LocalDate lastActivity) {
        this.active = active;
        this.scheduledDate = scheduledDate;
        this.lastReview = lastReview;
        this.lastSuccess = lastSuccess;
        this.ease = ease;
        this.previousInterval = previousInterval;
        this.repetitions = repetitions;
        this.lastActivity = lastActivity;
    }

    /** Stato di un esercizio appena messo in allenamento: nuovo, mai ripassato. */
    public static KeyPartA initial() {
        return new KeyPartA(true, null, null, false, INITIAL_EASE, 0, 0, null);
    }

    public KeyPartA withTrainingFlag(boolean flag) {
        return new KeyPartA(flag, scheduledDate, lastReview, lastSuccess, ease, previousInterval, repetitions,
                lastActivity);
    }

    /** Registra un'attività di oggi senza cambiare la pianificazione. */
    public KeyPartA recordActivity(boolean success, LocalDate today) {
        return new KeyPartA(active, scheduledDate, lastReview, success, ease, previousInterval, repetitions, today);
    }

    public boolean isActive() {
        return active;
    }

    /** Nuovo senza data, scaduto dal giorno della data in poi, altrimenti non scaduto. */
    public ReviewStatus getStatus() {
        if (scheduledDate == null) {
            return ReviewStatus.NEW;
        }
        return scheduledDate.isAfter(LocalDate.now()) ? ReviewStatus.NOT_DUE : ReviewStatus.OVERDUE;
    }

    public LocalDate getScheduledDate() {
        return scheduledDate;
    }

    public LocalDate getDueDate() {
        return scheduledDate;
    }

    public LocalDate getLastReview() {
        return lastReview;
    }

    public boolean isLastSuccess() {
        return lastSuccess;
    }

    public float getEase() {
        return ease;
    }

    public int getPreviousInterval() {
        return previousInterval;
    }

    public int getRepetitions() {
        return repetitions;
    }

    public LocalDate getLastActivity() {
        return lastActivity;
    }
}
