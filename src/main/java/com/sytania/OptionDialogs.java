/*
 * Modal dialogs of the interface that are not alerts: a choice among buttons, and native
 * choosers run through withModal. Each counts as an open dialog while it is shown.
 */
package com.sytania;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/**
 * Dialoghi modali: scelta tra pulsanti e selettori nativi.
 */
public final class OptionDialogs {

    /** Dialoghi modali aperti ora. */
    private static final AtomicInteger openDialogs = new AtomicInteger();

    private OptionDialogs() {
    }

    /** Esegue un dialogo modale contandolo come aperto finche' non si chiude. */
    public static <T> T withModal(Supplier<T> dialog) {
        openDialogs.incrementAndGet();
        try {
            return dialog.get();
        } finally {
            openDialogs.decrementAndGet();
        }
    }

    /** Se c'e' un dialogo modale aperto. */
    public static boolean hasOpenDialog() {
        return openDialogs.get() > 0;
    }

    /**
     * Mostra il messaggio DIALOG_{@code key} con un pulsante per ogni chiave, nell'ordine dato.
     * Con {@code cancelable} l'ultimo pulsante e' anche quello della chiusura della finestra.
     *
     * @return l'indice del pulsante scelto, -1 se nessuno
     */
    public static int showChoiceDialog(Window owner, List<String> stylesheets, String key, Map<String, String> params,
            int defaultChoice, boolean cancelable, String... buttonKeys) {
        Alert alert = DialogScenes.createAlert(Alert.AlertType.CONFIRMATION, key, params, owner, stylesheets);
        List<ButtonType> buttons = new ArrayList<>();
        for (int i = 0; i < buttonKeys.length; i++) {
            boolean cancel = cancelable && i == buttonKeys.length - 1;
            buttons.add(new ButtonType(Widgets.labelWithoutMnemonic(buttonKeys[i]),
                    cancel ? ButtonBar.ButtonData.CANCEL_CLOSE : ButtonBar.ButtonData.OTHER));
        }
        alert.getButtonTypes().setAll(buttons);
        ButtonBar bar = (ButtonBar) alert.getDialogPane().lookup(".button-bar");
        if (bar != null) {
            bar.setButtonOrder(ButtonBar.BUTTON_ORDER_NONE);
        }
        for (int i = 0; i < buttons.size(); i++) {
            ((Button) alert.getDialogPane().lookupButton(buttons.get(i))).setDefaultButton(i == defaultChoice);
        }
        return withModal(() -> alert.showAndWait().map(buttons::indexOf).orElse(-1));
    }
}
