/*
 * A message key with its parameters, turned into text when shown.
 */
package com.sytania;

import java.util.Map;

/**
 * Testo da tradurre: chiave del messaggio e parametri.
 */
public final class LocalizedText {

    private final String key;
    private final Map<String, String> params;

    private LocalizedText(String key, Map<String, String> params) {
        this.key = key;
        this.params = params;
    }

    public static LocalizedText of(String key) {
        return new LocalizedText(key, Map.of());
    }

    public static LocalizedText of(String key, Map<String, String> params) {
        return new LocalizedText(key, params);
    }

    @Override
    public String toString() {
        return Messages.getWithParams(key, params);
    }
}
