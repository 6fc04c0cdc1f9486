/*
 * The byte channel to an electronic board: SerialBoardPort on a serial port, a fake one in tests.
 */
package com.sytania;

import java.io.IOException;

/**
 * Il canale verso la scacchiera elettronica.
 */
public interface Transport {

    /** Apre il canale, se serve; vero se è aperto. */
    boolean isOpen();

    /** Un byte senza segno, -1 se non arriva nulla entro l'attesa. */
    int read() throws IOException;

    void write(byte[] bytes) throws IOException;

    void close();

    /** Il nome da mostrare del canale. */
    String getName();
}
