/*
 * Keys of positions: the FEN without its move counters, so that the same position reached at
 * another move number has the same key.
 */
package com.sytania;

/**
 * Chiavi delle posizioni.
 */
public final class FenKeys {

    private FenKeys() {
    }

    /** La chiave di una posizione: i primi quattro campi del FEN. */
    public static String key(String fen) {
        return FenUtils.truncateToFourWords(fen);
    }
}
