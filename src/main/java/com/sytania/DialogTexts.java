/*
 * Derives dialog texts from message keys by adding a prefix and a suffix, and returns an empty
 * string when the derived key has no message. getTitle and the result methods add the "DIALOG_"
 * prefix, but getDetail does not.
 */
package com.sytania;

/**
 * Testi dei dialoghi, ricavati dalle chiavi dei messaggi.
 */
public final class DialogTexts {

    /**
     * @return il titolo {@code DIALOG_<message>_TITLE}, oppure stringa vuota
     *         se il messaggio non esiste
     */
    public static String getTitle(String message) {
        // For example, message "SAVE" looks up "DIALOG_SAVE_TITLE".
        String title = "DIALOG_" + message + "_TITLE";

        return Messages.hasMessage(title) ? Messages.get(title) : "";
    }

    /**
     * @return il dettaglio {@code <message>_DETAIL}, oppure stringa vuota se il
     *         messaggio non esiste
     */
    public static String getDetail(String message) {
        // For example, message "SAVE" looks up "SAVE_DETAIL", without the DIALOG_ prefix.
        String detail = message + "_DETAIL";

        return Messages.hasMessage(detail) ? Messages.get(detail) : "";
    }

    /**
     * Testo dell'esito: il suo messaggio con i dettagli, oppure quello di
     * successo se l'esito non ha messaggio.
     */
    public static String getResultTitle(OperationResult result) {
        // A null result or a null message gives the generic success text. Otherwise the message
        // key gets the DIALOG_ prefix and the result's details as parameters.
        return result == null || result.getMessage() == null
                ? Messages.get("PROGRESS_SUCCESS")
                : Messages.getWithParams("DIALOG_" + result.getMessage(), result.getDetails());
    }

    public static String getResultDetail(OperationResult result) {
        // Same null rule as getResultTitle, but here it returns an empty string.
        if (result == null || result.getMessage() == null) {
            return "";
        }

        String detail = "DIALOG_" + result.getMessage() + "_DETAIL";

        // For example, message "X" resolves "DIALOG_X_DETAIL" only if that key exists.
        return Messages.hasMessage(detail) ? Messages.getWithParams(detail, result.getDetails()) : "";
    }

    private DialogTexts() {
    }
}
