/*
 * Event that passes name, surname, code and target file to LicenseManager.writeRequest and lets
 * any LicenseException propagate.
 */
package com.sytania;

import java.io.File;

/**
 * Writes the license request to the given file.
 */
public final class SaveLicenseTask extends ErrorAwareEvent<Void, LicenseException> {

    @Inject
    private LicenseManager licenseManager;

    private final String name;
    private final String surname;
    private final String code;
    private final File file;

    public SaveLicenseTask(String name, String surname, String code, File file) {
        this.name = name;
        this.surname = surname;
        this.code = code;
        this.file = file;
    }

    public Void doSave() throws LicenseException {
        this.licenseManager.writeRequest(this.name, this.surname, this.code, this.file);
        // Returns null to satisfy the Void result; the outcome is the written file.
        return null;
    }

    @Override
    protected String[] getParameters() {
        // Only the file path is reported; name, surname and code are left out of the parameters.
        return new String[]{this.file.getAbsolutePath()};
    }

    @Override
    public Void execute() throws LicenseException {
        return doSave();
    }
}
