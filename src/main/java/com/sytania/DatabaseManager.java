/*
 * Manages game databases whose entries point to directories under the databases data folder, and
 * keeps the default one's name in a setting. As a Visitor it creates that folder when it visits a
 * BeanInitReport. Listing rescans the folder on every call and marks the entry that
 * findDefaultDatabase picks. Rename, delete and set-default act on the directory or the setting
 * and report failures as DatabaseException with a Kind.
 */
package com.sytania;

import it.ghero.commons.Validate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DatabaseManager implements Visitor {

    /** Setting holding the name of the default database. */
    public static final String DEFAULT_DATABASE_KEY = "GAME_DATABASE_DEFAULT";

    @Inject
    private DataStateStore settings;

    @Override
    public void visit(BeanInitReport info) {
        DatabaseFiles.ensureDirectory(getDatabasesDir());
    }

    @Override
    public void finish() {
    }

    /** The "databases" data directory. */
    public static File getDatabasesDir() {
        return AppPaths.resolveDataFile(FolderNames.DATABASES_FOLDER);
    }

    /** All the databases, each marked whether it is the default one. */
    public List<GameDatabase> listDatabases() {
        List<DatabaseInfo> entries = DatabaseFiles.scanDatabases(getDatabasesDir());
        // Exact equals works below because findDefaultDatabase returns the entry's own name, not
        // the setting text.
        String defaultName =  findDefaultDatabase(entries);
        List<GameDatabase> databases = new ArrayList<>();
        for (DatabaseInfo entry : entries) {
            databases.add(new GameDatabase(entry, entry.getName().equals(defaultName)));
        }
        return databases;
    }

    /** The name of the default database: the one in setting DEFAULT_DATABASE_KEY, otherwise the first valid one, or null when there is none. */
    public String findDefaultDatabase(List<DatabaseInfo> entries) {
        String preferred = this.settings.getState(DEFAULT_DATABASE_KEY);
        String fallback = null;
        // Invalid entries are never chosen. Example: with setting " b " and entries [a (invalid),
        // B, c], the result is B. With setting "x" the first valid name, B, is returned instead.
        // When every entry is invalid or the list is empty, the result is null.
        for (DatabaseInfo entry : entries) {
            if (entry.isInvalid()) {
                continue;
            }
            if (preferred != null && entry.getName().equalsIgnoreCase(preferred.trim())) {
                return entry.getName();
            }
            if (fallback == null) {
                fallback = entry.getName();
            }
        }
        return fallback;
    }

    /** Renames a database; the default one stays the default under its new name. */
    public void renameDatabase(GameDatabase database, String newName) throws DatabaseException {
        // Validate rejects a blank name or one longer than 60 characters after trimming; the
        // untrimmed name is what is checked for duplicates and passed on.
        Validate.isTrue(!newName.isBlank() && newName.trim().length() <= 60);
        File realDir = database.getInfo().getDirectory();
        if (!realDir.isDirectory()) {
            throw new DatabaseException(DatabaseException.Kind.NOT_FOUND, "Database " + realDir.getAbsolutePath() + " non trovato", null);
        }
        // Rescans the folder so the check sees its current contents; the database's own directory
        // is also passed to isNameTaken.
        if (DatabaseFiles.isNameTaken(DatabaseFiles.scanDatabases(getDatabasesDir()), newName, realDir)) {
            throw new DatabaseException(DatabaseException.Kind.NAME_IN_USE, "Nome di database \"" + newName + "\" già usato", null);
        }
        try {
            DatabaseFiles.renameDatabase(realDir, newName);
            if (database.isDefault()) {
                this.settings.setState(DEFAULT_DATABASE_KEY, newName);
            }
        } catch (IOException e) {
            throw new DatabaseException(DatabaseException.Kind.SAVE_FAILED, "Nome del database " + realDir.getAbsolutePath() + " non salvato", e);
        }
    }

    /** Deletes a database, clearing the default setting when it named that database. */
    public void deleteDatabase(GameDatabase database) throws DatabaseException {
        File realDir = database.getInfo().getDirectory();
        try {
            DatabaseFiles.deleteDatabase(realDir);
        } catch (IOException e) {
            throw new DatabaseException(DatabaseException.Kind.DELETE_FAILED, "Cancellazione del database " + realDir.getAbsolutePath() + " non riuscita", e);
        }
        // The setting is checked only after a successful delete; a failure to blank it is logged
        // and not thrown, since the directory is already gone.
        String preferred = this.settings.getState(DEFAULT_DATABASE_KEY);
        if (preferred != null && preferred.trim().equalsIgnoreCase(database.getInfo().getName())) {
            try {
                this.settings.setState(DEFAULT_DATABASE_KEY, "");
            } catch ( IOException e) {
                if (Log.isWarnEnabled()) {
                    Log.warn("Database predefinito non azzerato dopo la rimozione di " +  realDir.getAbsolutePath() + ": " + e);
                }
            }
        }
    }

    /** Stores the name of a database as the default one. */
    public void setDefaultDatabase(GameDatabase database) throws DatabaseException {
        // Fails for a database already marked default; the entry name stored next is the value
        // findDefaultDatabase matches against.
        Validate.isTrue(!database.isDefault());
        try {
            this.settings.setState(DEFAULT_DATABASE_KEY, database.getInfo().getName());
        } catch (IOException e) {
            throw new DatabaseException(DatabaseException.Kind.SAVE_FAILED, "Database predefinito \"" + database.getName() + "\" non salvato", e);
        }
    }
}
