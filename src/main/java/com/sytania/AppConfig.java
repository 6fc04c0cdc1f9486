/*
 * The application's fixed names: identity, files and folders of the installation and of the data
 * folder, the data-folder key of the properties, and the languages with the base messages
 * resource. One instance, with constant values.
 */
package com.sytania;

import java.util.List;

/**
 * Nomi fissi dell'applicazione: identita', file e cartelle, lingue.
 */
public final class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /** Identificativo dell'applicazione per la barra delle applicazioni di Windows. */
    public String getAppId() {
        return "Sytania.Sytania";
    }

    /** Eseguibile nella cartella di installazione, rilanciato al riavvio. */
    public String getExecutableName() {
        return "Sytania.exe";
    }

    /** File delle impostazioni nella cartella di installazione (contiene anche la lingua). */
    public String getPropertiesFileName() {
        return "sytania.properties";
    }

    /** Cartella ausiliaria nella cartella di installazione: quella dei log. */
    public String getAuxDirectoryName() {
        return "logs";
    }

    public String getAppTitle() {
        return "Sytania";
    }

    public String getAppName() {
        return "Sytania";
    }

    /** Chiave delle impostazioni con la cartella dei dati. */
    public String getDataFolderKey() {
        return "DATA_FOLDER";
    }

    /** Cartella dei dati predefinita, dentro i Documenti. */
    public String getFolderName() {
        return "Sytania";
    }

    public String getAppMutexName() {
        return "Sytania.Instance";
    }

    public String getMutexPrefix() {
        return "Sytania.";
    }

    /** Prefisso delle cartelle temporanee. */
    public String getTempPrefix() {
        return "sytania-";
    }

    /** File delle impostazioni esterne, nella cartella di installazione. */
    public String getSettingsFileName() {
        return "sytania-state.properties";
    }

    /** File di stato nella sottocartella {@code state} dei dati. */
    public String getStateFileName() {
        return "data-state.properties";
    }

    /** Prefisso dei file temporanei e degli zip dell'applicazione per l'uso indicato. */
    public String getAppFileName(String use) {
        return "sytania-" + use + "-";
    }

    /** Risorsa con l'identificativo della build. */
    public String buildResourcePath() {
        return "/build.properties";
    }

    /** Sottocartelle della cartella dei dati. */
    public List<String> dataFolderNames() {
        return FolderNames.ALL_FOLDERS;
    }

    /** Risorsa dei testi comuni a tutte le lingue, letta prima di quella della lingua. */
    public String getMessagesResource() {
        return "/messages.properties";
    }

    /** Lingue supportate: la prima e' la principale. */
    public List<String> getLanguageTags() {
        return List.of("it");
    }
}
