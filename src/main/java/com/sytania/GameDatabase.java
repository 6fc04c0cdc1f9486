/*
 * A searchable game source as the library pages show it: a game database, or the index of a
 * collection (CollectionService.databaseFor), with the folder its games come from.
 */
package com.sytania;

import java.io.File;

/** Database di partite, o indice di una raccolta, come lo mostrano le pagine della libreria. */
public final class GameDatabase {

    private final DatabaseInfo info;
    private final boolean isDefault;
    private final File source;

    public GameDatabase(DatabaseInfo info, boolean isDefault) {
        this(info, isDefault, info.getDirectory());
    }

    /** Indice di una raccolta: i dati sono quelli dell'indice, la fonte è la cartella o il file della raccolta. */
    GameDatabase(DatabaseInfo info, boolean isDefault, File source) {
        this.info = info;
        this.isDefault = isDefault;
        this.source = source;
    }

    public DatabaseInfo getInfo() {
        return info;
    }

    public String getName() {
        return info.getName();
    }

    public String displayName() {
        return info.getName();
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean hasError() {
        return info.isInvalid();
    }

    public boolean isValid() {
        return !info.isInvalid();
    }

    /** Cartella del database, o cartella o file della raccolta. */
    public File getSource() {
        return source;
    }
}
