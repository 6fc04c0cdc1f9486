/*
 * The state of the electronic board's connection as a driver reports it: the board's brand,
 * whether it is connected and the port it is connected on. A connected board is the one the
 * program follows, so isEnabled means the same as isConnected.
 */
package com.sytania;

/**
 * Lo stato della connessione con la scacchiera elettronica.
 */
public final class EngineInfo {

    private final String brand;
    private final boolean connected;
    private final String port;

    public EngineInfo(String brand, boolean connected, String port) {
        this.brand = brand;
        this.connected = connected;
        this.port = port;
    }

    /** Il marchio della scacchiera. */
    public String getBrand() {
        return brand;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Vero se la scacchiera collegata guida il programma: quando è collegata. */
    public boolean isEnabled() {
        return connected;
    }

    /** La porta della connessione, vuota se non ce n'è. */
    public String getPort() {
        return port;
    }
}
