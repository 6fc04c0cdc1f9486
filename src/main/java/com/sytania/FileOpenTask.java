/*
 * Opens the given files through the injected settings, letting a GameFileException escape through
 * execute. getParameters maps each file to its absolute path in order; f must be non-null there,
 * and an empty array yields none.
 */
package com.sytania;

import java.io.File;

public final class FileOpenTask extends ErrorAwareEvent<Void, GameFileException> {

    @Inject
    private AppSettings settings;
    private final File[] f;

    public FileOpenTask(File[] files) {
        f = files;
    }

    public Void run() throws GameFileException {
        settings.openFiles(f);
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
