/*
 * Sets a range from a and b, together with a file, through the injected settings.
 */
package com.sytania;

import java.io.File;

public final class SetRangeTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final int a;
    private final int b;
    private final File f;

    public SetRangeTask(int i, int j, File selectedFile) {
        a = i;
        b = j;
        f = selectedFile;
    }

    public Void run() {
        settings.setRange(a, b, f);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // Only the two numbers are rendered; the file is left out of the parameters.
        return new String[]{String.valueOf(a), String.valueOf(b)};
    }

    @Override
    public Void execute() {
        return run();
    }
}
