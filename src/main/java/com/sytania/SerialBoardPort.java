/*
 * Adapts a jSerialComm SerialPort to the Transport interface: 8 data bits, one stop bit, no
 * parity, and blocking reads and writes that time out after one second. isOpen actually opens the
 * port, waiting at most 500 ms. read returns one unsigned byte, or -1 when the timeout passes with
 * no data, and throws when the port reports an error.
 */
package com.sytania;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

/**
 * La porta seriale della scacchiera elettronica.
 */
public final class SerialBoardPort implements Transport {

  private static final int READ_TIMEOUT_MS = 1000;

  private static final int OPEN_TIMEOUT_MS = 500;

  private static final int WRITE_TIMEOUT_MS = 1000;

  private final SerialPort port;

  /**
   * One-byte buffer reused by every read.
   */
  private final byte[] oneByte = new byte[1];

  public SerialBoardPort(final String name, final int baudRate) {
    this.port = SerialPort.getCommPort(name);
    this.port.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
    this.port.setComPortTimeouts(
        SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING,
        READ_TIMEOUT_MS, WRITE_TIMEOUT_MS);
  }

  @Override
  public boolean isOpen() {
    return port.openPort(OPEN_TIMEOUT_MS);
  }

  @Override
  public void write(final byte[] bytes) throws IOException {
    // A partial write counts as a failure, so the caller never sees a short write as success.
    if (port.writeBytes(bytes, bytes.length) != bytes.length) {
      throw new IOException("Scrittura non riuscita sulla porta " + port.getSystemPortName());
    }
  }

  @Override
  public int read() throws IOException {
    final var n = port.readBytes(oneByte, 1);
    if (n < 0) {
      throw new IOException("Lettura non riuscita sulla porta " + port.getSystemPortName());
    }
    // The mask gives the unsigned value, for example byte -1 becomes 255, which keeps -1 free to
    // mean "no data".
    return n == 0 ? -1 : oneByte[0] & 0xFF;
  }

  @Override
  public void close() {
    port.closePort();
  }

  @Override
  public String getName() {
    return port.getDescriptivePortName();
  }
}
