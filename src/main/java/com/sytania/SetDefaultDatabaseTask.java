/*
 * Event that makes a database the default through DatabaseManager; a DatabaseException from a
 * failed save propagates from execute.
 */
package com.sytania;

public final class SetDefaultDatabaseTask extends ErrorAwareEvent<Void, DatabaseException> {

    @Inject
    private DatabaseManager databaseManager;

    private final GameDatabase database;

    public SetDefaultDatabaseTask(GameDatabase database) {
        this.database = database;
    }

    public Void doSetDefault() throws DatabaseException {
        // Fails validation when the database is already marked default.
        this.databaseManager.setDefaultDatabase(this.database);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{this.database.getName()};
    }

    @Override
    public Void execute() throws DatabaseException {
        return doSetDefault();
    }
}
