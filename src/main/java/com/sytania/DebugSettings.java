/*
 * Settings for debugging. The start calls configureSimulatorUrl before the business logic, but no
 * code reads a simulator address, so there is nothing for it to set.
 */
package com.sytania;

/**
 * Impostazioni di debug.
 */
public final class DebugSettings {

    private DebugSettings() {
    }

    /** L'indirizzo del simulatore: nessun codice lo legge. */
    public static void configureSimulatorUrl() {
    }
}
