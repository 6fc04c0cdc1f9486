/*
 * Connects to a DGT electronic board over a serial port and turns the board dumps it sends into
 * listener events. isConnected closes any current port. It then probes either the configured port
 * or every listed port in turn. On the first port that answers, it starts two tasks on a
 * two-thread pool: keepAlive writes a request every 300 ms, and readLoop decodes incoming messages
 * and passes parsed events to the listener. The volatile generation counter identifies the live
 * connection. Closing or reconnecting bumps it, so the old tasks stop at their next check. Methods
 * that change port or generation are synchronized, and listener calls go through runSafely.
 */
package com.sytania;

import com.sytania.DgtProtocol.BoardParser;
import com.sytania.DgtProtocol.Reader;

import it.ghero.commons.StringLib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connessione alla scacchiera elettronica DGT via porta seriale.
 */
public final class DgtBoardConnection implements EboardDriver {

  private static final Logger LOG = LoggerFactory.getLogger("eboard");

  private static final String BRAND = "DGT";

  /**
   * Pause between two keep-alive requests. The first request is sent one interval after
   * connecting.
   */
  private static final long POLL_INTERVAL_MS = 300L;

  /**
   * Limit on the bytes read while waiting for one reply, so a port that keeps sending other data
   * cannot hold the probe forever.
   */
  private static final int MAX_READS = 256;

  static final long DEFAULT_TIMEOUT_MS = 5_000L;

  /**
   * readLoop reports the connection as lost when this many milliseconds pass without a board dump.
   * The 5000 ms default is compared as 5,000,000,000 ns.
   */
  long timeoutMs = DEFAULT_TIMEOUT_MS;

  private final Function<String, Transport> portFactory;

  private final Supplier<List<String>> portNames;

  private final Supplier<String> configuredPort;

  private final ExecutorService executor =
      ConcurrencyUtil.newFixedThreadPool(2, DgtBoardConnection.class.getSimpleName());

  /**
   * Not volatile and read by the pool threads. With a null listener, every notification throws,
   * and runSafely then routes the exception.
   */
  private EboardListener listener;

  /**
   * Volatile because isReady reads it without the lock.
   */
  private volatile Transport port;

  // Identificativo della connessione corrente: aumenta a ogni connessione e a ogni chiusura;
  // i task con un identificativo diverso si fermano da soli.
  private volatile int generation = 0;

  public static DgtBoardConnection createDefault() {
    // Production wiring: serial ports at 9600 baud, ports listed by the system, and the port from
    // the settings.
    return new DgtBoardConnection(
        name -> new SerialBoardPort(name, 9600),
        () -> EboardPorts.list().stream().map(EboardPorts.Port::name).toList(),
        Settings::getEboardPort);
  }

  DgtBoardConnection(
      final Function<String, Transport> portFactory,
      final Supplier<List<String>> portNames,
      final Supplier<String> configuredPort) {
    this.portFactory = portFactory;
    this.portNames = portNames;
    this.configuredPort = configuredPort;
  }

  @Override
  public void setListener(final EboardListener listener) {
    this.listener = listener;
  }

  @Override
  public void start() {
    // Only reports "disconnected". The search for a board happens in isConnected.
    notifyStatus(false, null);
  }

  @Override
  public synchronized boolean isConnected() {
    // Each call drops the current connection first, so calling it again reconnects from scratch
    // and stops the old tasks.
    closeBoard();
    logInfo("Ricerca della scacchiera DGT ...");
    final String configured = StringLib.safe(configuredPort.get()).trim();
    // A blank setting means every listed port is tried. Otherwise only the configured port is
    // tried, with no fallback to the others.
    final List<String> candidates = configured.isEmpty() ? portNames.get() : List.of(configured);
    for (final String candidate : candidates) {
      final Transport transport = portFactory.apply(candidate);
      if (probePort(candidate, transport)) {
        port = transport;
        // Incremented before the tasks start, so each task captures the id of this connection.
        final var currentGeneration = ++generation;
        // One parser per connection, used only by the read task.
        final var parser = new BoardParser();
        executor.execute(() -> keepAlive(currentGeneration, transport));
        executor.execute(() -> readLoop(currentGeneration, transport, parser));
        notifyStatus(true, transport.getName());
        return true;
      }
    }
    logInfo("Scacchiera DGT non trovata (porte provate: " + candidates + ")");
    notifyStatus(false, null);
    return false;
  }

  /**
   * Apre la porta e interroga la scacchiera: se non risponde, chiude la porta.
   * 
   * @return true se c'e' una scacchiera DGT
   */
  private boolean probePort(final String candidate, final Transport transport) {
    // For SerialBoardPort this call opens the port. A port that cannot be opened is skipped
    // without being closed.
    if (!transport.isOpen()) {
      logInfo("Porta " + candidate + ": non si apre");
      return false;
    }
    try {
      // Sends two commands. The next complete reply must carry code 145; its text is logged as the
      // serial number. A further query must then return code 146, logged as the brand. Both
      // replies must arrive for the probe to succeed.
      sendCommand(transport, 64);
      sendCommand(transport, 69);
      final var serial = readReply(transport, 145);
      if (serial != null) {
        sendCommand(transport, 71);
        final var biodata = readReply(transport, 146);
        if (biodata != null) {
          logInfo(
              "Scacchiera DGT connessa sulla porta " + candidate
                  + "\r\nNumero di serie: " + serial
                  + "\r\nMarchio: " + biodata);
          return true;
        }
      }
    } catch (final IOException e) {
      logInfo("Porta " + candidate + ": " + e.getMessage());
    }
    logInfo("Porta " + candidate + ": nessuna risposta da DGT");
    // The port is closed on every failure path, so a port that was probed without success is never
    // left open.
    transport.close();
    return false;
  }

  /**
   * @return the text of the reply to {@code expected}, or null when no reply or another one
   *     arrives
   */
  private static String readReply(final Transport transport, final int expected)
      throws IOException {
    // A fresh Reader for each reply, so bytes left over from an earlier message do not mix in.
    final var reader = new Reader();
    for (var i = 0; i < MAX_READS; i++) {
      final var b = transport.read();
      // A negative value means a read timed out with no data, which counts as no reply.
      if (b < 0) {
        return null;
      }
      if (reader.accept(b)) {
        logDebug("<-- " + String.format("0x%02X", reader.getCommand()) + " "
            + HexFormat.of().formatHex(reader.getPayload()));
        // The first complete message decides: the expected code gives its payload as trimmed
        // ASCII, and any other code gives null.
        return reader.getCommand() == expected
            ? new String(reader.getPayload(), StandardCharsets.US_ASCII).trim()
            : null;
      }
    }
    return null;
  }

  @Override
  public synchronized void stop() {
    // Calling it with no connection sends no notification.
    if (port == null) {
      return;
    }
    closeBoard();
    logInfo("Scacchiera DGT disconnessa");
    notifyStatus(false, null);
  }

  @Override
  public boolean canGoBack() {
    return false;
  }

  @Override
  public void setLights(final int[] indexes) {}

  @Override
  public boolean isReady() {
    return port != null;
  }

  private void closeBoard() {
    final var current = port;
    if (current == null) {
      return;
    }
    // Bumped before the port is cleared and closed, so tasks blocked on this port stop once their
    // read or write returns.
    ++generation;
    port = null;
    current.close();
  }

  private synchronized void onConnectionLost(final int connection, final IOException e) {
    // Losses reported by an older connection, or after the port was closed, are ignored, so each
    // connection is reported lost at most once.
    if (connection != generation || port == null) {
      return;
    }
    closeBoard();
    logInfo("Connessione con la scacchiera DGT caduta: " + e.getMessage());
    notifyStatus(false, null);
  }

  /** Vero se la connessione e' ancora quella corrente e l'executor non e' in shutdown. */
  private boolean isCurrentSession(final int connection) {
    // Shutting down the executor also stops both loops.
    return connection == generation && !executor.isShutdown();
  }

  private void keepAlive(final int connection, final Transport transport) {
    while (isCurrentSession(connection)) {
      if (!ConcurrencyUtil.sleepUnlessShutdown(POLL_INTERVAL_MS)) {
        return;
      }
      // Sotto lock: la connessione non cambia mentre si scrive la richiesta.
      synchronized (this) {
        if (connection != generation) {
          return;
        }
        try {
          transport.write(DgtProtocol.command(66));
        } catch (final IOException e) {
          // Called while this task holds the lock. Java monitors are reentrant, so the
          // synchronized onConnectionLost does not block.
          onConnectionLost(connection, e);
          return;
        }
      }
    }
  }

  private void readLoop(
      final int connection, final Transport transport, final BoardParser parser) {
    final var reader = new Reader();
    long lastTick = System.nanoTime();
    while (isCurrentSession(connection)) {
      final int b;
      try {
        b = transport.read();
      } catch (final IOException e) {
        onConnectionLost(connection, e);
        return;
      }
      // Checked after every read, including empty ones. Only a handled board dump resets lastTick,
      // so other messages and empty reads still count toward the timeout.
      if (System.nanoTime() - lastTick > timeoutMs * 1_000_000L) {
        onConnectionLost(connection, new IOException("nessuna risposta per " + timeoutMs + " ms"));
        return;
      }
      // A negative value is an empty read. A false accept means the message is still incomplete.
      if (b < 0 || !reader.accept(b)) {
        continue;
      }
      // Messages other than board dumps (code 134) are logged and skipped without resetting the
      // timer.
      if (reader.getCommand() != 134) {
        logInfo("Messaggio inatteso dalla scacchiera DGT: "
            + String.format("0x%02X", reader.getCommand()));
        continue;
      }
      final long start = System.nanoTime();
      final var payload = reader.getPayload();
      logDebug("<-- BOARD_DUMP " + HexFormat.of().formatHex(payload));
      final var event = parser.parse(payload);
      if (event == null) {
        logInfo("Disposizione dei pezzi illeggibile dalla scacchiera DGT, ignorata");
      } else if (connection == generation) {
        // Events that are neither a command nor a position change are dropped.
        if (event.isCommand()) {
          logInfo("Comando sulla casa " + event.getSquare());
          runSafely(() -> listener.onCommand(event.getPosition(), event.getSquare()));
        } else if (event.isPositionChange()) {
          runSafely(() -> listener.onPositionChange(event.getPosition()));
        }
      }
      lastTick = System.nanoTime();
    }
  }

  private void sendCommand(final Transport transport, final int code) throws IOException {
    final var bytes = DgtProtocol.command(code);
    logDebug("--> " + HexFormat.of().formatHex(bytes));
    transport.write(bytes);
  }

  private void notifyStatus(final boolean connected, final String port) {
    runSafely(
        () -> listener.onStateChange(
            new EngineInfo(BRAND, connected, StringLib.safe(port))));
  }

  /**
   * Esegue l'azione senza lasciar propagare eccezioni a runtime: le passa al gestore predefinito
   * del thread, se c'e', altrimenti al log degli errori.
   */
  private void runSafely(final Runnable action) {
    // Only RuntimeException is caught. Errors still reach the calling task.
    try {
      action.run();
    } catch (final RuntimeException e) {
      final var thread = Thread.currentThread();
      final var fallback = Thread.getDefaultUncaughtExceptionHandler();
      if (fallback != null) {
        fallback.uncaughtException(thread, e);
      } else if (Log.isErrorEnabled()) {
        Log.errorWithCause(
            "Errore imprevisto nella gestione di un evento della scacchiera elettronica sul thread \""
                + thread.getName() + "\"",
            e);
      }
    }
  }

  private static void logInfo(final String msg) {
    if (LOG.isInfoEnabled()) {
      LOG.info(msg);
    }
  }

  private static void logDebug(final String msg) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(msg);
    }
  }
}
