/*
 * Deletes the variation the cursor is in through the injected settings.
 */
package com.sytania;

public final class DeleteVariantTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.deleteVariant();
        return null;
    }

    @Override
    public Void execute() {
        return run();
    }
}
