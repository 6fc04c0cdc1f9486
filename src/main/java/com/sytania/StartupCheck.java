package com.sytania;

/**
 * Controllo eseguito all'avvio.
 */
@FunctionalInterface
public interface StartupCheck {

    /**
     * @return true se l'avvio puo' proseguire
     */
    boolean run();

}
