/*
 * Holds at most one StartupCheck in a volatile static. register and reset are synchronized, so a
 * second registration fails with IllegalStateException. passes reads the field once without
 * locking and treats a missing check as passing.
 */
package com.sytania;

/**
 * Registro dell'unico {@link StartupCheck} di avvio.
 */
public final class StartupCheckRegistry {

    private static volatile StartupCheck check;

    private StartupCheckRegistry() { }

    /** Registra il controllo; ne e' ammesso uno solo. */
    public static synchronized void register(StartupCheck newCheck) {
        if (check != null) {
            throw new IllegalStateException("Controllo di avvio gia' registrato");
        }
        check = newCheck;
    }

    /** Rimuove il controllo registrato. */
    static synchronized void reset() {
        check = null;
    }

    /** True se non c'e' un controllo registrato o se il controllo passa. */
    public static boolean passes() {
        // Copying to a local means a reset between the null test and run cannot cause a
        // NullPointerException.
        StartupCheck registered = check;
        return registered == null || registered.run();
    }

}
