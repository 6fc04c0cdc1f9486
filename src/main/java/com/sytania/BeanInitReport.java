/*
 * Collects the problems met while the beans start: each becomes a BusinessError with the text for
 * the user and its cause, if any. Warnings and errors are kept in one list, in the order they came.
 */
package com.sytania;

import java.util.ArrayList;
import java.util.List;

/**
 * Esito dell'inizializzazione dei bean: i problemi da mostrare all'utente.
 */
public final class BeanInitReport {

    /** Un problema dell'avvio: il testo per l'utente e la causa, se c'e'. */
    public record BusinessError(String message, Throwable cause) {
    }

    private final List<BusinessError> errors = new ArrayList<>();

    /** Un errore imprevisto di un bean. */
    public void addError(RuntimeException e) {
        errors.add(new BusinessError(e.getMessage() != null ? e.getMessage() : e.toString(), e));
    }

    public void addError(String message) {
        errors.add(new BusinessError(message, null));
    }

    public void addError(String message, Throwable cause) {
        errors.add(new BusinessError(message, cause));
    }

    public void addWarning(String message) {
        errors.add(new BusinessError(message, null));
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public List<BusinessError> getErrors() {
        return errors;
    }
}
