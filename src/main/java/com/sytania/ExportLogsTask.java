/*
 * Event that exports the logs into the zip at file, together with diagnostic lines and a version
 * label. execute calls write, which delegates to LogExporter.exportLogs and returns null.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Esporta i log e le informazioni sull'ambiente in uno zip.
 */
public final class ExportLogsTask extends ErrorAwareEvent<Void, IOException> {

    private final File file;

    private final List<String> lines;

    private final String versionLabel;

    public ExportLogsTask(File file, List<String> lines, String versionLabel) {
        this.file = file;
        // List.copyOf makes a copy and rejects null elements, so later changes to the caller's
        // list do not affect the export.
        this.lines = List.copyOf(lines);
        this.versionLabel = versionLabel;
    }

    public Void write() throws IOException {
        LogExporter.exportLogs(file, lines, versionLabel);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // Only the target path is exposed as a parameter.
        return new String[] {file.getAbsolutePath()};
    }

    @Override
    public Void execute() throws IOException {
        return write();
    }
}
