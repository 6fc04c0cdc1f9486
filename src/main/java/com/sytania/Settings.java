/*
 * The user's options, read from and written to the properties file through the PropertiesConfig
 * bean. An option missing or blank in the file takes its default from SettingsRegistry.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * Le opzioni dell'utente.
 */
public final class Settings {

    /** Velocità con cui la scacchiera fa scorrere i pezzi mossi. */
    public enum AnimationSpeed {
        /**
         * NONE has factor 0.0 and NORMAL 1.0; a stored name that matches neither constant is read
         * by getAnimationSpeed as NORMAL.
         */
        NONE(0.0), NORMAL(1.0);

        private final double factor;

        AnimationSpeed(double factor) {
            this.factor = factor;
        }

        public double getFactor() {
            return factor;
        }
    }

    /** Colori della scacchiera, per tema: chiavi (senza COLOR_) delle case chiare, scure e del bordo. */
    public enum Theme {
        /**
         * getBoardTheme picks between these two by the program's THEME option, so the board has no
         * colour choice of its own.
         */
        LIGHT("CHESSBOARD_LIGHT_SQUARE", "CHESSBOARD_DARK_SQUARE", "CHESSBOARD_MARGIN"),
        DARK("CHESSBOARD_DARK_THEME_LIGHT_SQUARE", "CHESSBOARD_DARK_THEME_DARK_SQUARE", "CHESSBOARD_DARK_THEME_MARGIN");

        private final String lightKey;
        private final String darkKey;
        private final String marginKey;

        Theme(String lightKey, String darkKey, String marginKey) {
            this.lightKey = lightKey;
            this.darkKey = darkKey;
            this.marginKey = marginKey;
        }

        public String getLightKey() {
            return lightKey;
        }

        public String getDarkKey() {
            return darkKey;
        }

        public String getMarginKey() {
            return marginKey;
        }
    }

    /**
     * Every member is static, so the class is never instantiated.
     */
    private Settings() {
    }

    /**
     * Looks up the PropertiesConfig bean from the dispatcher's context on every call, so each read
     * and write goes to whatever bean the context holds at that moment; no copy is kept in this
     * class.
     */
    private static PropertiesConfig config() {
        return EventDispatcher.getInstance().getContext().getBean(PropertiesConfig.class);
    }

    /** Il valore dell'opzione, o il suo predefinito. */
    public static String get(SettingsRegistry.SettingItem item) {
        String value = config().getString(item.getKey());
        // Only a value that StringLib.isBlank rejects is replaced: THEME stored as "   " reads as
        // "LIGHT", but a non-blank unknown value such as "BLUE" is returned as is.
        return StringLib.isBlank(value) ? item.getDefaultValue() : value;
    }

    /**
     * Registra il valore dell'opzione.
     *
     * @return {@code false} se non e' stato possibile salvarlo
     */
    public static boolean set(SettingsRegistry.SettingItem item, String value) {
        // Map.of throws NullPointerException on a null key or value, so a null value fails here
        // instead of returning false.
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
            // Only the keys are logged, not the values; exceptions other than IOException are not
            // caught and reach the caller.
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Opzioni non salvate: " + values.keySet(), e);
            }
            return false;
        }
    }

    /** Il valore dell'impostazione, stringa vuota se manca. */
    public static String getSetting(String key) {
        // Reads the raw key with no SettingItem, so no registry default applies; this is how
        // ANIMATION_SPEED, PGN_PLAYER_NAME and the e-board model and port are read.
        return StringLib.safe(config().getString(key));
    }

    private static boolean isOn(SettingsRegistry.SettingItem item) {
        // parseBoolean accepts "true" in any letter case; any other non-blank text, such as "yes"
        // or "1", reads as false rather than as the item's default.
        return Boolean.parseBoolean(get(item));
    }

    private static int getNumber(SettingsRegistry.SettingItem item) {
        try {
            // A non-numeric value, e.g. "abc" for TACTICS_SESSION_SIZE, makes this throw and the
            // default "20" is parsed instead; if the default itself were not a number, the second
            // parse would throw out of this method.
            return Integer.parseInt(get(item));
        } catch (NumberFormatException e) {
            return Integer.parseInt(item.getDefaultValue());
        }
    }

    /** Il valore di ANIMATION_SPEED; senza un valore noto, NORMAL. */
    public static AnimationSpeed getAnimationSpeed() {
        for (AnimationSpeed speed : AnimationSpeed.values()) {
            // The setting is read again for each constant, and the match is case-sensitive: "none"
            // matches nothing and ends as NORMAL.
            if (speed.name().equals(getSetting("ANIMATION_SPEED"))) {
                return speed;
            }
        }
        return AnimationSpeed.NORMAL;
    }

    /** I colori della scacchiera seguono il tema chiaro o scuro del programma. */
    public static Theme getBoardTheme() {
        return isDarkMode() ? Theme.DARK : Theme.LIGHT;
    }

    public static boolean isDarkMode() {
        // Case-sensitive; "dark" or any other value gives the light theme.
        return "DARK".equals(get(SettingsRegistry.THEME));
    }

    public static String getPgnPlayerName() {
        return getSetting("PGN_PLAYER_NAME");
    }

    /** Il modello di scacchiera elettronica scelto, null se nessuno o non disponibile. */
    public static EboardModel getEboardModel() {
        return EboardModel.fromName(getSetting("EBOARD_MODEL"));
    }

    public static String getEboardPort() {
        return getSetting("EBOARD_PORT");
    }

    public static boolean isEboardAutoconnect() {
        // Flags read through isOn use the registry default when the key is blank, so for example
        // AUTO_QUEEN is off until the user turns it on.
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
        // Parsed by getNumber, so a stored value outside the choice list, e.g. "7", is returned as
        // it is; only non-numeric text falls back to the default.
        return getNumber(SettingsRegistry.EXERCISES_NEW_PER_DAY);
    }

    public static int getTacticsSessionSize() {
        return getNumber(SettingsRegistry.TACTICS_SESSION_SIZE);
    }

    /** Le opzioni del dialogo delle impostazioni (quelle della scacchiera elettronica hanno il loro). */
    private static final List<SettingsRegistry.SettingItem> DIALOG_ITEMS = List.of(
            SettingsRegistry.THEME, SettingsRegistry.MOVE_SOUNDS, SettingsRegistry.ONLINE_SOUNDS,
            SettingsRegistry.LOW_TIME_SOUNDS, SettingsRegistry.TACTICS_SOUNDS, SettingsRegistry.EVALUATION_BAR,
            SettingsRegistry.SHOW_LEGAL_MOVES, SettingsRegistry.SHOW_COORDINATES, SettingsRegistry.SHOW_LAST_MOVE,
            SettingsRegistry.SHOW_CHECK, SettingsRegistry.BOARD_WHEEL, SettingsRegistry.AUTO_QUEEN,
            SettingsRegistry.TACTICS_DOWNLOAD, SettingsRegistry.UPDATE_CHECK,
            SettingsRegistry.EXERCISES_NEW_PER_DAY, SettingsRegistry.TACTICS_SESSION_SIZE);

    /**
     * Il dialogo delle impostazioni sulla finestra principale: ogni opzione si salva appena
     * cambia, il tema si applica subito, la cartella dei dati si cambia con DataFolderActions.
     */
    public static void show() {
        AppIcons window = AppSettings3.mainWindow();
        VBox rows = new VBox();
        // Rows appear in DIALOG_ITEMS order; the switch covers both Type constants, so every item
        // gets a control.
        for (SettingsRegistry.SettingItem item : DIALOG_ITEMS) {
            VBox control = addRow(rows, item.getLabel(), item.getDescription());
            switch (item.getType()) {
                // Only THEME passes window::applyTheme as a callback, so only that choice restyles
                // the main window when it changes; the other combo boxes get null.
                case CHOICE -> Controls.addComboBox(control, item,
                        item == SettingsRegistry.THEME ? window::applyTheme : null);
                case BOOLEAN -> Controls.addCheckBox(control, item);
            }
        }
        // The path is read once when the dialog opens; this label is not updated here after
        // changeDataFolder.
        Label folder = new Label(AppPaths.getDataDirectory().getAbsolutePath());
        Button change = new Button(Messages.get("BUTTON_SETTINGS_DATA_FOLDER_CHANGE"));
        change.getStyleClass().add("panel-small-button");
        change.setOnAction(event -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(Messages.get("SETTINGS_DATA_FOLDER_ADVANCED"));
            File chosen = OptionDialogs.withModal(() -> chooser.showDialog(change.getScene().getWindow()));
            // A cancelled chooser returns null and leaves the data folder unchanged.
            if (chosen == null) {
                return;
            }
            AlertMessage refused = DataFolderActions.checkDataFolder(chosen);
            // A non-null alert means the folder was refused and is only shown to the user; only a
            // null result goes on to changeDataFolder.
            if (refused != null) {
                DialogScenes.showAlertForResult(refused, change.getScene().getWindow(), Theme2.stylesheets());
            } else {
                DataFolderActions.changeDataFolder(chosen.getAbsolutePath());
            }
        });
        HBox folderRow = new HBox(folder, change);
        folderRow.getStyleClass().add("form-path-row");
        addRow(rows, Messages.get("SETTINGS_DATA_FOLDER_ADVANCED"), Messages.get("SETTINGS_DATA_FOLDER_ADVANCED_DESC"))
                .getChildren().add(folderRow);

        ScrollPane scroll = new ScrollPane(rows);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(520);
        // showAndWait blocks until the dialog closes; the close callback is empty, so nothing is
        // saved at close.
        OptionDialogs.withModal(() -> Controls.createDialog(window.getStage(), Theme2.stylesheets(),
                "DIALOG_SETTINGS_TITLE", "BUTTON_SETTINGS_CLOSE", scroll, owner -> {
                }).showAndWait());
    }

    /** Una riga del dialogo: titolo e descrizione a sinistra, il controllo a destra. */
    private static VBox addRow(VBox rows, String title, String description) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("settings-row-title");
        VBox texts = new VBox(titleLabel, Controls.createSettingsLabel(description));
        texts.getStyleClass().add("settings-row-texts");
        // Minimum, preferred and maximum width are all 300, so every title column has the same
        // width and the controls line up, whatever the text length.
        texts.setMinWidth(300);
        texts.setPrefWidth(300);
        texts.setMaxWidth(300);
        VBox control = new VBox();
        control.getStyleClass().add("settings-row-control");
        // The control box takes all the row width left over by the 300-pixel text column.
        HBox.setHgrow(control, Priority.ALWAYS);
        HBox row = new HBox(texts, control);
        row.getStyleClass().add("settings-row");
        // A separator is added only before rows after the first, so n rows get n-1 separators.
        if (!rows.getChildren().isEmpty()) {
            rows.getChildren().add(new Separator());
        }
        rows.getChildren().add(row);
        // Returned empty so the caller can fill it: show adds a combo box, a check box or the
        // folder row.
        return control;
    }
}
