/*
 * File-system helpers for the database folders: deleting a folder with everything in it.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Operazioni sui file delle cartelle dei database. */
public final class FileOps {

    private FileOps() {
    }

    /** Cancella un file o una cartella con tutto il contenuto; un percorso assente non è un errore.
     *
     * @param file File o cartella da cancellare
     * @throws IOException se qualcosa non si cancella */
    public static void deleteRecursively(File file) throws IOException {
        Path root = file.toPath();
        if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            // Deepest paths first, so each folder is empty when its turn comes.
            paths = walk.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path path : paths) {
            Files.deleteIfExists(path);
        }
    }
}
