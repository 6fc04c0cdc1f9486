/*
 * Checks of the environment the program runs in. Its callers show no more than this: the mode
 * close guard asks whether tests are running, and the start queues checkAll once the window is
 * shown. No check and no test signal is named anywhere in the code, so neither has work to do.
 */
package com.sytania;

import java.util.function.Consumer;

/**
 * Verifiche dell'ambiente di esecuzione.
 */
public final class Environment {

    private Environment() {
    }

    /** Il programma non gira dentro i test: nessuno ne da' il segnale. */
    public static boolean isRunningTests() {
        return false;
    }

    /** Le verifiche dopo l'avvio: il codice non ne nomina alcuna. */
    public static void checkAll(Consumer<Runnable> uiDispatch) {
    }
}
