/*
 * Makes the variation the cursor is in the main line through the injected settings.
 */
package com.sytania;

public final class PromoteVariantTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;

    public Void run() {
        settings.promoteVariant();
        return null;
    }

    @Override
    public Void execute() {
        return run();
    }
}
