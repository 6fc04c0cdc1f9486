/*
 * Contract for an operation the application runs: flags queried beforehand, and run, which reports
 * progress to a listener and returns an OperationResult.
 */
package com.sytania;

/**
 * Operazione eseguibile dall'applicazione.
 */
public interface Operation {

    int DEFAULT_LIMIT = 500;

    boolean isRequired();

    boolean isSilent();

    String getDescription();

    boolean isEnabled();

    /**
     * @return l'etichetta dell'operazione, {@code null} se non impostata
     */
    default String getLabel() {
        return null;
    }

    /**
     * Esegue l'operazione.
     *
     * @return {@link OperationResult}
     */
    OperationResult run(ProgressListener listener);
}
