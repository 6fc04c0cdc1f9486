/*
 * An event carrying a library page, reported by enum name, that passes it to
 * LibraryController.setPage, which updates the state and saves the choice.
 */
package com.sytania;

public final class SetPageTask extends SimpleEvent<Void> {

    @Inject
    private LibraryController library;

    private final LibraryState.LibraryPage page;

    public SetPageTask(LibraryState.LibraryPage page) {
        this.page = page;
    }

    public Void perform() {
        library.setPage(page);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[] { page.name() };
    }

    @Override
    public Void execute() {
        return perform();
    }
}
