/*
 * Event that installs the license in a file through LicenseManager.install and returns the
 * installed License. A LicenseException propagates from execute, and the file path is the event's
 * parameter.
 */
package com.sytania;

import java.io.File;

/**
 * Imports the license in the given file.
 */
public final class ImportLicenseTask extends ErrorAwareEvent<License, LicenseException> {

    @Inject
    private LicenseManager licenseManager;

    private final File file;

    public ImportLicenseTask(File file) {
        this.file = file;
    }

    public License doImport() throws LicenseException {
        return this.licenseManager.install(this.file);
    }

    @Override
    protected String[] getParameters() {
        return new String[]{this.file.getAbsolutePath()};
    }

    @Override
    public License execute() throws LicenseException {
        return doImport();
    }
}
