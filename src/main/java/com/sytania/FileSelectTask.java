/*
 * Selects one file through the injected settings; a GameFileException passes out through execute.
 */
package com.sytania;

import java.io.File;

public final class FileSelectTask extends ErrorAwareEvent<Void, GameFileException> {

    @Inject
    private AppSettings settings;
    private final File f;

    public FileSelectTask(File selectedFile) {
        f = selectedFile;
    }

    public Void run() throws GameFileException {
        settings.selectFile(f);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // String.valueOf gives "null" for a null file, else the File's own path string, which need
        // not be absolute.
        return new String[]{String.valueOf(f)};
    }

    @Override
    public Void execute() throws GameFileException {
        return run();
    }
}
