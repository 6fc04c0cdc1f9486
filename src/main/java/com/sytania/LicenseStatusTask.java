/*
 * Computation that returns a License2 from LicenseManager, using getLicense when current is true
 * and peekLicense otherwise, and reports that flag as its argument.
 */
package com.sytania;

/** Loads the license status. */
public final class LicenseStatusTask extends DescribedObject<License2> {

    @Inject
    private LicenseManager licenseManager;

    /** Chooses which of the two license lookups is used. */
    private final boolean current;

    public LicenseStatusTask(boolean current) {
        this.current = current;
    }

    public License2 loadStatus() {
        return this.current? this.licenseManager.getLicense() : this.licenseManager.peekLicense();
    }

    @Override
    protected String[] describeArgs() {
        // The flag is reported as the text "true" or "false".
        return new String[]{String.valueOf(this.current)};
    }

    @Override
    public License2 get() {
        return loadStatus();
    }
}
