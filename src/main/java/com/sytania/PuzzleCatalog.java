/*
 * The puzzle archive: answers whether it is loaded and loads it. Created for the game machinery
 * (issue 12), which needs TacticsArchive and ExerciseGame to compile; until the tactics issue
 * writes the archive there is none to load, and load says so.
 */
package com.sytania;

/**
 * Archivio dei problemi di tattica.
 */
public final class PuzzleCatalog {

    private boolean available;

    public boolean isAvailable() {
        return available;
    }

    public void load() throws ArchiveException {
        throw new ArchiveException(ArchiveException.ArchiveError.ARCHIVE_UNAVAILABLE, "Archivio dei problemi non presente", null);
    }
}
