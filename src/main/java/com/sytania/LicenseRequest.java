/*
 * The data of a licence request file (.ldreq): who asks, for which computer and program version,
 * on which day.
 */
package com.sytania;

import java.time.LocalDate;

/**
 * Richiesta di licenza.
 */
public record LicenseRequest(String firstName, String lastName, String macAddress, String version, LocalDate date,
        String email) {
}
