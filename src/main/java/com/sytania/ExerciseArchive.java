/*
 * Loads the exercises bundled in the encrypted resource archive when visit runs, and keeps them
 * both as an ordered list and as a map keyed by CTId. visit opens the resource and decrypts it
 * through EncryptedArchive.readArchive. loadFromArchive then walks the .pgn entries in the order
 * chosen by listPgnEntries and hands each one to parseEntry. parseEntry converts games with
 * ScoresheetExercises.toExercise and adds a file's exercises only when the whole file parsed,
 * sending problems to the log and the BeanInitReport. Until loading runs, the getters see empty
 * collections, and both fields are replaced together at the end of loadFromArchive.
 */
package com.sytania;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Archivio degli esercizi distribuiti con l'applicazione, letto dall'archivio cifrato tra le
 * risorse. Gli esercizi sono indicizzati anche per CTId.
 */
public final class ExerciseArchive implements Visitor {

    private static final String orderFileName = "ORDER.txt";

    private static final String pgnExtension = ".pgn";

    /**
     * Starts as an empty immutable list, so getExercises never returns null, even when the
     * resource is missing or unreadable.
     */
    private List<Exercise> exercises = List.of();

    private Map<String, Exercise> exercisesById = Map.of();

    @Override
    public void visit(BeanInitReport report) {
        InputStream in = ExerciseArchive.class
                .getResourceAsStream(EncryptedArchive.archiveResourcePath);
        // A missing resource is only logged as a warning, not added to the report, and it leaves
        // both collections empty.
        if (in == null) {
            if (Log.isWarnEnabled()) {
                Log.warn("Archivio degli esercizi non trovato tra le risorse ("
                        + EncryptedArchive.archiveResourcePath + "): nessun esercizio dell'archivio");
            }
            return;
        }
        Map<String, byte[]> entries;
        try {
            entries = EncryptedArchive.readArchive(in, EncryptedArchive.archiveResourcePath);
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Archivio degli esercizi non leggibile", e);
            }
            // An unreadable or altered archive is reported as a startup error and nothing is
            // loaded; readArchive wraps cipher failures in IOException, so they end up here too.
            report.addError(Messages.get("STARTUP_EXERCISE_ARCHIVE_UNREADABLE"), e);
            return;
        }
        loadFromArchive(entries, report);
    }

    void loadFromArchive(Map<String, byte[]> entries, BeanInitReport report) {
        // Si costruiscono l'elenco e l'indice in copie locali prima di pubblicarli.
        List<Exercise> loaded = new ArrayList<>();
        Map<String, Exercise> byId = new HashMap<>();
        // byId is shared across files, so a CTId loaded from an earlier file causes a later
        // duplicate to be rejected, and the first file in order wins.
        for (String fileName : listPgnEntries(entries)) {
            parseEntry(fileName, entries.get(fileName), loaded, byId, report);
        }
        // Ridiventano immodificabili una volta completate.
        exercises = Collections.unmodifiableList(loaded);
        exercisesById = Collections.unmodifiableMap(byId);
        if (Log.isInfoEnabled()) {
            Log.info("Archivio degli esercizi: " + loaded.size() + " esercizi");
        }
    }

    @Override
    public void finish() {
        // Nulla da fare.
    }

    /** Gli esercizi dell'archivio, nell'ordine di caricamento. */
    public List<Exercise> getExercises() {
        return exercises;
    }

    /** L'esercizio con l'identificativo dato, o {@code null} se non c'è tra i distribuiti. */
    public Exercise getExercise(String id) {
        return exercisesById.get(id);
    }

    /**
     * I file {@code .pgn} dell'archivio: prima quelli elencati nel file {@code ORDER.txt}
     * (una riga per volta, il nome senza estensione; le righe vuote o che iniziano con
     * {@code #} sono ignorate), poi gli altri file trovati, in ordine alfabetico.
     */
    private static List<String> listPgnEntries(Map<String, byte[]> entries) {
        // The extension test ignores case, so NAME.PGN is listed too; sorting here makes the files
        // not named in ORDER.txt come out alphabetically.
        List<String> found = new ArrayList<>(entries.keySet().stream()
                .filter(name -> name.toLowerCase().endsWith(pgnExtension))
                .toList());
        Collections.sort(found);
        Set<String> ordered = new LinkedHashSet<>();
        byte[] order = entries.get(orderFileName);
        if (order != null) {
            String content = new String(order, StandardCharsets.UTF_8);
            // Lines split on any line-break sequence, and each kept line must name an existing
            // entry: the line intro matches intro.pgn, while a name with no entry is skipped
            // silently.
            for (String line : content.split("\\R")) {
                String name = line.trim() + pgnExtension;
                if (!line.isBlank() && !line.trim().startsWith("#") && found.contains(name)) {
                    ordered.add(name);
                }
            }
        }
        // The LinkedHashSet keeps first insertion order, so only names not yet present are
        // appended: with ORDER line b and entries a.pgn, b.pgn, c.pgn the result is b, a, c.
        ordered.addAll(found);
        return new ArrayList<>(ordered);
    }

    private void parseEntry(String resourceName,
                            byte[] bytes,
                            List<Exercise> loaded,
                            Map<String, Exercise> byId,
                            BeanInitReport report) {
        // Prima in liste di supporto, poi nell'elenco vero solo se il file è stato letto per intero.
        List<Exercise> found = new ArrayList<>();
        List<String> rejected = new ArrayList<>();
        try {
            // Each game is converted as it is read; a format problem rejects just that game, while
            // an IOException or InvalidPgnException aborts the whole file.
            PgnGames.forEachGameInStream(new ByteArrayInputStream(bytes), resourceName, game -> {
                try {
                    Exercise exercise = ScoresheetExercises.toExercise(game);
                    // A CTId counts as repeated if it is already in byId from earlier files or
                    // among this file's accepted games; the later occurrence is the one rejected.
                    if (byId.containsKey(exercise.getTitle())
                            || found.stream().anyMatch(other -> other.getTitle().equals(exercise.getTitle()))) {
                        rejected.add(exercise.getTitle() + ": CTId ripetuto");
                        return;
                    }
                    found.add(exercise);
                } catch (ScoresheetExercises.ExerciseFormatException e) {
                    rejected.add(e.getMessage());
                }
            });
        } catch (IOException | it.chesslab.scoresheet.InvalidPgnException e) {
            String message = "Archivio degli esercizi: il file " + resourceName
                    + " non è leggibile ed è stato saltato";
            if (Log.isWarnEnabled()) {
                Log.warnWithCause(message, e);
            }
            report.addError(Messages.getWithParams("STARTUP_EXERCISE_ARCHIVE_FILE_SKIPPED",
                    Map.of("FILE", resourceName)), e);
            // Returning here discards found, so a file that fails midway contributes none of its
            // games, including those parsed before the failure.
            return;
        }
        for (Exercise exercise : found) {
            loaded.add(exercise);
            byId.put(exercise.getTitle(), exercise);
        }
        if (!rejected.isEmpty()) {
            // Ogni esercizio scartato finisce nel log; nel rapporto solo il numero e il primo motivo.
            if (Log.isWarnEnabled()) {
                for (String problem : rejected) {
                    Log.warn("Archivio degli esercizi, " + resourceName + ": esercizio scartato, " + problem);
                }
            }
            // Three rejections report COUNT 3 and the first reason followed by ", ..."; a single
            // rejection gives its reason alone.
            report.addWarning(Messages.getWithParams("STARTUP_EXERCISE_ARCHIVE_DISCARDED",
                    Map.of("COUNT", TextFormat.groupThousands(rejected.size()),
                            "FILE", resourceName,
                            "REASON", rejected.getFirst()
                                    + (rejected.size() > 1 ? ", ..." : ""))));
        }
    }
}
