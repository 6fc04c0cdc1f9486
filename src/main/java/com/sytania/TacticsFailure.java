/*
 * A failure to tell the user: the message key, its parameters and whether it is a warning rather
 * than an error. show() opens its dialog; a summary dialog can take title and body instead.
 */
package com.sytania;

import java.util.Map;

/** Errore da segnalare all'utente. */
public final class TacticsFailure {

    private final String key;
    private final Map<String, String> params;
    private final boolean warning;

    public TacticsFailure(String key, Map<String, String> params, boolean warning) {
        this.key = key;
        this.params = params;
        this.warning = warning;
    }

    public String getTitle() {
        return key;
    }

    public Map<String, String> getBody() {
        return params;
    }

    public void show() {
        if (warning) {
            UiHandler.getInstance().showWarning(key, params);
        } else {
            UiHandler.getInstance().showErrorDetails(key, params);
        }
    }
}
