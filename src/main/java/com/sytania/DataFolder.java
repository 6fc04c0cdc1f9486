/*
 * Checks at startup whether the settings file could be read and whether the configured data folder
 * exists, and asks through the Prompts callbacks how to go on. checkDataFolder returns false as
 * soon as the user picks an exit button. It works through three stages in a fixed order. First it
 * handles an unreadable settings file. Then it loops while getDataFolder reports a configured
 * folder that is missing. Last, when no folder is configured, it loops while getLastUsedFolder
 * offers a remembered one. A chosen folder is stored by dispatching SaveDataFolderTask, and on
 * every successful path the folder in use is remembered under LAST_DATA_FOLDER_KEY.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Controlla all'avvio il file delle impostazioni e la cartella dei dati:
 * impostazioni illeggibili, cartella dei dati non trovata, cartella assente
 * dalle impostazioni ma usata l'ultima volta.
 *
 * <p>Ogni contatto con l'utente passa da {@link Prompts}.
 */
public final class DataFolder {

    /**
     * Dialog id passed to Prompts.showChoice. Each button array below is indexed by the numbers
     * checkDataFolder compares the returned choice against.
     */
    public static final String PROPERTIES_UNREADABLE_DIALOG = "PROPERTIES_UNREADABLE";

    /**
     * Index 0 continues and index 1 exits. checkDataFolder preselects 1 and treats any result
     * other than 0 as exit.
     */
    public static final String[] PROPERTIES_UNREADABLE_BUTTONS = {
        "BUTTON_PROPERTIES_UNREADABLE_CONTINUE", "BUTTON_STARTUP_EXIT"};

    public static final String DATA_FOLDER_MISSING_DIALOG = "DATA_FOLDER_MISSING";

    /**
     * The switch in checkDataFolder relies on this order: 0 retries, 1 opens the folder chooser,
     * and any other index, including 2, exits. Reordering these buttons means changing the switch
     * too.
     */
    public static final String[] DATA_FOLDER_MISSING_BUTTONS = {
        "BUTTON_DATA_FOLDER_MISSING_RETRY", "BUTTON_DATA_FOLDER_MISSING_CHOOSE",
        "BUTTON_STARTUP_EXIT"};

    public static final String
            DATA_FOLDER_MISSING_PROPERTIES_DIALOG = "DATA_FOLDER_MISSING_PROPERTIES";

    /**
     * Only index 0 retries; any other returned index ends startup.
     */
    public static final String[] DATA_FOLDER_MISSING_PROPERTIES_BUTTONS = {
        "BUTTON_DATA_FOLDER_MISSING_RETRY", "BUTTON_STARTUP_EXIT"};

    public static final String DATA_FOLDER_FORGOTTEN_DIALOG = "DATA_FOLDER_FORGOTTEN";

    /**
     * Index 0 takes the last used folder, 1 keeps the default without saving, 2 opens the chooser,
     * and any value below 0 or above 2 exits.
     */
    public static final String[] DATA_FOLDER_FORGOTTEN_BUTTONS = {
        "BUTTON_DATA_FOLDER_FORGOTTEN_LAST", "BUTTON_DATA_FOLDER_FORGOTTEN_DEFAULT",
        "BUTTON_DATA_FOLDER_MISSING_CHOOSE", "BUTTON_STARTUP_EXIT"};

    /**
     * Chiave, nel file delle impostazioni esterne, della cartella dei dati
     * utilizzata l'ultima volta.
     */
    private static final String LAST_DATA_FOLDER_KEY = "LAST_DATA_FOLDER";

    /**
     * Chooser dialog shared by the missing-folder and forgotten-folder branches. In both, the
     * chooser starts at the parent of the folder being reported.
     */
    public static final String DATA_FOLDER_MISSING_CHOOSE_DIALOG = "DATA_FOLDER_MISSING_CHOOSE";

    /**
     * Notice shown by saveDataFolder when dispatching the save throws IOException.
     */
    public static final String DATA_FOLDER_MISSING_SAVE_FAILED_DIALOG =
            "DATA_FOLDER_MISSING_SAVE_FAILED";

    /** Dialoghi con l'utente usati durante il controllo. */
    public interface Prompts {

        /**
         * Returns an index into buttonIds. checkDataFolder turns every index it does not handle,
         * negative ones included, into an exit.
         */
        int showChoice(String dialogId, Map<String, String> parameters,
                int defaultChoice, String... buttonIds);

        /**
         * Callers accept a null result or a non-directory result by ignoring it and asking again.
         */
        File chooseFolder(String dialogId, String initialFolder);

        /**
         * Used only to report a failed save. It returns nothing, so the caller's loop decides what
         * happens next.
         */
        void showNotice(String dialogId, Map<String, String> parameters);
    }

    /**
     * Only static methods; not instantiable.
     */
    private DataFolder() {
    }

    /**
     * La cartella dei dati impostata ma non trovata, oppure {@code null} se non
     * c'e' un'impostazione o se la cartella esiste.
     */
    public static File getDataFolder() {
        // A blank translated setting means no folder is configured, so nothing is reported as
        // missing even if the directory does not exist.
        if (StringLib.isBlank(TranslationLookup.translate(AppConfig.getInstance().getDataFolderKey()))) {
            return null;
        }

        File dataFolder = AppPaths.getDataDirectory();

        // A non-null result therefore always means the folder is configured but is not an existing
        // directory. Callers loop until this becomes null.
        return dataFolder.isDirectory() ? null : dataFolder;
    }

    /**
     * Controlla il file delle impostazioni e la cartella dei dati, chiedendo
     * all'utente come procedere quando qualcosa non va.
     *
     * @return {@code false} se l'utente ha scelto di uscire, {@code true} per
     *     proseguire l'avvio
     */
    @SuppressWarnings("java:S3776")
    public static boolean checkDataFolder(Prompts prompts) {
        // A non-null getErrorFile() on this service marks the unreadable-settings case, and every
        // stage below checks it to narrow the choices offered.
        PropertiesConfig config =
                EventDispatcher.getInstance().getContext().getBean(PropertiesConfig.class);

        // Impostazioni illeggibili: si chiede se proseguire comunque.
        if (config.getErrorFile() != null
                && prompts.showChoice(PROPERTIES_UNREADABLE_DIALOG, locationParams(config), 1,
                        PROPERTIES_UNREADABLE_BUTTONS) != 0) {
            // Exit is preselected (default 1), so confirming the dialog without choosing stops
            // startup.
            return false;
        }

        File dataFolder = getDataFolder();
        // Every branch recomputes getDataFolder before the next pass, so a folder that appears
        // between retries ends the loop.
        while (dataFolder != null) {
            if (Log.isWarnEnabled()) {
                Log.warn("Cartella dei dati non trovata: " + dataFolder.getAbsolutePath());
            }
            // With unreadable settings the user may only retry or exit. The dialog gets the FILE
            // and LINE parameters plus FOLDER.
            if (config.getErrorFile() != null) {
                // Con le impostazioni illeggibili, nulla da scegliere se non
                // riprovare o chiudere.
                Map<String, String> parameters = new HashMap<>(locationParams(config));
                parameters.put("FOLDER", dataFolder.getAbsolutePath());
                if (prompts.showChoice(DATA_FOLDER_MISSING_PROPERTIES_DIALOG, parameters, 0,
                        DATA_FOLDER_MISSING_PROPERTIES_BUTTONS) != 0) {
                    return false;
                }
                // Called only on a retry, before the folder is recomputed.
                config.reload();
                dataFolder = getDataFolder();
                // Skips the recomputation at the bottom of the loop, since it has just been done.
                continue;
            }
            int choice = prompts.showChoice(DATA_FOLDER_MISSING_DIALOG,
                    Map.of("FOLDER", dataFolder.getAbsolutePath()), 0,
                    DATA_FOLDER_MISSING_BUTTONS);
            // Arrow cases do not fall through: after case 0 or case 1, control continues to the
            // recomputation after the switch. Example: if the user picks 1 and cancels the
            // chooser, the same folder is still missing and the dialog comes back.
            switch (choice) {
                case 0 -> {
                    // Riprova
                }
                case 1 -> {
                    File chosen = prompts.chooseFolder(DATA_FOLDER_MISSING_CHOOSE_DIALOG,
                            dataFolder.getParent());
                    // A null or non-directory choice is not saved. saveDataFolder's result is
                    // ignored here because the recomputed folder decides whether the loop ends.
                    if (chosen != null && chosen.isDirectory()) {
                        saveDataFolder(prompts, chosen);
                    }
                }
                default -> {
                    return false;
                }
            }
            dataFolder = getDataFolder();
        }

        // L'ultima cartella usata si propone solo con impostazioni leggibili.
        File lastFolder = config.getErrorFile() == null ? getLastUsedFolder() : null;
        // Loops while no folder is configured and a remembered existing directory other than the
        // default is available.
        while (lastFolder != null) {
            if (Log.isWarnEnabled()) {
                Log.warn("Cartella dei dati assente dalle impostazioni, l'ultima usata e' "
                    + lastFolder.getAbsolutePath());
            }
            int choice = prompts.showChoice(DATA_FOLDER_FORGOTTEN_DIALOG,
                    Map.of("FOLDER", lastFolder.getAbsolutePath(),
                            "DEFAULT", AppPaths.getDefaultDirectory().getAbsolutePath()), 0,
                    DATA_FOLDER_FORGOTTEN_BUTTONS);
            // Choice 1 leaves without saving anything. rememberDataFolder then records the current
            // data directory.
            if (choice == 1) {
                // La predefinita non va ricordata: senza impostazione, vale.
                break;
            } else if (choice < 0 || choice > 2) {
                return false;
            }
            // Choice 0 reuses the remembered folder directly; choice 2 opens the chooser at that
            // folder's parent.
            File chosen = choice == 0 ? lastFolder
                    : prompts.chooseFolder(DATA_FOLDER_MISSING_CHOOSE_DIALOG, lastFolder.getParent());
            // The loop ends only on a successful save. A cancelled chooser, a non-directory or a
            // failed save (its notice already shown) recomputes the last folder and asks again.
            if (chosen != null && chosen.isDirectory() && saveDataFolder(prompts, chosen)) {
                break;
            }
            lastFolder = getLastUsedFolder();
        }

        // Reached on every path that does not exit, including the one where no dialog was shown.
        rememberDataFolder();
        return true;
    }

    /**
     * L'ultima cartella dei dati utilizzata, ricordata nelle impostazioni
     * esterne, quando nelle impostazioni non c'e' una cartella dei dati.
     *
     * @return la cartella da proporre, oppure {@code null} se c'e' gia'
     *     un'impostazione, se non c'e' nulla di ricordato, se la cartella non
     *     esiste o se e' la predefinita
     */
    public static File getLastUsedFolder() {
        // The opposite test to getDataFolder: a remembered folder is proposed only when no folder
        // is configured.
        if (!StringLib.isBlank(TranslationLookup.translate(AppConfig.getInstance().getDataFolderKey()))) {
            return null;
        }

        // Read from ExternalSettings, the same key rememberDataFolder writes.
        String last = getSettingsStore().getSetting(LAST_DATA_FOLDER_KEY);
        if (StringLib.isBlank(last)) {
            return null;
        }

        // Made absolute so that File.equals, which compares path names, matches the default
        // directory whatever form the stored path has.
        File lastFolder = new File(last).getAbsoluteFile();
        if (!lastFolder.isDirectory()
                || lastFolder.equals(AppPaths.getDefaultDirectory().getAbsoluteFile())) {
            return null;
        }
        return lastFolder;
    }

    /**
     * Returns true only if the dispatch completes without IOException. Other exceptions from the
     * dispatch propagate to checkDataFolder.
     */
    private static boolean saveDataFolder(Prompts prompts, File folder) {
        try {
            EventDispatcher.getInstance().dispatch(new SaveDataFolderTask(folder));
            return true;
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Cartella dei dati non salvata nelle impostazioni esterne", e);
            }
            // The user is told about the failure here, so callers only need the boolean result.
            prompts.showNotice(DATA_FOLDER_MISSING_SAVE_FAILED_DIALOG,
                    Map.of("FOLDER", folder.getAbsolutePath()));
            return false;
        }
    }

    /**
     * Ricorda nelle impostazioni esterne la cartella dei dati in uso, se non e'
     * gia' quella ricordata. Un errore di scrittura viene solo registrato.
     */
    private static void rememberDataFolder() {
        // Compared as an absolute path string, so an unchanged folder causes no write.
        String dataFolder = AppPaths.getDataDirectory().getAbsolutePath();
        // equals is called on the non-null current path, so a missing stored value simply counts
        // as different.
        if (dataFolder.equals(getSettingsStore().getSetting(LAST_DATA_FOLDER_KEY))) {
            return;
        }
        try {
            EventDispatcher.getInstance().dispatch(
                    new SaveSettingTask(LAST_DATA_FOLDER_KEY, dataFolder));
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warn("Cartella dei dati non ricordata in "
                    + ExternalSettings.SETTINGS_FILE_NAME + ": " + e);
            }
        }
    }

    private static ExternalSettings getSettingsStore() {
        return EventDispatcher.getInstance().getContext().getBean(ExternalSettings.class);
    }

    private static Map<String, String> locationParams(PropertiesConfig config) {
        String line = config.getErrorLine() > 0 ? String.valueOf(config.getErrorLine()) : "?";
        return Map.of("FILE", config.getErrorFile().getAbsolutePath(), "LINE", line);
    }
}
