/*
 * The electronic board simulated on screen. This first version holds only what EboardModel asks:
 * whether the simulated models are offered. The driver itself comes with the e-board.
 */
package com.sytania;

/**
 * La scacchiera elettronica simulata.
 */
public final class SimulatedEboard {

    /** I modelli simulati sono sempre offerti: sono la scacchiera di chi non ne ha una. */
    public static boolean isSimulationEnabled() {
        return true;
    }
}
