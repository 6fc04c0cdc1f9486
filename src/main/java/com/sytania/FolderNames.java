/*
 * Constants naming the subfolders of the data directory; DatabaseManager resolves DATABASES_FOLDER
 * through AppPaths.
 */
package com.sytania;

import java.util.List;

/**
 * Names of the data subfolders.
 */
public final class FolderNames {

    public static final String GAMES_FOLDER = "games";

    public static final String REPERTOIRES_FOLDER = "repertoires";

    public static final String OPENING_POSITIONS_FOLDER = "opening-positions";

    public static final String EXERCISES_FOLDER = "exercises";
    
    public static final String TACTICS_FOLDER = "tactics";

    public static final String DATABASES_FOLDER = "databases";

    public static final String COLLECTIONS_FOLDER = "collections";

    public static final String STATE_FOLDER = "state";

    /**
     * Immutable list in declaration order. A new folder constant must also be added here, or code
     * that iterates this list will not include it.
     */
    public static final List<String> ALL_FOLDERS = List.of(
            GAMES_FOLDER,
            REPERTOIRES_FOLDER,
            OPENING_POSITIONS_FOLDER,
            EXERCISES_FOLDER,
            TACTICS_FOLDER,
            DATABASES_FOLDER,
            COLLECTIONS_FOLDER,
            STATE_FOLDER);

    /**
     * Private, so the class is never instantiated.
     */
    private FolderNames() {
    }

}
