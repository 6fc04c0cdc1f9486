/*
 * Opens and closes a popup anchored to a button as a toggle: the popup hides when the user clicks
 * elsewhere, and that click does not reach the window.
 */
package com.sytania;

import javafx.stage.Popup;

/**
 * Apertura e chiusura di una finestrella legata a un bottone.
 */
final class PopupPlacer {

    private final Popup popup;

    PopupPlacer(Popup popup) {
        this.popup = popup;
        popup.setAutoHide(true);
    }

    /** Chiude la finestrella se è aperta; vero se era chiusa, e va quindi aperta. */
    boolean hideIfShowing() {
        if (popup.isShowing()) {
            popup.hide();
            return false;
        }
        return true;
    }
}
