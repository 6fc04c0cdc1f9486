/*
 * A failed check on one field of a form: the field and the message, with its placeholder values,
 * that tells what is wrong.
 */
package com.sytania;

import java.util.Map;

/**
 * Condizione non rispettata da un campo di un modulo.
 *
 * @param <F> il tipo che identifica i campi
 */
public record FieldCondition<F>(F field, String messageKey, Map<String, String> messageParams) {
}
