/*
 * Works out where the program's files live. Installation resources follow the install.path system
 * property. User data follows the configured data folder or a default. The Documents and Desktop
 * folders are read from the current user's shell-folder registry values, with %VAR% references
 * expanded from the environment, and are then kept in volatile caches. The data-file helpers all
 * measure against getDataDirectory, so a change of configuration is seen on the next call.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Resolves the installation files, the data directory and the Windows known folders. */
public final class AppPaths {

    private static final String SHELL_FOLDERS_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders";
    private static final String PERSONAL_KEY = "Personal";   // "My Documents"
    private static final String DESKTOP_KEY = "Desktop";
    /**
     * Null until the first lookup; after that the stored folder is returned without reading the
     * registry again.
     */
    private static volatile File documentsDirCache;
    private static volatile File desktopDirCache;

    private AppPaths() {
    }

    /**
     * File for one installation resource: inside {@code install.path} when that
     * property is set, else relative to the working directory.
     */
    public static File resolveInstallFile(String name) {
        // Only the presence of the property matters: any value, even an empty one, switches to the
        // install directory.
        String installPath = System.getProperty("install.path");
        if (installPath != null) {
            return new File(installPath, name);
        }
        return new File(name);
    }

    /** The configured data directory as an absolute path, or the default one when none is configured. */
    public static File getDataDirectory() {
        // The configured folder goes through the properties lookup before use; a blank result
        // selects the default directory.
        String raw = TranslationLookup.translate(AppConfig.getInstance().getDataFolderKey());
        if (!StringLib.isBlank(raw)) {
            // Example: " games\db " is trimmed, becomes games/db and is made absolute against the
            // working directory.
            return new File(raw.trim().replace('\\', '/')).getAbsoluteFile();
        }
        return getDefaultDirectory();
    }

    /**
     * The application folder inside the documents directory when {@code install.path} is set,
     * else the working directory.
     */
    public static File getDefaultDirectory() {
        // This is the same install.path test as resolveInstallFile: an installed copy keeps data
        // under Documents, while a run without the property uses the working directory.
        if (System.getProperty("install.path") != null) {
            return new File(getDocumentsDirectory(), AppConfig.getInstance().getFolderName());
        }
        return new File(System.getProperty("user.dir"));
    }

    /** The local "My Documents" directory (read once from the registry, cached). */
    public static File getDocumentsDirectory() {
        File cached = documentsDirCache;
        // Concurrent first calls may each read the registry; whichever result is written last is
        // kept.
        if (cached == null) {
            cached = lookupShellFolder(PERSONAL_KEY, "Documents");
            documentsDirCache = cached;
        }
        return cached;
    }

    /** The local Desktop directory (read once from the registry, cached). */
    public static File getDesktopDirectory() {
        File cached = desktopDirCache;
        if (cached == null) {
            cached = lookupShellFolder(DESKTOP_KEY, "Desktop");
            desktopDirCache = cached;
        }
        return cached;
    }

    /**
     * Reads a known folder from the {@code User Shell Folders} registry key and expands it;
     * falls back to {@code user.home\fallback} when the value cannot be read.
     */
    private static File lookupShellFolder(String valueName, String fallback) {
        String path;
        try {
            // Only an IOException is caught. It is logged when warnings are enabled and turned
            // into null, which expandFolder maps to the fallback under user.home.
            path = WindowsNative.readCurrentUserString(SHELL_FOLDERS_KEY, valueName);
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warn("Cartella " + valueName + " non letta dal registro, uso "
                    + System.getProperty("user.home") + "\\" + fallback + ": " + e);
            }
            path = null;
        }
        return expandFolder(path, fallback, System::getenv);
    }

    /**
     * Expands every {@code %VAR%} reference in a folder path using {@code environment}; a
     * reference to an unset variable is kept as written. A blank path falls back to
     * {@code user.home\fallback}.
     */
    static File expandFolder(String path, String fallback, UnaryOperator<String> environment) {
        if (StringLib.isBlank(path)) {
            return new File(System.getProperty("user.home"), fallback);
        }
        // A bare %% never matches because the name needs at least one character. Text outside
        // references is copied unchanged by appendReplacement and appendTail.
        Matcher variable = Pattern.compile("%([^%]+)%").matcher(path.trim());
        StringBuilder expanded = new StringBuilder();
        while (variable.find()) {
            String value = environment.apply(variable.group(1));
            // quoteReplacement is needed because values may hold backslashes or dollar signs,
            // which appendReplacement would otherwise read as escapes or group references.
            // Example: with HOME mapped to /h, %HOME%\Docs becomes /h\Docs, while %NOPE%\Docs with
            // NOPE unset stays as written.
            variable.appendReplacement(expanded, Matcher.quoteReplacement(value == null ? variable.group() : value));
        }
        variable.appendTail(expanded);
        return new File(expanded.toString());
    }

    /** Resolves a file inside the data directory. */
    public static File resolveDataFile(String name) {
        return new File(getDataDirectory(), name);
    }

    /**
     * The file's path relative to the data directory with slash separators, or {@code null}
     * when the file is {@code null} or outside the data directory.
     */
    public static String relativePath(File file) {
        if (file == null) {
            return null;
        }
        // Both paths are made absolute and normalized, so .. segments cannot step outside
        // unnoticed. startsWith compares whole name elements, so a directory named data2 is not
        // inside data.
        Path base = getDataDirectory().toPath().toAbsolutePath().normalize();
        Path candidate = file.toPath().toAbsolutePath().normalize();
        if (!candidate.startsWith(base)) {
            return null;
        }
        // A file equal to the data directory yields an empty string, and separators are always
        // written as slashes.
        return base.relativize(candidate).toString().replace('\\', '/');
    }

    /**
     * @return {@code null} when {@code name} is {@code null}, else the file inside the data directory
     */
    public static File resolveOptionalDataFile(String name) {
        return name == null ? null : new File(getDataDirectory(), name);
    }

    /** Resolves a file against {@code install.path} when that property is set. */
    public static File resolveInstallPath(File relative) {
        String installPath = System.getProperty("install.path");
        if (installPath != null) {
            return new File(installPath, relative.getPath());
        }
        return relative;
    }
}
