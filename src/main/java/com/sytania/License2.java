/*
 * The outcome of a licence evaluation by LicenseManager: valid (a licence for this computer and
 * version), trial (with its last day, possibly still carrying the error of an installed licence for
 * another version) or invalid (with the error). It keeps the computer's MAC address and the date
 * the evaluation used.
 */
package com.sytania;

import java.time.LocalDate;

/**
 * Stato della licenza del programma.
 */
public final class License2 {

    /** Lo stato; per una licenza non valida e' il motivo ({@link LicenseException.Kind}). */
    public enum Status {
        VALID, TRIAL, MISSING, UNREADABLE, INVALID, OTHER_COMPUTER, OTHER_VERSION, TRIAL_ENDED, MACHINE_ID_UNAVAILABLE,
        SAVE_FAILED;

        /** Il codice scritto nei log e usato nelle chiavi dei testi. */
        public String getCode() {
            return name();
        }
    }

    private final License license;
    private final LicenseException exception;
    private final String macAddress;
    private final LocalDate date;
    private final LocalDate lastDay;
    private final boolean newTrial;

    private License2(License license, LicenseException exception, String macAddress, LocalDate date,
            LocalDate lastDay, boolean newTrial) {
        this.license = license;
        this.exception = exception;
        this.macAddress = macAddress;
        this.date = date;
        this.lastDay = lastDay;
        this.newTrial = newTrial;
    }

    public static License2 invalid(LicenseException exception, String macAddress, LocalDate date) {
        return new License2(null, exception, macAddress, date, null, false);
    }

    public static License2 valid(License license, String macAddress, LocalDate date) {
        return new License2(license, null, macAddress, date, null, false);
    }

    public static License2 trial(License trial, String macAddress, LocalDate lastDay, boolean newTrial, LocalDate date) {
        return new License2(trial, null, macAddress, date, lastDay, newTrial);
    }

    /** La stessa prova, con l'errore della licenza installata che non vale per questa versione. */
    public License2 withException(LicenseException e) {
        return new License2(license, e, macAddress, date, lastDay, newTrial);
    }

    public boolean isValid() {
        return license != null;
    }

    public boolean isTrial() {
        return license != null && license.isTrial();
    }

    /** Vero se la prova e' iniziata con questa valutazione. */
    public boolean isNewTrial() {
        return newTrial;
    }

    /** L'errore della licenza, oppure {@code null}. */
    public LicenseException getException() {
        return exception;
    }

    /** Il computer, oppure {@code null} se non si e' potuto leggerlo. */
    public String getMacAddress() {
        return macAddress;
    }

    /** La data usata nella valutazione. */
    public LocalDate getDate() {
        return date;
    }

    /** L'ultimo giorno della prova, oppure {@code null}. */
    public LocalDate getLastDay() {
        return lastDay;
    }

    public Status getStatus() {
        if (license != null) {
            return license.isTrial() ? Status.TRIAL : Status.VALID;
        }
        return Status.valueOf(exception.getKind().name());
    }

    /**
     * L'intestatario della licenza valida o di quella rifiutata per un altro computer o un'altra
     * versione; {@code null} se non c'e' una licenza.
     */
    public LicenseDetails details() {
        License source = license != null && !license.isTrial() ? license
                : exception != null ? exception.getLicense() : null;
        return source == null ? null : new LicenseDetails(source.getName(), source.getEmail(), source.getVersion());
    }
}
