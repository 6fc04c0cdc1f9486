/*
 * Checked exception declared by the LicenseManager calls of the license tasks. All three
 * constructors funnel into the four-argument one, so the kind is always set and the date and cause
 * default to null. A License can be attached afterwards through the package-private withLicense,
 * but that field is transient, so it is lost when the exception is serialized.
 */
package com.sytania;

import java.time.LocalDate;

/**
 * Failure met while reading, verifying or writing a license. Its {@link Kind} tells the
 * reason, and {@link #getTrialEnd()} may carry a date.
 */
public final class LicenseException extends Exception {

    private static final long serialVersionUID = -6129478502236117458L;

    /** The reason why the license could not be read or written. */
    public enum Kind {

        MISSING,
        UNREADABLE,
        INVALID,
        OTHER_COMPUTER,
        OTHER_VERSION,
        TRIAL_ENDED,
        MACHINE_ID_UNAVAILABLE,
        SAVE_FAILED
    }

    private final Kind kind;
    /**
     * Null unless the four-argument constructor was given a date.
     */
    private final LocalDate trialEnd;
    /** The license attached to the failure; not serialized. */
    private transient License license;

    /** Creates an exception for the given reason, without a cause. */
    public LicenseException(Kind kind, String message) {
        this(kind, message, null, null);
    }

    /** Creates an exception for the given reason carrying the failure that caused it. */
    public LicenseException(Kind kind, String message, Throwable cause) {
        this(kind, message, null, cause);
    }

    /** Creates an exception for the given reason carrying a date and a cause. */
    public LicenseException(Kind kind, String message, LocalDate trialEnd, Throwable cause) {
        super(message, cause);
        this.kind = kind;
        this.trialEnd = trialEnd;
    }

    public Kind getKind() {
        return this.kind;
    }

    /**
     * Returns the date carried by the exception, or {@code null} when none was given.
     */
    public LocalDate getTrialEnd() {
        return this.trialEnd;
    }

    /**
     * Attaches a license to the exception and returns the exception itself.
     */
    LicenseException withLicense(License license) {
        // Changes this instance and returns it, so a caller can write throw e.withLicense(l) in
        // one expression; a second call replaces the earlier license.
        this.license = license;
        return this;
    }

    /** The attached license, or {@code null} when none was attached. */
    public License getLicense() {
        return this.license;
    }
}
