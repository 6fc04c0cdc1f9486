/*
 * What the review of the games found: the missed tactics saved, those of games without the
 * player's name, and the failure to save them, if any.
 */
package com.sytania;

/** Esito della ricerca delle tattiche mancate nella revisione. */
public final class TacticsResult {

    private final int foundCount;
    private final int noPlayerCount;
    private final ArchiveException failure;

    public TacticsResult(int foundCount, int noPlayerCount, ArchiveException failure) {
        this.foundCount = foundCount;
        this.noPlayerCount = noPlayerCount;
        this.failure = failure;
    }

    public int getFoundCount() {
        return foundCount;
    }

    public int getNoPlayerCount() {
        return noPlayerCount;
    }

    public boolean hasFailure() {
        return failure != null;
    }

    public ArchiveException getFailure() {
        return failure;
    }
}
