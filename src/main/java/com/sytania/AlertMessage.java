/*
 * A message for an alert: its key, the values of its placeholders, and whether it is a warning
 * (otherwise an error).
 */
package com.sytania;

import java.util.Map;

/**
 * Un messaggio da mostrare in un avviso.
 */
public record AlertMessage(String key, Map<String, String> params, boolean isWarning) {

    /** Un avviso (warning). */
    public AlertMessage(String key, Map<String, String> params) {
        this(key, params, true);
    }
}
