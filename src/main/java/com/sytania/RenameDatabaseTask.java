/*
 * Event that renames a database through DatabaseManager, passing on any DatabaseException for a
 * name in use, a missing directory or a failed save.
 */
package com.sytania;

public final class RenameDatabaseTask extends ErrorAwareEvent<Void, DatabaseException> {

    @Inject
    private DatabaseManager databaseManager;

    private final GameDatabase database;
    private final String newName;

    public RenameDatabaseTask(GameDatabase database, String newName) {
        this.database = database;
        this.newName = newName;
    }

    public Void doRename() throws DatabaseException {
        this.databaseManager.renameDatabase(this.database, this.newName);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // Reports the current name and the requested one, in that order.
        return new String[]{this.database.getName(), this.newName};
    }

    @Override
    public Void execute() throws DatabaseException {
        return doRename();
    }
}
