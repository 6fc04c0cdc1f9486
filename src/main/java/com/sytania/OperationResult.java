/*
 * Immutable outcome of an operation: status, message key, error and detail parameters. Every
 * constructor chains to the four-argument one, filling the missing values with null, while done is
 * set only by success().
 */
package com.sytania;

import java.util.Map;

/**
 * Esito dell'esecuzione di un'operazione.
 */
public final class OperationResult {

    public enum Status {

        SUCCESS, ERROR
    }

    private final Status status;

    private final String message;

    private final Exception error;

    /**
     * May be null; DialogTexts passes it as message parameters.
     */
    private final Map<String, String> details;

    /**
     * Only success() sets this, so a result built with a constructor reports false even with
     * Status.SUCCESS.
     */
    private boolean done;

    public OperationResult(Status status) {
        this(status, null, null);
    }

    public OperationResult(Status status, String message) {
        this(status, message, null);
    }

    public OperationResult(Status status, String message, Exception error) {
        this(status, message, error, null);
    }

    public OperationResult(Status status, String message, Exception error, Map<String, String> details) {
        this.message = message;
        this.status = status;
        this.error = error;
        this.details = details;
    }

    public static OperationResult success() {
        OperationResult result = new OperationResult(Status.SUCCESS);
        result.done = true;
        return result;
    }

    public boolean isDone() {
        return done;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * @return la chiave del messaggio, non il testo risolto
     */
    public String getMessage() {
        return message;
    }

    public Exception getError() {
        return error;
    }

    public Map<String, String> getDetails() {
        return details;
    }
}
