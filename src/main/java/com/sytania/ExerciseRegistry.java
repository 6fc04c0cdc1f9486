/*
 * The online sites whose games the Library menu retrieves as own games, by their source name (the
 * SytaniaSource of the games they save). The menu offers the default one.
 */
package com.sytania;

import java.util.List;

/** Siti da cui si reperiscono le proprie partite. */
final class ExerciseRegistry {

    private static final List<String> SITES = List.of(LichessSite.LICHESS_HOST, ChessComProvider.NAME);

    private ExerciseRegistry() {
    }

    static String defaultId() {
        return SITES.getFirst();
    }

    static boolean contains(String id) {
        return SITES.contains(id);
    }
}
