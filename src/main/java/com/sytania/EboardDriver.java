package com.sytania;

/**
 * Interfaccia comune alle scacchiere fisiche.
 */
public interface EboardDriver
{
    /**
     * Imposta il destinatario degli eventi provenienti dalla scacchiera.
     */
    void setListener(EboardListener listener);

    /**
     * Avvia la scacchiera.
     */
    void start();

    /**
     * Vero se la scacchiera è collegata.
     */
    boolean isConnected();

    /**
     * Arresta la scacchiera.
     */
    void stop();

    /**
     * Vero se la scacchiera è attiva.
     */
    boolean isReady();

    /**
     * Accende le luci sulle case indicate.
     */
    void setLights(int[] squares);

    /**
     * Vero se la scacchiera supporta il ritorno alla posizione precedente.
     */
    boolean canGoBack();
}
