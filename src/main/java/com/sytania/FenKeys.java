/*
 * Keys of positions: the FEN without its move counters, so that the same position reached at
 * another move number has the same key. A FenKeys value is the key of one repertoire move: the
 * side, the position key and the move.
 */
package com.sytania;

/**
 * Chiavi delle posizioni.
 */
public final class FenKeys {

    private final int side;
    private final String fen;
    private final String san;

    private FenKeys(int side, String fen, String san) {
        this.side = side;
        this.fen = fen;
        this.san = san;
    }

    /** La chiave della mossa {@code san} del lato {@code side} (0 bianco, 1 nero) nella posizione. */
    public static FenKeys moveKey(int side, String fen, String san) {
        return new FenKeys(side, key(fen), san);
    }

    /** Il testo della chiave, {@code lato|posizione|mossa}: l'identificativo della carta di ripasso. */
    @Override
    public String toString() {
        return side + "|" + fen + "|" + san;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FenKeys keys && side == keys.side && fen.equals(keys.fen) && san.equals(keys.san);
    }

    @Override
    public int hashCode() {
        return (side * 31 + fen.hashCode()) * 31 + san.hashCode();
    }

    /** La chiave di una posizione: i primi quattro campi del FEN. */
    public static String key(String fen) {
        return FenUtils.truncateToFourWords(fen);
    }
}
