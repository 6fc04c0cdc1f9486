/*
 * Supplies fixed Italian and English texts for critical errors, picked by the current application
 * language, and builds a closing error report from a message and an optional exception.
 */
package com.sytania;

public enum ErrorMessages {
    TITLE("ERRORE CRITICO", "CRITICAL ERROR"),
    INITIALIZATION_FAILED("Errore durante l'inizializzazione dell'applicazione.", "Error while starting the application."),
    FATAL("Errore fatale.", "Fatal error."),
    WILL_CLOSE("L'applicazione verr\u00e0 chiusa.", "The application will be closed."),
    DETAILS("Dettagli: ", "Details: ");

    private final String italianText;
    private final String englishText;

    ErrorMessages(String italianText, String englishText) {
        this.italianText = italianText;
        this.englishText = englishText;
    }

    /**
     * Italian only when the current language is exactly ITALIAN; every other language gets
     * English.
     */
    public String getText() {
        return AppLanguage.getCurrent() == AppLanguage.ITALIAN ? italianText : englishText;
    }

    public static String formatError(String primaryMessage, Throwable exception) {
        // A null exception leaves the details empty; an exception with a null message falls back
        // to its toString.
        String details = exception == null ? "" : DETAILS.getText() + (exception.getMessage() != null ? exception.getMessage() : exception.toString());
        return primaryMessage + "\n\n" + WILL_CLOSE.getText() + "\n\n" + details;
    }
}
