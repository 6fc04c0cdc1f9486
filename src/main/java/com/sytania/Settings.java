/*
 * The user's options, read from and written to the properties file through the PropertiesConfig
 * bean. An option missing or blank in the file takes its default from SettingsRegistry.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.io.IOException;
import java.util.Map;

/**
 * Le opzioni dell'utente.
 */
public final class Settings {

    private Settings() {
    }

    private static PropertiesConfig config() {
        return EventDispatcher.getInstance().getContext().getBean(PropertiesConfig.class);
    }

    /** Il valore dell'opzione, o il suo predefinito. */
    public static String get(SettingsRegistry.SettingItem item) {
        String value = config().getString(item.getKey());
        return StringLib.isBlank(value) ? item.getDefaultValue() : value;
    }

    /**
     * Registra il valore dell'opzione.
     *
     * @return {@code false} se non e' stato possibile salvarlo
     */
    public static boolean set(SettingsRegistry.SettingItem item, String value) {
        return saveOptions(Map.of(item.getKey(), value));
    }

    /**
     * Registra le opzioni nel file delle impostazioni, in una sola scrittura.
     *
     * @return {@code false} se non e' stato possibile salvarle
     */
    public static boolean saveOptions(Map<String, String> values) {
        try {
            config().setAll(values);
            return true;
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Opzioni non salvate: " + values.keySet(), e);
            }
            return false;
        }
    }

    /** Il valore dell'impostazione, stringa vuota se manca. */
    public static String getSetting(String key) {
        return StringLib.safe(config().getString(key));
    }

    private static boolean isOn(SettingsRegistry.SettingItem item) {
        return Boolean.parseBoolean(get(item));
    }

    private static int getNumber(SettingsRegistry.SettingItem item) {
        try {
            return Integer.parseInt(get(item));
        } catch (NumberFormatException e) {
            return Integer.parseInt(item.getDefaultValue());
        }
    }

    public static boolean isDarkMode() {
        return "DARK".equals(get(SettingsRegistry.THEME));
    }

    public static String getPgnPlayerName() {
        return getSetting("PGN_PLAYER_NAME");
    }

    public static String getEboardPort() {
        return getSetting("EBOARD_PORT");
    }

    public static boolean isEboardAutoconnect() {
        return isOn(SettingsRegistry.EBOARD_AUTOCONNECT);
    }

    public static boolean isEboardSounds() {
        return isOn(SettingsRegistry.EBOARD_SOUNDS);
    }

    public static boolean isMoveSounds() {
        return isOn(SettingsRegistry.MOVE_SOUNDS);
    }

    public static boolean isOnlineSounds() {
        return isOn(SettingsRegistry.ONLINE_SOUNDS);
    }

    public static boolean isLowTimeSounds() {
        return isOn(SettingsRegistry.LOW_TIME_SOUNDS);
    }

    public static boolean isTacticsSounds() {
        return isOn(SettingsRegistry.TACTICS_SOUNDS);
    }

    public static boolean isEvaluationBar() {
        return isOn(SettingsRegistry.EVALUATION_BAR);
    }

    public static boolean isShowLegalMoves() {
        return isOn(SettingsRegistry.SHOW_LEGAL_MOVES);
    }

    public static boolean isShowCoordinates() {
        return isOn(SettingsRegistry.SHOW_COORDINATES);
    }

    public static boolean isShowLastMove() {
        return isOn(SettingsRegistry.SHOW_LAST_MOVE);
    }

    public static boolean isShowCheck() {
        return isOn(SettingsRegistry.SHOW_CHECK);
    }

    public static boolean isBoardWheelEnabled() {
        return isOn(SettingsRegistry.BOARD_WHEEL);
    }

    public static boolean isAutoQueen() {
        return isOn(SettingsRegistry.AUTO_QUEEN);
    }

    public static boolean isTacticsDownload() {
        return isOn(SettingsRegistry.TACTICS_DOWNLOAD);
    }

    public static boolean isUpdateCheck() {
        return isOn(SettingsRegistry.UPDATE_CHECK);
    }

    public static int getExercisesNewPerDay() {
        return getNumber(SettingsRegistry.EXERCISES_NEW_PER_DAY);
    }

    public static int getTacticsSessionSize() {
        return getNumber(SettingsRegistry.TACTICS_SESSION_SIZE);
    }
}
