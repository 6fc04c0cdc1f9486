/*
 * A parameterless event whose execution asks the injected LibraryController to queue a game-index
 * refresh.
 */
package com.sytania;

public final class RefreshIndexTask extends SimpleEvent<Void> {

    @Inject
    private LibraryController library;

    public Void perform() {
        library.refreshIndex();
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[0];
    }

    @Override
    public Void execute() {
        return perform();
    }
}
