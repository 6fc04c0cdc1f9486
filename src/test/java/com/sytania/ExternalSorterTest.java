/*
 * Checks that ExternalSorter hands back (key, size, value) triples ordered by key and then by
 * size, with a capacity of 100 and with a capacity of 2, which is below the five triples added and
 * so covers the spilled-chunk path.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExternalSorterTest {

    @TempDir
    Path dir;

    private static List<String> sorted(File dir, int capacity, long[][] triples) throws Exception {
        List<String> out = new ArrayList<>();
        // Try-with-resources closes the sorter once sortInto has delivered every triple.
        try (ExternalSorter sorter = new ExternalSorter(dir, "t", capacity)) {
            for (long[] t : triples) {
                sorter.add(t[0], (int) t[1], t[2]);
            }
            sorter.sortInto((key, size, value) -> out.add(key + "/" + size + "/" + value));
        }
        return out;
    }

    @Test
    void sortsByKeyThenSizeInMemoryAndAcrossSpilledChunks() throws Exception {
        long[][] triples = { { 5, 1, 50 }, { 2, 9, 20 }, { 5, 0, 51 }, { -1, 3, 10 }, { 2, 4, 21 } };
        // Key -1 sorts before the positive keys, and the two key-2 triples come out by size, 4
        // before 9, regardless of value or order of adding.
        List<String> expected = List.of("-1/3/10", "2/4/21", "2/9/20", "5/0/51", "5/1/50");
        assertEquals(expected, sorted(dir.toFile(), 100, triples));
        assertEquals(expected, sorted(dir.toFile(), 2, triples));
    }
}
