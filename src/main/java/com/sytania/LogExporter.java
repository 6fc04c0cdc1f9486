/*
 * Builds a zip with an information sheet first, followed by every regular file in the logs folder
 * under the "logs/" prefix. The user's home folder is masked in .log files. The information sheet
 * is assembled before the zip is opened, from system properties, Runtime and the platform
 * OperatingSystemMXBean. The zip is written through AtomicFiles.writeAtomically on the target
 * file.
 */
package com.sytania;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Esporta i log con una scheda di informazioni sull'ambiente.
 */
public final class LogExporter {

    private static final String LOGS_DIR_NAME = "logs";

    /**
     * Entry prefix that puts log files into a "logs" folder inside the zip.
     */
    private static final String LOGS_PREFIX = LOGS_DIR_NAME + "/";

    private static final String INFO_FILE_NAME = "informazioni.txt";

    private static final String LOG_EXTENSION = ".log";

    /** Testo che compare nei log al posto della cartella personale dell'utente. */
    static final String USER_PROFILE_PLACEHOLDER = "%USERPROFILE%";

    private LogExporter() {
    }

    public static String createZipName() {
        // The application's "log" file name followed by the ISO local date (yyyy-MM-dd) and
        // ".zip".
        return AppConfig.getInstance().getAppFileName("log")
            + LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE) + ".zip";
    }

    /** La cartella dei log. */
    public static File getLogsFolder() {
        return AppPaths.resolveInstallFile(LOGS_DIR_NAME);
    }

    /**
     * Scrive nello zip la scheda delle informazioni e i file della cartella dei
     * log.
     */
    static void exportLogs(File file, List<String> diagnosticLines, String versionLabel)
            throws IOException {
        File logsFolder = getLogsFolder();
        // Only regular files are taken, so subfolders are skipped. A null result means the folder
        // could not be listed, and the export fails before anything is written.
        File[] logFiles = logsFolder.listFiles(File::isFile);

        if (logFiles == null) {
            throw new IOException("Cartella dei log non leggibile: " + logsFolder.getAbsolutePath());
        }

        // Sorted by path, so the entry order in the zip does not depend on how the file system
        // lists the files.
        Arrays.sort(logFiles);

        // Lines are joined with CRLF and end with a final CRLF, then encoded as UTF-8.
        byte[] infoBytes = (String.join("\r\n", buildInfoLines(logsFolder, diagnosticLines, versionLabel))
                + "\r\n").getBytes(StandardCharsets.UTF_8);

        // La cartella personale dell'utente viene mascherata nei file di log.
        String userHome = System.getProperty("user.home");

        AtomicFiles.writeAtomically(file, AppConfig.getInstance().getAppFileName("log"), out -> {
            try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
                zip.putNextEntry(new ZipEntry(INFO_FILE_NAME));
                zip.write(infoBytes);
                zip.closeEntry();

                for (File logFile : logFiles) {
                    zip.putNextEntry(new ZipEntry(LOGS_PREFIX + logFile.getName()));
                    // The extension test ignores case, so ".LOG" files are masked too. Each such
                    // file is read whole into memory and decoded as UTF-8.
                    if (logFile.getName().toLowerCase(Locale.ROOT).endsWith(LOG_EXTENSION)) {
                        String content = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
                        zip.write(maskUserPath(content, userHome).getBytes(StandardCharsets.UTF_8));
                    } else {
                        // Gli altri file si copiano cosi' come sono.
                        Files.copy(logFile.toPath(), zip);
                    }
                    zip.closeEntry();
                }
            }
        });
    }

    /**
     * Sostituisce la cartella personale dell'utente, scritta con l'uno o l'altro
     * separatore, con {@link #USER_PROFILE_PLACEHOLDER}.
     */
    static String maskUserPath(String text, String userHome) {
        // With no usable home path, the text is returned unchanged.
        if (userHome == null || userHome.isBlank()) {
            return text;
        }

        String masked = text;

        // Confronto senza distinzione di maiuscole, solo se il percorso non
        // prosegue con un altro carattere di nome.
        for (String variant : new String[] {userHome.replace('/', '\\'), userHome.replace('\\', '/')}) {
            // The lookahead stops partial matches: C:\Users\x\app.log becomes
            // %USERPROFILE%\app.log, but C:\Users\xy is left as it is.
            Pattern pattern = Pattern.compile(Pattern.quote(variant) + "(?![\\p{L}\\p{N}_-])",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            // quoteReplacement keeps the placeholder literal, so no character in it is read as a
            // group reference.
            masked = pattern.matcher(masked)
                    .replaceAll(Matcher.quoteReplacement(USER_PROFILE_PLACEHOLDER));
        }
        return masked;
    }

    /**
     * Righe della scheda di informazioni: versione, sistema, Java, memoria e
     * righe diagnostiche ricevute.
     */
    private static List<String> buildInfoLines(
            File logsFolder, List<String> diagnosticLines, String versionLabel) {
        Runtime runtime = Runtime.getRuntime();

        List<String> lines = new ArrayList<>();
        lines.add(AppConfig.getInstance().getAppName() + " " + versionLabel + " (build "
            + BuildInfo.readBuildVersion() + ")");
        lines.add("Salvato il "
            + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
        lines.add("Sistema: " + System.getProperty("os.name") + " "
            + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
        lines.add("Java: " + System.getProperty("java.vm.name") + " "
            + System.getProperty("java.version"));
        lines.add("Processori: " + runtime.availableProcessors());

        // The memory line is added only when the platform bean is the com.sun.management variant;
        // otherwise it is left out.
        if (ManagementFactory.getOperatingSystemMXBean()
                instanceof OperatingSystemMXBean bean) {
            lines.add("Memoria del PC: " + toMegabytes(bean.getTotalMemorySize())
                + " MB (libera " + toMegabytes(bean.getFreeMemorySize()) + " MB)");
        }

        lines.add("Memoria del programma: massima " + toMegabytes(runtime.maxMemory())
            + " MB, in uso " + toMegabytes(runtime.totalMemory() - runtime.freeMemory()) + " MB");

        // Diagnostic lines from the caller come after the environment lines and before the file
        // count.
        lines.addAll(diagnosticLines);

        lines.add("File di log: "
            + (logsFolder.list() == null ? 0 : logsFolder.list().length));
        return lines;
    }

    private static long toMegabytes(long bytes) {
        // Integer division truncates: for example, 1,572,864 bytes becomes 1 MB.
        return bytes / (1024 * 1024);
    }
}
