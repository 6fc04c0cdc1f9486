/*
 * Produces the message texts shown for the electronic board: the mode-rail button lines and
 * tooltip, the popup state and action, and the dialog button and status lines. Each method picks a
 * message key from EboardState, EngineInfo or the connection state and resolves it through
 * Messages. Several keys are built by appending an enum name to a fixed prefix, so every constant
 * that can reach those places needs a matching message.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.util.List;
import java.util.Map;

/**
 * Testi della scacchiera elettronica (EBOARD): stringhe pure, senza interfaccia.
 */
public final class EboardTexts {

    private EboardTexts() { }

    /**
     * Le righe del bottone della scacchiera elettronica nel riquadro modalità, una per riga
     * del messaggio.
     */
    public static List<String> getModeRailLines() {
        // Each line of the message becomes one list element; a message with no line break gives a
        // single-element list.
        return List.of(Messages.get("MODE_RAIL_EBOARD").split("\n"));
    }

    /**
     * Il tooltip del bottone della scacchiera elettronica nel riquadro modalità. Se la scacchiera
     * è disconnessa e il modello è noto, nomina il modello; altrimenti il testo dipende dallo stato.
     */
    public static String getModeRailTooltip(EboardState state, String modelName) {
        // The model-specific text is used only while the board is disconnected and the model is
        // known; otherwise the state-based path below applies.
        if (state.getState() == EboardState.SyncState.DISCONNECTED && modelName != null) {
            return Messages.getWithParams(
                "MODE_RAIL_EBOARD_TOOLTIP_DISCONNECTED_MODEL",
                Map.of("MODEL", modelName)
            );
        }
        String name = StringLib.safe(state.getEngineName());
        // Manual mode overrides every state; otherwise the state name forms the key, for example
        // SYNCHRONIZED gives MODE_RAIL_EBOARD_TOOLTIP_SYNCHRONIZED.
        String keySuffix = state.isManual() ? "UNUSED" : state.getState().name();
        return Messages.getWithParams(
            "MODE_RAIL_EBOARD_TOOLTIP_" + keySuffix, Map.of("NAME", name)
        );
    }

    /**
     * La riga di stato della finestrella della scacchiera elettronica: UNUSED in manuale,
     * altrimenti il nome dello stato.
     */
    public static String getEboardPopupState(EboardState eboard) {
        // Uses the same key scheme as the tooltip: UNUSED in manual mode, otherwise the state
        // name, for example EBOARD_POPUP_STATE_DIFFERENT.
        String key = "EBOARD_POPUP_STATE_" + (eboard.isManual() ? "UNUSED" : eboard.getState().name());
        return Messages.get(key);
    }

    /**
     * Il testo del bottone di connessione della finestra delle scacchiere elettroniche:
     * disconnessione se connessa, altrimenti connessione.
     */
    public static String getEboardsDialogButton(EngineInfo config) {
        // A null config counts as not connected.
        String key = config != null && config.isConnected()
            ? "BUTTON_EBOARDS_DIALOG_DISCONNECT"
            : "BUTTON_EBOARDS_DIALOG_CONNECT";
        return Messages.get(key);
    }

    /**
     * Il suggerimento dei gesti sulla scacchiera elettronica.
     */
    public static List<String> getGestureHint() {
        return List.of(Messages.get("EBOARD_GESTURE_KING"));
    }

    /**
     * Il testo dello stato di connessione della finestra delle scacchiere elettroniche.
     */
    public static String getConnectionStatusText(Timing.ConnectionState connection, EboardModel model, String port) {
        // The switch covers every ConnectionState with no default, so a new constant needs its own
        // case here before this compiles.
        return switch (connection) {
            case DISCONNECTED -> Messages.get("EBOARD_CONNECTION_DISCONNECTED");
            case SEARCHING -> Messages.get("EBOARD_CONNECTION_SEARCHING");
            case CONNECTED -> Messages.get("EBOARD_CONNECTION_CONNECTED");
            case ERROR -> getConnectionErrorText(model, port);
        };
    }

    /**
     * Il messaggio d'errore della connessione: per DGT con una porta nota la nomina;
     * altrimenti il messaggio generico.
     */
    public static String getConnectionErrorText(EboardModel model, String port) {
        // Only DGT boards with a non-blank port get the port-named text, and the port is trimmed
        // before use.
        if (model == EboardModel.DGT && !StringLib.isBlank(port)) {
            return Messages.getWithParams("EBOARD_CONNECTION_ERROR_PORT", Map.of("PORT", port.trim()));
        }
        return Messages.get("EBOARD_CONNECTION_ERROR");
    }

    /**
     * L'azione (bottone) della popup eboard per stato: collega o scollega?
     */
    public static String getEboardPopupAction(EboardState eboard) {
        // Returns a message key, not resolved text. Only SYNCHRONIZED and DIFFERENT offer
        // disconnection; every other state, DISCONNECTED included, offers connection.
        EboardState.SyncState state = eboard.getState();
        boolean disconnect = state == EboardState.SyncState.SYNCHRONIZED
            || state == EboardState.SyncState.DIFFERENT;
        return disconnect
            ? "EBOARD_POPUP_DISCONNECT"
            : "EBOARD_POPUP_CONNECT";
    }

    /**
     * La riga di stato della finestra delle scacchiere elettroniche: connessa, col nome della
     * porta se non è vuoto; altrimenti persa o disconnessa.
     */
    public static String getEboardsDialogState(EngineInfo config, boolean lost) {
        // A null config falls through to the lost or disconnected line.
        if (config != null && config.isConnected()) {
            String port = config.getPort();
            // A blank port picks the variant without a PORT parameter; otherwise the port is
            // passed untrimmed.
            return StringLib.isBlank(port)
                ? Messages.get("EBOARDS_DIALOG_STATE_CONNECTED_NO_PORT")
                : Messages.getWithParams("EBOARDS_DIALOG_STATE_CONNECTED", Map.of("PORT", port));
        }
        String key = lost
            ? "EBOARD_POPUP_STATE_LOST"
            : "EBOARD_POPUP_STATE_DISCONNECTED";
        return Messages.get(key);
    }

}
