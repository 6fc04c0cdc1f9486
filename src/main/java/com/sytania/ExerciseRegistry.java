/*
 * The online sites whose games the Library menu retrieves as own games, by their source name (the
 * SytaniaSource of the games they save). The menu offers the default one.
 */
package com.sytania;

import java.util.List;

/** Siti da cui si reperiscono le proprie partite. */
final class ExerciseRegistry {

    private static final List<AbstractSite> SITES = List.of(new LichessSite(), new ChessComProvider());

    private ExerciseRegistry() {
    }

    static String defaultId() {
        return SITES.getFirst().getSource();
    }

    static boolean contains(String id) {
        return SITES.stream().anyMatch(site -> site.getSource().equals(id));
    }

    /** Il sito con quell'id. */
    static AbstractSite site(String id) {
        return SITES.stream().filter(site -> site.getSource().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Sito sconosciuto: " + id));
    }
}
