/*
 * Keeps the licence state (the latest clock use under "CLOCK", the trial start under "TRIAL_<version>")
 * in the application's external settings, one value per key and computer. read gives the values
 * found, an empty list when there is none; a write that fails is logged and the evaluation goes on.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.io.IOException;
import java.util.List;

/**
 * Stato della licenza registrato per computer.
 */
public final class LicenseStateStore {

    private final ExternalSettings settings;

    private LicenseStateStore(ExternalSettings settings) {
        this.settings = settings;
    }

    public static LicenseStateStore create(ExternalSettings settings) {
        return new LicenseStateStore(settings);
    }

    public List<String> read(String key, String macAddress) {
        String value = settings.getSetting(settingKey(key, macAddress));
        return StringLib.isBlank(value) ? List.of() : List.of(value);
    }

    public void write(String key, String value, String macAddress) {
        try {
            settings.setSetting(settingKey(key, macAddress), value);
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Stato della licenza " + key + " non salvato", e);
            }
        }
    }

    private static String settingKey(String key, String macAddress) {
        return "LICENSE_" + key + "." + macAddress;
    }
}
