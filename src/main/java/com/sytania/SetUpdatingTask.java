/*
 * An event carrying the updating flag to LibraryController.setUpdating. updateIndex sends true
 * before a rebuild and false afterwards, even if the rebuild fails.
 */
package com.sytania;

public final class SetUpdatingTask extends SimpleEvent<Void> {

    @Inject
    private LibraryController library;

    private final boolean updating;

    public SetUpdatingTask(boolean updating) {
        this.updating = updating;
    }

    public Void perform() {
        library.setUpdating(updating);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[] { String.valueOf(updating) };
    }

    @Override
    public Void execute() {
        return perform();
    }
}
