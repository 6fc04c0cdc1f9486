/*
 * Keeps the review cards of the repertoire moves, one per move of a side (its FenKeys), in the
 * data folder's repertoires/reviews.tsv: a line per card with its ReviewScheduler state and the
 * number and last day of the mistakes made on it. The practice rates cards here, and write records
 * a move the user forgot in a game. The file is read once and rewritten after every rating.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Le carte di ripasso delle mosse del repertorio.
 */
public final class RepertoireWriter {

    static final String FILE_NAME = "reviews.tsv";

    /** Una carta con gli errori fatti sulla mossa. */
    record Entry(ReviewCard card, int errors, LocalDate lastError) {
    }

    private final ReviewScheduler scheduler = new ReviewScheduler();
    private Map<String, Entry> entries;
    private boolean unreadable;

    static File file() {
        return new File(AppPaths.resolveDataFile(FolderNames.REPERTOIRES_FOLDER), FILE_NAME);
    }

    /** La carta della mossa, nuova se mai ripassata. */
    public synchronized Entry entry(FenKeys key) {
        Entry entry = entries().get(key.toString());
        return entry != null ? entry : new Entry(ReviewCard.newCard(key.toString()), 0, null);
    }

    /** Valuta la mossa ripassata nel giorno e salva; AGAIN conta un errore. */
    public synchronized ReviewCard rate(FenKeys key, ReviewScheduler.Rating rating, LocalDate day)
            throws RepertoireSaveException {
        Entry entry = entry(key);
        ReviewCard card = scheduler.review(entry.card(), rating, day);
        boolean wrong = rating == ReviewScheduler.Rating.AGAIN;
        entries.put(key.toString(), new Entry(card, entry.errors() + (wrong ? 1 : 0), wrong ? day : entry.lastError()));
        save();
        return card;
    }

    /** Registra la mossa dimenticata in una partita: un ripasso sbagliato in quel momento. */
    public void write(FenKeys key, LocalDateTime time) throws RepertoireSaveException {
        rate(key, ReviewScheduler.Rating.AGAIN, time.toLocalDate());
    }

    private Map<String, Entry> entries() {
        if (entries == null) {
            entries = new LinkedHashMap<>();
            File file = file();
            try {
                if (file.isFile()) {
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                        String[] f = line.split("\t", -1);
                        if (f.length == 10) {
                            entries.put(f[0], new Entry(new ReviewCard(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                                    date(f[3]), date(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7])),
                                    Integer.parseInt(f[8]), date(f[9])));
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                unreadable = true;
                if (Log.isWarnEnabled()) {
                    Log.warn("Carte di ripasso non lette: " + e);
                }
            }
        }
        return entries;
    }

    private static LocalDate date(String text) {
        return text.isEmpty() ? null : LocalDate.parse(text);
    }

    private static String text(LocalDate date) {
        return date == null ? "" : date.toString();
    }

    private void save() throws RepertoireSaveException {
        File file = file();
        try {
            if (unreadable) {
                throw new SaveRejectedException(file);
            }
            File folder = file.getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Impossibile creare la cartella " + folder.getAbsolutePath());
            }
            AtomicFiles.writeAtomically(file, "reviews-", output -> {
                Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
                for (Entry entry : entries.values()) {
                    ReviewCard c = entry.card();
                    writer.write(String.join("\t", c.id(), String.valueOf(c.stability()), String.valueOf(c.difficulty()),
                            text(c.lastReview()), text(c.due()), String.valueOf(c.interval()), String.valueOf(c.reps()),
                            String.valueOf(c.lapses()), String.valueOf(entry.errors()), text(entry.lastError())) + "\n");
                }
                writer.flush();
            });
        } catch (IOException e) {
            throw new RepertoireSaveException(RepertoireSaveException.SaveReason.SAVE_FAILED,
                    "Carte di ripasso non salvate: " + file.getAbsolutePath(), e);
        }
    }
}
