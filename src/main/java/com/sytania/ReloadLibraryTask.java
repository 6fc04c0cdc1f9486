/*
 * A parameterless event whose execution has the injected LibraryController bump the library
 * version and queue an index refresh.
 */
package com.sytania;

public final class ReloadLibraryTask extends SimpleEvent<Void> {

    @Inject
    private LibraryController library;

    public Void perform() {
        library.reload();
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
