/*
 * Turns the modifier keys held during a right-button gesture on the board into the mode of the
 * mark: 0 without modifiers, 1 with Shift, 2 with Ctrl, 3 with Alt (the first that is held).
 */
package com.sytania;

/** Modo dei segni sulla scacchiera secondo i tasti premuti. */
public final class ModifierKeys {

    private ModifierKeys() {
    }

    public static int selectMode(boolean shift, boolean ctrl, boolean alt) {
        return shift ? 1 : ctrl ? 2 : alt ? 3 : 0;
    }
}
