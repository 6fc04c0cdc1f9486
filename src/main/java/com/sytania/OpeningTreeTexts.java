/*
 * Resolves the type and status texts of an opening tree entry from its flags and its error.
 */
package com.sytania;

/**
 * Testi degli alberi di aperture: tipo e stato di uno di essi.
 */
public final class OpeningTreeTexts {

    private OpeningTreeTexts() { }

    /**
     * Il tipo: aggiunto o di base.
     */
    public static String getTreeTypeText(OpeningTree reference) {
        return Messages.get(reference.isRemovable() ? "OPENING_TREES_TYPE_ADDED" : "OPENING_TREES_TYPE_BASE");
    }

    /**
     * Lo stato: l'errore (non trovato, non valido, nome in uso) se presente, altrimenti
     * "in uso" oppure "ok".
     */
    public static String getTreeStatusText(OpeningTree reference) {
        if (reference.hasError()) {
            // getError is read only after hasError. The switch has no default, so every error
            // constant needs a case here before this compiles.
            String key = switch (reference.getError()) {
                case NOT_FOUND -> "OPENING_TREES_STATUS_NOT_FOUND";
                case INVALID -> "OPENING_TREES_STATUS_INVALID";
                case NAME_IN_USE -> "OPENING_TREES_STATUS_NAME_IN_USE";
            };
            return Messages.get(key);
        }
        return Messages.get(reference.isInUse() ? "OPENING_TREES_STATUS_IN_USE" : "OPENING_TREES_STATUS_OK");
    }

}
