/*
 * Computation that returns a fresh list of databases from DatabaseManager, rescanning the folder
 * on each call, with the default one marked.
 */
package com.sytania;

import java.util.List;

/** Lists the databases. */
public final class DatabaseListProvider extends DescribedObject<List<GameDatabase>> {

    @Inject
    private DatabaseManager databaseManager;

    public List<GameDatabase> getDatabases() {
        return this.databaseManager.listDatabases();
    }

    @Override
    public List<GameDatabase> get() {
        return getDatabases();
    }
}
