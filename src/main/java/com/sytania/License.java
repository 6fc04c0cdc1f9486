/*
 * The fields of a signed licence or trial file, as LicenseIO reads them: the holder, the computer
 * (MAC address) and the program version of a licence, the length of a trial. Whether the file is
 * genuine is LicenseVerifier's business.
 */
package com.sytania;

/**
 * Licenza (o prova) letta da un file firmato.
 */
public final class License {

    private final boolean trial;
    private final String name;
    private final String email;
    private final String macAddress;
    private final int version;
    private final int trialDays;

    public License(boolean trial, String name, String email, String macAddress, int version, int trialDays) {
        this.trial = trial;
        this.name = name;
        this.email = email;
        this.macAddress = macAddress;
        this.version = version;
        this.trialDays = trialDays;
    }

    public boolean isTrial() {
        return trial;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    /** Il computer per cui e' emessa la licenza. */
    public String getMacAddress() {
        return macAddress;
    }

    /** La versione del programma, nella forma di {@link LicenseIO#parseVersion}. */
    public int getVersion() {
        return version;
    }

    public boolean isForVersion(int programVersion) {
        return version == programVersion;
    }

    /** Giorni della prova. */
    public int getTrialDays() {
        return trialDays;
    }
}
