/*
 * Shows startup messages without the container: it loads the texts from the configured language's
 * message resources into a PropertiesConfig that has no files. It then shows a native Windows
 * error box that points at the logs folder, and exits with status 1. StartupLocks also uses
 * createConfig for its "already starting" box.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;

/**
 * Messaggi mostrati quando l'avvio fallisce prima che il container sia disponibile.
 */
public final class StartupErrors {

    private static final String TITLE_KEY = "MSG_STARTUP_INTERFACE_FAILED_TITLE";
    private static final String MESSAGE_KEY = "MSG_STARTUP_INTERFACE_FAILED";
    private static final String LOGS_PLACEHOLDER = "%LOGS_FOLDER%";
    private static final int EXIT_CODE = 1;

    private StartupErrors() { }

    /**
     * Mostra una finestra di errore che indica la cartella dei log, poi termina
     * il processo.
     */
    public static void showStartupFailure() {
        PropertiesConfig config = createConfig();
        try {
            WindowsNative.showErrorMessageBox(config.getString(TITLE_KEY), buildMessage(config, LogExporter.getLogsFolder()));
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warn("Finestra di Windows non mostrata: " + e);
            }
        }
        // The process exits even when the box could not be shown.
        System.exit(EXIT_CODE);
    }

    /**
     * Carica i messaggi della lingua configurata senza passare dal container.
     */
    public static PropertiesConfig createConfig() {
        File languageFile = AppPaths.resolveInstallFile(AppConfig.getInstance().getPropertiesFileName());
        // The language file goes through Utf8Converter before AppLanguage reads it.
        Utf8Converter.convertToUtf8(languageFile);
        AppLanguage language = AppLanguage.loadFromFile(languageFile);
        // With no files there is no writable file, so set and setAll on this config do nothing.
        return new PropertiesConfig(language.getMessageResourcePaths(), new File[0]);
    }

    static String buildMessage(PropertiesConfig config, File logsFolder) {
        // Every occurrence of %LOGS_FOLDER% is replaced by the absolute path of the logs folder.
        return config.getString(MESSAGE_KEY).replace(LOGS_PLACEHOLDER, logsFolder.getAbsolutePath());
    }

}
