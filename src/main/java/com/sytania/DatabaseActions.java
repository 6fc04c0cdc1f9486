/*
 * Commands of the game-database page. This first version holds only the request and answer types
 * that the ChessController dialogs exchange; the commands come with the library.
 */
package com.sytania;

import java.io.File;
import java.util.List;

/**
 * Comandi delle basi di partite.
 */
public final class DatabaseActions {

    private DatabaseActions() {
    }

    /** Cosa chiede il dialogo di una nuova base. */
    public static final class Query {
    }

    /** Nome e file scelti nel dialogo di una nuova base. */
    public record QueryResult(String name, List<File> files) {
    }

    /** La domanda sulla dimensione di una base. */
    public static final class Request {
    }

    /** La risposta alla domanda sulla dimensione: confermata, con l'Elo minimo. */
    public record Answer(boolean confirmed, Integer minElo) {
    }
}
