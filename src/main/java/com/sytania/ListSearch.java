/*
 * Picks the row to select in a list that was just reloaded: the one with the preferred name, else
 * the default one, else the first.
 */
package com.sytania;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/** Ricerca della riga da selezionare in un elenco ricaricato. */
public final class ListSearch {

    private ListSearch() {
    }

    /** Indice dell'elemento col nome preferito, o di quello predefinito, o il primo; -1 se l'elenco è vuoto. */
    public static <T> int indexOfPreferred(List<T> items, Function<T, String> nameOf, Predicate<T> isDefault,
                                           String preferredName) {
        if (preferredName != null) {
            for (int i = 0; i < items.size(); i++) {
                if (preferredName.equals(nameOf.apply(items.get(i)))) {
                    return i;
                }
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (isDefault.test(items.get(i))) {
                return i;
            }
        }
        return items.isEmpty() ? -1 : 0;
    }
}
