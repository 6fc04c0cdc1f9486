/*
 * A failed check on one field of a form: the field, its index among fields of one kind (or -1),
 * and the message, with its placeholder values, that tells what is wrong.
 */
package com.sytania;

import java.util.Map;

/**
 * Condizione non rispettata da un campo di un modulo.
 *
 * @param <F> il tipo che identifica i campi
 */
public record FieldCondition<F>(F field, int index, String messageKey, Map<String, String> messageParams) {

    /** Condizione su un campo singolo, senza indice. */
    public FieldCondition(F field, String messageKey, Map<String, String> messageParams) {
        this(field, -1, messageKey, messageParams);
    }
}
