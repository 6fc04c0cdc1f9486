/*
 * Decides whether a command may start a search, blocking only ANALYZE while the evaluation bar
 * setting is on.
 */
package com.sytania;

/**
 * Decisioni pure sul comando ANALYZE.
 */
public final class CommandPolicy {

    private static final String ANALYZE_COMMAND = "ANALYZE";

    private CommandPolicy() {
        // utility class
    }

    /**
     * True se il nome del comando è ANALYZE.
     */
    public static boolean isAnalyzeCommand(String commandName) {
        // Calling equals on the constant makes a null name simply false instead of throwing.
        return ANALYZE_COMMAND.equals(commandName);
    }

    /**
     * Un comando diverso da ANALYZE può sempre partire; ANALYZE solo se l'impostazione
     * della barra di valutazione è spenta.
     */
    public static boolean canStartSearch(boolean analyzeCommand) {
        // Because of short-circuit evaluation, the setting is read only when the command is
        // ANALYZE.
        return !analyzeCommand || !Settings.isEvaluationBar();
    }

}
