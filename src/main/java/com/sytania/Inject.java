package com.sytania;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotazione per l'injection automatica di dipendenze dai bean di un {@link BeanContext}.
 *
 * <p>I campi annotati vengono popolati automaticamente durante:</p>
 * <ul>
 *   <li>l'inizializzazione del contesto e {@link BeanContext#injectInto}, per i bean.</li>
 *   <li>{@link EventDispatcher#dispatch}, per il comando.</li>
 *   <li>{@link EventDispatcher#query}, per la query.</li>
 * </ul>
 *
 * <p>Il matching avviene in base al tipo del campo (interface o classe).</p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {

}
