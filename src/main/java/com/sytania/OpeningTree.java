/*
 * One row of the opening-tree list: name, file, whether it can be removed (added by the user) or
 * is a base tree, its depth (-1 when it failed to load), whether it is the default or the one in
 * use, and the error of a file that could not be opened.
 */
package com.sytania;

import java.io.File;

/**
 * Un albero delle aperture dell'elenco.
 */
public final class OpeningTree {

    private final String name;
    private final File file;
    private final boolean removable;
    private final long depth;
    private final boolean isDefault;
    private final boolean inUse;
    private final OpeningTree2.RegistryEntry.Status error;

    public OpeningTree(String name, File file, boolean removable, long depth, boolean isDefault, boolean inUse,
            OpeningTree2.RegistryEntry.Status error) {
        this.name = name;
        this.file = file;
        this.removable = removable;
        this.depth = depth;
        this.isDefault = isDefault;
        this.inUse = inUse;
        this.error = error;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public boolean isRemovable() {
        return removable;
    }

    public long getDepth() {
        return depth;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isInUse() {
        return inUse;
    }

    public boolean hasError() {
        return error != null;
    }

    public OpeningTree2.RegistryEntry.Status getError() {
        return error;
    }
}
