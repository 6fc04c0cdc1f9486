/*
 * The project's own stand-in for an electronic board: a board simulated on screen, with no device.
 * Connecting opens EboardSimulationDialog over the main window, where the pieces are moved, added
 * and removed by hand; each edit gives the listener the new position, as a real board's dump does,
 * and the command brush gives it a command on a square, as the king gesture does. The board starts
 * in the start position. With lights, the squares the program asks to light are dotted in the
 * dialog, and the board can be guided back to the program's position. Listener calls run on the
 * board's own thread, as a real board's do; the dialog lives on the FX thread.
 */
package com.sytania;

import it.chesslab.chessboard.Position;
import it.chesslab.chessboard.SimplePosition;

import java.util.concurrent.ExecutorService;

import javafx.application.Platform;

/**
 * La scacchiera elettronica simulata.
 */
public final class SimulatedEboard implements EboardDriver {

    private static final String BRAND = "SIMULATED";

    private final PreviewBridge bridge;
    private final boolean withLights;
    private final ExecutorService executor =
            ConcurrencyUtil.newSingleThreadExecutor(SimulatedEboard.class.getSimpleName());

    private volatile EboardListener listener;
    /** La posizione sulla scacchiera; cambia solo sotto il lock. */
    private final SimplePosition position = new SimplePosition().setStartPosition();
    /** La finestra della scacchiera, null se non è collegata. */
    private volatile EboardSimulationDialog dialog;
    private volatile boolean connected;

    public SimulatedEboard(PreviewBridge bridge, boolean withLights) {
        this.bridge = bridge;
        this.withLights = withLights;
    }

    /** I modelli simulati sono sempre offerti: sono la scacchiera di chi non ne ha una. */
    public static boolean isSimulationEnabled() {
        return true;
    }

    @Override
    public void setListener(EboardListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        listener.onStateChange(new EngineInfo(BRAND, false, ""));
    }

    /** Collega la scacchiera, se non lo è, e ne apre la finestra. */
    @Override
    public boolean isConnected() {
        synchronized (this) {
            if (connected) {
                return true;
            }
            connected = true;
        }
        listener.onStateChange(new EngineInfo(BRAND, true, ""));
        listener.onPositionChange(copy());
        Platform.runLater(() -> {
            if (connected && dialog == null) {
                dialog = new EboardSimulationDialog(this, bridge.getOwner());
                dialog.setPosition(copy());
                dialog.show();
            }
        });
        return true;
    }

    /** Scollega la scacchiera e ne chiude la finestra; scollegata non fa nulla. */
    @Override
    public void stop() {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        Platform.runLater(() -> {
            EboardSimulationDialog open = dialog;
            dialog = null;
            if (open != null) {
                open.close();
            }
        });
        listener.onStateChange(new EngineInfo(BRAND, false, ""));
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public void setLights(int[] squares) {
        if (withLights) {
            Platform.runLater(() -> {
                if (dialog != null) {
                    dialog.highlightSquares(squares);
                }
            });
        }
    }

    /** Con le luci la scacchiera mostra come tornare alla posizione del programma. */
    @Override
    public boolean canGoBack() {
        return withLights;
    }

    /** Toglie tutti i pezzi. */
    void clearBoard() {
        edit(() -> {
            for (int square = 0; square < 64; square++) {
                position.removePiece(square);
            }
        });
    }

    /** Rimette i pezzi nella posizione iniziale. */
    void resetToStart() {
        edit(position::setStartPosition);
    }

    void movePiece(int from, int to) {
        edit(() -> position.movePiece(from, to));
    }

    void removePiece(int square) {
        edit(() -> position.removePiece(square));
    }

    void addPiece(int square, int type, int color) {
        edit(() -> position.createPiece(square, type, color));
    }

    /** Il comando sulla casa, come il gesto del re. */
    void requestMove(int square) {
        if (connected) {
            Position current = copy();
            executor.execute(() -> listener.onCommand(current, square));
        }
    }

    private void edit(Runnable change) {
        if (!connected) {
            return;
        }
        Position current;
        synchronized (this) {
            change.run();
            current = copy();
        }
        if (dialog != null) {
            dialog.setPosition(current);
        }
        executor.execute(() -> listener.onPositionChange(current));
    }

    private synchronized SimplePosition copy() {
        return new SimplePosition(position);
    }
}
