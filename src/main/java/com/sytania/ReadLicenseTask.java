/*
 * Event that asks LicenseManager to verify the license file and returns the resulting License. A
 * LicenseException with its Kind propagates from execute, and the file path is the event's one
 * parameter.
 */
package com.sytania;

import java.io.File;

/**
 * Reads and verifies the license in the given file.
 */
public final class ReadLicenseTask extends ErrorAwareEvent<License, LicenseException> {

    @Inject
    private LicenseManager licenseManager;

    private final File file;

    public ReadLicenseTask(File file) {
        this.file = file;
    }

    public License doRead() throws LicenseException {
        return this.licenseManager.verify(this.file);
    }

    @Override
    protected String[] getParameters() {
        return new String[]{this.file.getAbsolutePath()};
    }

    @Override
    public License execute() throws LicenseException {
        return doRead();
    }
}
