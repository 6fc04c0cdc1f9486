/*
 * Event that deletes one database through DatabaseManager, lets its DatabaseException propagate
 * from execute, and reports the database name as its parameter.
 */
package com.sytania;

public final class DeleteDatabaseTask extends ErrorAwareEvent<Void, DatabaseException> {

    @Inject
    private DatabaseManager databaseManager;

    private final GameDatabase database;

    public DeleteDatabaseTask(GameDatabase database) {
        this.database = database;
    }

    public Void doDelete() throws DatabaseException {
        this.databaseManager.deleteDatabase(this.database);
        // Returns null only to fit the Void result that execute passes on.
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{this.database.getName()};
    }

    @Override
    public Void execute() throws DatabaseException {
        return doDelete();
    }
}
