/*
 * Abstract entry point to the user interface, with one implementation held in a static field.
 * setInstance replaces it, and getInstance returns null until it has been set. The final overloads
 * fix the default arguments and delegate to the abstract methods, so implementations provide only
 * the full forms.
 */
package com.sytania;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Punto di contatto con l'interfaccia utente, con un'unica istanza
 * impostata per tutta l'applicazione.
 */
public abstract class UiHandler {

    /**
     * A plain static field with no synchronization; the last value passed to setInstance is the
     * one used.
     */
    private static UiHandler instance;

    public static void setInstance(UiHandler impl) {
        instance = impl;
    }

    public static UiHandler getInstance() {
        return instance;
    }

    public abstract void logInfo(String message);

    public abstract void logErrors(List<? extends Throwable> childs);

    public abstract void runOperation(Operation child);

    public abstract void logWarning(String message);

    public abstract String getAppName();

    public abstract void showError(String message);

    public abstract void showMessage(String key, Map<String, String> params);

    public abstract void showWarning(String key, Map<String, String> params);

    public abstract void showInfo(String key, Map<String, String> params);

    /**
     * Messaggio senza parametri.
     */
    public final void showMessage(String key) {
        showMessage(key, null);
    }

    /**
     * Avviso senza parametri.
     */
    public final void showWarning(String key) {
        showWarning(key, null);
    }

    /**
     * Informazione senza parametri.
     */
    public final void showInfo(String key) {
        showInfo(key, null);
    }

    /**
     * Registra il messaggio della chiave, con i parametri sostituiti.
     */
    public final void logInfo(String key, Map<String, String> params) {
        logInfo(Messages.getWithParams(key, params));
    }

    /**
     * Registra l'avviso della chiave, con i parametri sostituiti.
     */
    public final void logWarning(String key, Map<String, String> params) {
        logWarning(Messages.getWithParams(key, params));
    }

    /**
     * Registra l'errore della chiave, con i parametri sostituiti.
     */
    public final void logError(String key, Map<String, String> params) {
        logError(Messages.getWithParams(key, params));
    }

    public abstract void showErrorDetails(String messageId, Map<String, String> params);

    public abstract void logDebug(String message);

    public abstract void showDialog(String string, Map<String, String> hashMap);

    public abstract void showText(String key, String string);

    public abstract void logError(String message);

    public abstract void showNotice(String key, Map<String, String> params);

    /**
     * Domanda senza parametri, con {@code defaultValue} = {@code false}.
     */
    public final boolean askYesNo(String key) {
        // Passes null parameters and false as the default answer.
        return askYesNo(key, null, false);
    }

    /**
     * Domanda con {@code defaultValue} = {@code false}.
     */
    public final boolean askYesNo(String key, Map<String, String> params) {
        // Same as above, with the given parameters.
        return askYesNo(key, params, false);
    }

    public abstract boolean askYesNo(String key, Map<String, String> params, boolean defaultValue);

    /**
     * Scelta con pulsante predefinito 0, non annullabile.
     *
     * @return l'indice del pulsante scelto
     */
    public final int showChoice(String key, Map<String, String> params, String... choices) {
        // Default button 0, not cancelable; returns whatever the abstract overload returns.
        return showChoice(key, params, 0, false, choices);
    }

    /**
     * Returns the index of the chosen button within choices.
     */
    public abstract int showChoice(String key, Map<String, String> params, int defaultChoice, boolean cancelable,
                                   String... choices);

    public abstract void refreshUi();

    public abstract File chooseFile(String key, String parent, String[] choiceExt, String[] choiceDescManaging);

    public abstract File[] chooseFiles(String key, String parent, String[] choiceExt, String[] choiceDescManaging);

    public abstract File saveFile(String key, String parent, String[] choiceExt, String[] choiceDescManaging);

    /**
     * Takes the folder to start from as a path string.
     */
    public abstract File chooseFolder(String message, String parent);

    public abstract boolean[] chooseOptions(String key, String[] choiceLabels, boolean[] choices, boolean[] stateEnables,
                                            boolean byPose);

    public abstract String askText(String key, String value, int enFilterNum);

    public abstract boolean isCloseAllowed();

    public abstract boolean isShowing();

    /** Chiude e riavvia l'applicazione. */
    public abstract void restartApplication();

    /** Se e' aperto un dialogo modale. */
    public abstract boolean hasOpenDialog();

    public abstract void copyToClipboard(String text);
}
