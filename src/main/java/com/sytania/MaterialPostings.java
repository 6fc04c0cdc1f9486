/*
 * Reads one index of a game database as PackedFields writes it: a keys file of 20-byte records
 * (long key, long first entry, int count) in ascending key order, and a postings file of entries
 * grouped by key. A key is found by binary search in the keys file on disk, and only its entries
 * are read. Position postings are int game ids; material postings add a long word to each.
 */
package com.sytania;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Indice di un database: chiavi ordinate e, per ciascuna, le partite che la contengono. */
public final class MaterialPostings {

    private static final int KEY_RECORD = 20;

    private final File keysFile;
    private final File postingsFile;
    private final boolean words;

    /**
     * @param keysFile File delle chiavi
     * @param postingsFile File delle liste di partite
     * @param words Vero se ogni partita ha la sua parola (indice materiale) */
    MaterialPostings(File keysFile, File postingsFile, boolean words) {
        this.keysFile = keysFile;
        this.postingsFile = postingsFile;
        this.words = words;
    }

    /** Tutte le chiavi, in ordine. */
    long[] keys() throws IOException {
        long[] keys = new long[(int) (keysFile.length() / KEY_RECORD)];
        try (var in = new DataInputStream(new BufferedInputStream(new FileInputStream(keysFile)))) {
            for (int i = 0; i < keys.length; i++) {
                keys[i] = in.readLong();
                in.skipNBytes(KEY_RECORD - 8);
            }
        }
        return keys;
    }

    /** Le partite della chiave; vuote se la chiave manca. */
    MoveRecords find(long key) throws IOException {
        try (var keys = new RandomAccessFile(keysFile, "r")) {
            long low = 0;
            long high = keys.length() / KEY_RECORD - 1;
            while (low <= high) {
                long middle = (low + high) >>> 1;
                keys.seek(middle * KEY_RECORD);
                long found = keys.readLong();
                if (found < key) {
                    low = middle + 1;
                } else if (found > key) {
                    high = middle - 1;
                } else {
                    return read(keys.readLong(), keys.readInt());
                }
            }
        }
        return new MoveRecords(new int[0], new long[0]);
    }

    private MoveRecords read(long first, int count) throws IOException {
        int entrySize = words ? 12 : 4;
        if (count < 0 || (first + count) * entrySize > postingsFile.length()) {
            throw new IOException("Indice non valido: " + count + " partite dalla voce " + first);
        }
        int[] gameIds = new int[count];
        long[] packed = new long[words ? count : 0];
        try (var postings = new RandomAccessFile(postingsFile, "r")) {
            byte[] bytes = new byte[count * entrySize];
            postings.seek(first * entrySize);
            postings.readFully(bytes);
            var in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
            for (int i = 0; i < count; i++) {
                gameIds[i] = in.readInt();
                if (words) {
                    packed[i] = in.readLong();
                }
            }
        }
        return new MoveRecords(gameIds, packed);
    }

    /** Partite di una chiave e, per l'indice materiale, le loro parole. */
    public static final class MoveRecords {

        private final int[] gameIds;
        private final long[] packed;

        MoveRecords(int[] gameIds, long[] packed) {
            this.gameIds = gameIds;
            this.packed = packed;
        }

        public int[] getGameIds() {
            return gameIds;
        }

        public long[] getPacked() {
            return packed;
        }
    }
}
