/*
 * One row of the engines list built by EngineManager.listEngines: name, definition file,
 * executable, threads and hash, and the flags the dialog needs. Built-in engines are not editable;
 * internal engines (those with details) are hidden from the table but still count for the name and
 * executable checks.
 */
package com.sytania;

import java.io.File;

/** Un motore dell'elenco dei motori. */
public final class Engine {

    private final String name;
    private final File file;
    private final String path;
    private final boolean builtIn;
    private final boolean unavailable;
    private final boolean isDefault;
    private final Integer threads;
    private final Integer hash;
    private final String details;
    private final boolean inUse;

    /**
     * @param running whether the engine's process is up; the list shows the analysis use instead (inUse)
     */
    public Engine(String name, File file, String path, boolean builtIn, boolean unavailable, boolean running,
            boolean isDefault, Integer threads, Integer hash, String details, boolean inUse) {
        this.name = name;
        this.file = file;
        this.path = path;
        this.builtIn = builtIn;
        this.unavailable = unavailable;
        this.isDefault = isDefault;
        this.threads = threads;
        this.hash = hash;
        this.details = details;
        this.inUse = inUse;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    /** @return the executable */
    public String getPath() {
        return path;
    }

    public Integer getThreads() {
        return threads;
    }

    public Integer getHash() {
        return hash;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isEditable() {
        return !builtIn;
    }

    public boolean isHidden() {
        return details != null;
    }

    public boolean isInUse() {
        return inUse;
    }

    /** @return true if the executable is missing */
    public boolean isUnavailable() {
        return unavailable;
    }
}
