/*
 * Sorts triples of a long key, an int size and a long value by key, then by size, keeping them in
 * parallel arrays of fixed capacity and spilling each full buffer, already sorted, to a numbered
 * temporary file. add fills the buffer. sortInto either emits the buffer directly when nothing was
 * spilled, or spills the rest and merges all chunk files through a priority queue. Triples that
 * tie on key and size keep their insertion order. close deletes the chunk files, so it must come
 * after sortInto.
 */
package com.sytania;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/** Ordina delle terne (chiave, numero, valore) usando file temporanei su disco quando il buffer in memoria si
 * riempie. */
public final class ExternalSorter implements Closeable {

    private final File directory;
    private final String prefix;
    private final int capacity;
    private final List<File> chunks = new ArrayList<>();
    private final long[] keys;
    private final int[] sizes;
    private final long[] values;
    /**
     * Permutation of buffer slots built by sortBuffer; the data arrays are never moved, only these
     * indices are reordered.
     */
    private final int[] order;
    /**
     * Number of triples currently buffered; every spill resets it to zero.
     */
    private int count;

    public ExternalSorter(File directory, String prefix, int capacity) {
        this.directory = directory;
        this.prefix = prefix;
        this.capacity = capacity;
        keys = new long[capacity];
        sizes = new int[capacity];
        values = new long[capacity];
        order = new int[capacity];
    }

    /** Aggiunge una terna, svuotando il buffer su disco se pieno.
     * @param key Chiave di ordinamento
     * @param size Secondo criterio di ordinamento
     * @param value Valore associato
     * @throws IOException in caso di errori di scrittura */
    public void add(long key, int size, long value) throws IOException {
        // The spill happens on the add that finds the buffer full, so a buffer holding exactly
        // capacity triples stays in memory until sortInto or a further add.
        if (count == capacity) {
            spill();
        }
        keys[count] = key;
        sizes[count] = size;
        values[count] = value;
        count++;
    }

    /** Consegna le terne al consumatore in ordine di chiave (a parit\u00e0 di chiave, in ordine del secondo campo).
     * @param consumer Destinazione delle terne ordinate
     * @throws IOException in caso di errori di lettura o scrittura */
    public void sortInto(EntryConsumer consumer) throws IOException {
        // With no chunk on disk everything is still in memory, so the buffer is sorted and emitted
        // without any file I/O.
        if (chunks.isEmpty()) {
            // tutto in memoria
            sortBuffer();
            for (int i = 0; i < count; i++) {
                int entry = order[i];
                consumer.accept(keys[entry], sizes[entry], values[entry]);
            }
            return;
        }
        // The remaining triples go to one last chunk so that the merge only reads files; the spill
        // is skipped when the buffer is empty.
        if (count > 0) {
            spill();
        }
        List<ChunkReader> readers = new ArrayList<>();
        try {
            // The heap holds at most one reader per chunk, ordered by its current key, then size,
            // then chunk index; the index tie-break emits equal triples from earlier chunks first,
            // which keeps insertion order across chunks.
            PriorityQueue<ChunkReader> queue = new PriorityQueue<>(
                    (a, b) -> {
                        int byKey = Long.compare(a.key, b.key);
                        if (byKey != 0) {
                            return byKey;
                        }
                        int bySize = Integer.compare(a.value, b.value);
                        if (bySize != 0) {
                            return bySize;
                        }
                        return Integer.compare(a.index, b.index);
                    });
            for (int i = 0; i < chunks.size(); i++) {
                ChunkReader reader = new ChunkReader(chunks.get(i), i);
                readers.add(reader);
                // Readers of empty chunks are kept in the list so they get closed, but they never
                // enter the queue.
                if (reader.advance()) {
                    queue.add(reader);
                }
            }
            while (!queue.isEmpty()) {
                ChunkReader reader = queue.poll();
                // The reader's value field holds the size and position holds the stored value, in
                // the order spill wrote them.
                consumer.accept(reader.key, reader.value, reader.position);
                // Advancing after accept and offering the reader again keeps exactly one pending
                // triple per unfinished chunk in the heap.
                if (reader.advance()) {
                    queue.add(reader);
                }
            }
        } finally {
            for (ChunkReader reader : readers) {
                reader.close();
            }
        }
    }

    @Override
    public void close() throws IOException {
        for (File chunk : chunks) {
            Files.deleteIfExists(chunk.toPath());
        }
        chunks.clear();
    }

    /** Svuota il buffer ordinato su un nuovo chunk temporaneo. */
    private void spill() throws IOException {
        sortBuffer();
        // A chunk is named from the prefix and its ordinal, so prefix run gives run-0.tmp,
        // run-1.tmp and so on; the file is listed before writing, so close deletes it even if the
        // write fails.
        File chunk = new File(directory, prefix + "-" + chunks.size() + ".tmp");
        chunks.add(chunk);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(chunk), 65536))) {
            for (int i = 0; i < count; i++) {
                int entry = order[i];
                // Each record takes 20 bytes: 8 for the key, 4 for the size and 8 for the value,
                // read back in the same order by ChunkReader.advance.
                out.writeLong(keys[entry]);
                out.writeInt(sizes[entry]);
                out.writeLong(values[entry]);
            }
        }
        count = 0;
    }

    private void sortBuffer() {
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        // Scratch array for the merge, indexed with the same positions as order, so it needs count
        // slots.
        int[] temp = new int[count];
        mergeSort(order, temp, 0, count);
    }

    private void mergeSort(int[] order, int[] temp, int from, int to) {
        if (to - from < 2) {
            return;
        }
        int mid = (from + to) >>> 1;
        mergeSort(order, temp, from, mid);
        mergeSort(order, temp, mid, to);
        // If the last entry of the left half is not greater than the first of the right half, the
        // range is already ordered and the merge is skipped.
        if (compareEntries(order[mid - 1], order[mid]) <= 0) {
            return;
        }
        System.arraycopy(order, from, temp, from, to - from);
        int left = from;
        int right = mid;
        for (int i = from; i < to; i++) {
            // Taking from the left half on equality makes the sort stable, so triples with equal
            // key and size keep their insertion order.
            if (right >= to || (left < mid && compareEntries(temp[left], temp[right]) <= 0)) {
                order[i] = temp[left++];
            } else {
                order[i] = temp[right++];
            }
        }
    }

    private int compareEntries(int a, int b) {
        int byKey = Long.compare(keys[a], keys[b]);
        if (byKey != 0) {
            return byKey;
        }
        return Integer.compare(sizes[a], sizes[b]);
    }

    /** Destinazione delle terne consegnate in ordine. */
    public interface EntryConsumer {
        void accept(long key, int size, long value) throws IOException;
    }

    /** Lettore sequenziale di un chunk temporaneo. */
    private static final class ChunkReader implements Closeable {
        private final DataInputStream in;
        private final int index;
        private long key;
        private int value;
        private long position;

        ChunkReader(File file, int index) throws IOException {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536));
            this.index = index;
        }

        boolean advance() throws IOException {
            try {
                // End of file is recognised only before a key; the reads of size and value that
                // follow expect a complete record.
                key = in.readLong();
            } catch (EOFException e) {
                return false;
            }
            value = in.readInt();
            position = in.readLong();
            return true;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
