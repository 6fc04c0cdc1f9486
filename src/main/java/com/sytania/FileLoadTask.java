/*
 * Loads the given files through the injected settings, and a GameFileException from loading passes
 * out through execute. getParameters gives each file's absolute path, one entry per file, so an
 * empty array gives no parameters.
 */
package com.sytania;

import java.io.File;

public final class FileLoadTask extends ErrorAwareEvent<Void, GameFileException> {

    @Inject
    private AppSettings settings;
    private final File[] f;

    public FileLoadTask(File[] selectedFiles) {
        f = selectedFiles;
    }

    public Void run() throws GameFileException {
        settings.loadFiles(f);
        return null;
    }

    @Override
    protected String[] getParameters() {
        String[] res = new String[f.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = f[i].getAbsolutePath();
        }
        return res;
    }

    @Override
    public Void execute() throws GameFileException {
        return run();
    }
}
