/*
 * Event that writes one key/value pair into the injected ExternalSettings. execute delegates to
 * save, which returns null, and getParameters exposes the key and the value.
 */
package com.sytania;

import java.io.IOException;

/**
 * Registra un'impostazione in {@link ExternalSettings}.
 */
public final class SaveSettingTask extends ErrorAwareEvent<Void, IOException> {

    /**
     * Filled by injection; save depends on it being set before execute runs.
     */
    @Inject
    private ExternalSettings settings;

    private final String key;
    private final String value;

    public SaveSettingTask(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public Void save() throws IOException {
        settings.setSetting(key, value);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // String.valueOf turns a null value into the text "null" instead of failing.
        return new String[] {key, String.valueOf(value)};
    }

    @Override
    public Void execute() throws IOException {
        return save();
    }
}
