/*
 * The user options that the settings controls show: each item has its key in the properties
 * file, its kind of control, its default value and, for a choice, the stored values with the
 * message keys of their labels. The texts of an item are SETTINGS_<key> and SETTINGS_<key>_DESC.
 */
package com.sytania;

import java.util.List;

/**
 * Le opzioni dell'utente mostrate nelle impostazioni.
 */
public final class SettingsRegistry {

    /** Tipo di controllo di un'opzione. */
    public enum Type {
        CHOICE, BOOLEAN
    }

    /** Un'opzione: chiave, tipo, valore predefinito e, per una scelta, i valori e le loro etichette. */
    public static final class SettingItem {

        private final String key;
        private final Type type;
        private final String defaultValue;
        private final List<String> values;
        private final List<String> labelKeys;

        SettingItem(String key, Type type, String defaultValue, List<String> values, List<String> labelKeys) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
            this.values = values;
            this.labelKeys = labelKeys;
        }

        public String getKey() {
            return key;
        }

        public Type getType() {
            return type;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        /** Il titolo dell'opzione, gia' tradotto. */
        public String getLabel() {
            return Messages.get("SETTINGS_" + key);
        }

        /** La descrizione dell'opzione, gia' tradotta. */
        public String getDescription() {
            return Messages.get("SETTINGS_" + key + "_DESC");
        }
    }

    public static final SettingItem EBOARD_AUTOCONNECT = flag("EBOARD_AUTOCONNECT", true);
    public static final SettingItem EBOARD_SOUNDS = flag("EBOARD_SOUNDS", true);
    public static final SettingItem MOVE_SOUNDS = flag("MOVE_SOUNDS", true);
    public static final SettingItem ONLINE_SOUNDS = flag("ONLINE_SOUNDS", true);
    public static final SettingItem LOW_TIME_SOUNDS = flag("LOW_TIME_SOUNDS", true);
    public static final SettingItem TACTICS_SOUNDS = flag("TACTICS_SOUNDS", true);
    public static final SettingItem EVALUATION_BAR = flag("EVALUATION_BAR", true);
    public static final SettingItem SHOW_LEGAL_MOVES = flag("SHOW_LEGAL_MOVES", true);
    public static final SettingItem SHOW_COORDINATES = flag("SHOW_COORDINATES", true);
    public static final SettingItem SHOW_LAST_MOVE = flag("SHOW_LAST_MOVE", true);
    public static final SettingItem SHOW_CHECK = flag("SHOW_CHECK", true);
    public static final SettingItem BOARD_WHEEL = flag("BOARD_WHEEL", true);
    public static final SettingItem AUTO_QUEEN = flag("AUTO_QUEEN", false);
    public static final SettingItem TACTICS_DOWNLOAD = flag("TACTICS_DOWNLOAD", true);
    public static final SettingItem UPDATE_CHECK = flag("UPDATE_CHECK", true);
    public static final SettingItem THEME = new SettingItem("THEME", Type.CHOICE, "LIGHT",
            List.of("LIGHT", "DARK"), List.of("SETTINGS_THEME_LIGHT", "SETTINGS_THEME_DARK"));
    public static final SettingItem EXERCISES_NEW_PER_DAY = new SettingItem("EXERCISES_NEW_PER_DAY", Type.CHOICE, "10",
            List.of("5", "10", "20", "50"), List.of("5", "10", "20", "50"));
    public static final SettingItem TACTICS_SESSION_SIZE = new SettingItem("TACTICS_SESSION_SIZE", Type.CHOICE, "20",
            List.of("10", "20", "50"), List.of("10", "20", "50"));

    /** Le opzioni della scacchiera elettronica. */
    public static final List<SettingItem> items = List.of(EBOARD_AUTOCONNECT, EBOARD_SOUNDS);

    private SettingsRegistry() {
    }

    private static SettingItem flag(String key, boolean defaultValue) {
        return new SettingItem(key, Type.BOOLEAN, String.valueOf(defaultValue), List.of(), List.of());
    }

    /** I valori registrati di una scelta. */
    public static List<String> values(SettingItem item) {
        return item.values;
    }

    /** Le etichette tradotte dei valori di una scelta, nello stesso ordine. */
    public static List<String> labels(SettingItem item) {
        return item.labelKeys.stream().map(k -> Messages.hasMessage(k) ? Messages.get(k) : k).toList();
    }
}
