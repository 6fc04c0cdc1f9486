/*
 * Reads and writes training.properties, the training state of the exercises, as plain properties:
 *   LAST_ID=<last number of a MY-NNNN id>      CATALOG_MIGRATED=true
 *   STATE.<id>=<active>,<scheduled>,<last review>,<last success>,<ease>,<interval>,<repetitions>,<last activity>
 *   KNOWN.<id>=<day the catalog added it, empty once no longer recent>
 *   FILTER.<n>.CATEGORY / FILTER.<n>.FAMILY / FILTER.<n>.LEVEL   (a filter per n; a missing key takes every value)
 * Dates are ISO days, an empty one is absent. A line that does not parse is kept under its key with
 * the prefix BAD. and written back unchanged.
 */
package com.sytania;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Il file dello stato dell'allenamento sugli esercizi.
 */
final class TrainingFile {

    private static final String BAD = "BAD.";
    private static final String STATE = "STATE.";
    private static final String KNOWN = "KNOWN.";
    private static final String FILTER = "FILTER.";
    private static final String LAST_ID = "LAST_ID";
    private static final String MIGRATED = "CATALOG_MIGRATED";

    private TrainingFile() {
    }

    /** Il contenuto del file. */
    static final class Data {
        /**
         * Ids map to their parsed state in the order in which load met them, which is the sorted
         * key order.
         */
        private final Map<String, KeyPartA> states;
        private final List<ExerciseFilter> filters;
        private final Set<String> knownIds;
        private final Map<String, LocalDate> addedDates;
        private final Map<String, String> unreadableLines;
        private final int lastIdNumber;
        private final boolean catalogMigrated;

        /**
         * The given collections are stored as they are, and the getters return them as they are,
         * so a change made through a getter is what save writes.
         */
        Data(Map<String, KeyPartA> states, List<ExerciseFilter> filters, Set<String> knownIds,
             Map<String, LocalDate> addedDates, Map<String, String> unreadableLines, int lastIdNumber,
             boolean catalogMigrated) {
            this.states = states;
            this.filters = filters;
            this.knownIds = knownIds;
            this.addedDates = addedDates;
            this.unreadableLines = unreadableLines;
            this.lastIdNumber = lastIdNumber;
            this.catalogMigrated = catalogMigrated;
        }

        Map<String, KeyPartA> getStates() {
            return states;
        }

        List<ExerciseFilter> getFilters() {
            return filters;
        }

        Set<String> getKnownIds() {
            return knownIds;
        }

        Map<String, LocalDate> getAddedDates() {
            return addedDates;
        }

        Map<String, String> getUnreadableLines() {
            return unreadableLines;
        }

        int getLastIdNumber() {
            return lastIdNumber;
        }

        boolean isCatalogMigrated() {
            return catalogMigrated;
        }
    }

    /** Legge il file; un file che non c'è dà dati vuoti, da migrare. */
    static Data load(File file) throws IOException {
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        Map<String, KeyPartA> states = new LinkedHashMap<>();
        Set<String> knownIds = new LinkedHashSet<>();
        Map<String, LocalDate> addedDates = new LinkedHashMap<>();
        Map<String, String> unreadable = new LinkedHashMap<>();
        Map<Integer, String[]> filters = new TreeMap<>();
        int lastId = 0;
        // Keys are read in sorted order through a TreeMap, so the LinkedHashMap and LinkedHashSet
        // fields keep that order rather than the Properties hash order.
        for (String key : new TreeMap<>(properties).keySet().stream().map(String::valueOf).toList()) {
            String value = properties.getProperty(key);
            try {
                if (key.equals(LAST_ID)) {
                    // A LAST_ID that is not a number makes parseInt throw. The line is kept as
                    // BAD.LAST_ID and lastId stays 0.
                    lastId = Integer.parseInt(value.trim());
                } else if (key.startsWith(STATE)) {
                    states.put(key.substring(STATE.length()), parseState(value));
                } else if (key.startsWith(KNOWN)) {
                    // The id is added before its date is parsed. A bad date therefore leaves the
                    // id known without a date, and the line is also kept under BAD.
                    String id = key.substring(KNOWN.length());
                    knownIds.add(id);
                    if (!value.isBlank()) {
                        addedDates.put(id, LocalDate.parse(value.trim()));
                    }
                } else if (key.startsWith(FILTER)) {
                    // The limit of 2 splits "3.LEVEL" into "3" and "LEVEL". A key with no second
                    // dot throws on parts[1], and a number that does not parse throws in
                    // Integer.valueOf; both lines go to BAD.
                    String[] parts = key.substring(FILTER.length()).split("\\.", 2);
                    String[] filter = filters.computeIfAbsent(Integer.valueOf(parts[0]), n -> new String[3]);
                    // An unknown field name gives -1 and the array store throws. The array made by
                    // computeIfAbsent on the line above stays in the map all the same.
                    int field = List.of("CATEGORY", "FAMILY", "LEVEL").indexOf(parts[1]);
                    filter[field] = field == 2 ? String.valueOf(Integer.parseInt(value.trim())) : value;
                } else if (!key.equals(MIGRATED)) {
                    throw new IllegalArgumentException(key);
                }
            } catch (RuntimeException exception) {
                unreadable.put(key.startsWith(BAD) ? key : BAD + key, value);
            }
        }
        List<ExerciseFilter> filterList = new ArrayList<>();
        for (String[] filter : filters.values()) {
            // The TreeMap gives the filters in numeric order, so 10 comes after 2. A missing LEVEL
            // becomes 0, and a missing category or family stays null.
            filterList.add(new ExerciseFilter(filter[0], filter[1], filter[2] == null ? 0 : Integer.parseInt(filter[2])));
        }
        return new Data(states, filterList, knownIds, addedDates, unreadable, lastId,
                Boolean.parseBoolean(properties.getProperty(MIGRATED)));
    }

    /** Scrive il file per intero, in modo atomico. */
    static void save(File file, Data data) throws IOException {
        Properties properties = new Properties();
        properties.setProperty(LAST_ID, String.valueOf(data.getLastIdNumber()));
        properties.setProperty(MIGRATED, String.valueOf(data.isCatalogMigrated()));
        data.getStates().forEach((id, state) -> properties.setProperty(STATE + id, formatState(state)));
        for (String id : data.getKnownIds()) {
            LocalDate added = data.getAddedDates().get(id);
            properties.setProperty(KNOWN + id, added == null ? "" : added.toString());
        }
        // Filters are renumbered from 0 in list order, so numbers 0, 2 and 5 read from the file
        // are written as 0, 1 and 2.
        for (int n = 0; n < data.getFilters().size(); n++) {
            ExerciseFilter filter = data.getFilters().get(n);
            if (filter.category() != null) {
                properties.setProperty(FILTER + n + ".CATEGORY", filter.category());
            }
            if (filter.family() != null) {
                properties.setProperty(FILTER + n + ".FAMILY", filter.family());
            }
            // LEVEL is always written, even when it is 0; on reload 0 gives the same filter as a
            // missing key.
            properties.setProperty(FILTER + n + ".LEVEL", String.valueOf(filter.level()));
        }
        properties.putAll(data.getUnreadableLines());
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Impossibile creare la cartella " + parent.getAbsolutePath());
        }
        AtomicFiles.writeAtomically(file, "training-", stream -> properties.store(stream, null));
    }

    private static KeyPartA parseState(String value) {
        // The -1 limit keeps trailing empty fields. For example, "true,,,false,2.5,1,0," still
        // yields 8 fields, and its three dates are null.
        String[] fields = value.split(",", -1);
        if (fields.length != 8) {
            throw new IllegalArgumentException(value);
        }
        // The field order must match formatState. parseBoolean never throws and gives false for
        // any text other than "true", while a bad float, integer or date throws and the line goes
        // to BAD.
        return new KeyPartA(Boolean.parseBoolean(fields[0]), parseDate(fields[1]), parseDate(fields[2]),
                Boolean.parseBoolean(fields[3]), Float.parseFloat(fields[4]), Integer.parseInt(fields[5]),
                Integer.parseInt(fields[6]), parseDate(fields[7]));
    }

    private static String formatState(KeyPartA state) {
        // The order is the same as parseState's. String.valueOf on the float ease writes text that
        // Float.parseFloat reads back to the same value.
        return String.join(",", String.valueOf(state.isActive()), formatDate(state.getScheduledDate()),
                formatDate(state.getLastReview()), String.valueOf(state.isLastSuccess()),
                String.valueOf(state.getEase()), String.valueOf(state.getPreviousInterval()),
                String.valueOf(state.getRepetitions()), formatDate(state.getLastActivity()));
    }

    private static LocalDate parseDate(String text) {
        // The text is not trimmed, so a date field of " " fails to parse and the whole STATE line
        // goes to BAD.
        return text.isEmpty() ? null : LocalDate.parse(text);
    }

    private static String formatDate(LocalDate date) {
        return date == null ? "" : date.toString();
    }
}
