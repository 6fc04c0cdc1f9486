/*
 * Keeps the user's own exercises and the spaced-repetition training state, next to an injected
 * catalog of exercises. visit runs initialize once at start-up. initialize loads
 * training.properties first, so the last stored id number is known, then loads exercises.pgn and
 * repairs ids. It then registers new catalog entries and writes back whatever changed. Queries
 * build daily or chosen sessions and snapshots from in-memory maps keyed by exercise title. Every
 * change goes through transact, which writes the files and rolls memory back when a write fails.
 */
package com.sytania;

import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.PgnWriter;
import it.chesslab.scoresheet.Scoresheet;
import it.ghero.commons.Validate;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Custodisce gli esercizi dell'utente (<code>exercises.pgn</code>, una partita PGN per esercizio)
 * e lo stato dell'allenamento a ripetizione dilazionata (<code>training.properties</code>).
 * Se uno dei due file non si legge, resta in sola lettura e ogni salvataggio su quel file viene rifiutato.
 */
public final class ExerciseLibrary implements Visitor {

    /** nome del file degli esercizi dell'utente. */
    private static final String EXERCISES_FILE_NAME = "exercises.pgn";
    
    /** Giorni per cui un esercizio del catalogo resta segnato come aggiunto di recente. */
    private static final int RECENT_DAYS = 30;

    /** Intervallo in giorni dopo la prima ripetizione riuscita. */
    private static final int FIRST_INTERVAL_DAYS = 3;

    /** Intervallo in giorni dopo la seconda ripetizione riuscita. */
    private static final int SECOND_INTERVAL_DAYS = 10;

    /** Formato degli id assegnati agli esercizi dell'utente. */
    private static final String ID_FORMAT = "MY-%04d";

    /**
     * Injected before visit, because loadTraining already reads it. Catalog titles and user ids
     * share the keys of trainingStates.
     */
    @Inject
    private ExerciseArchive catalog;

    /**
     * Set only in initialize. Every method that reads or saves files needs initialize to have run
     * first.
     */
    private File exercisesFile;

    /**
     * training.properties in the same data directory, also set only by initialize.
     */
    private File trainingFile;

    /** File degli esercizi illeggibile: i salvataggi su di esso vengono rifiutati. */
    private boolean exercisesUnreadable = false;

    /** File dell'allenamento illeggibile: i salvataggi su di esso vengono rifiutati. */
    private boolean trainingUnreadable = false;

    /**
     * Held in file order, and saveExerciseFile writes the list back in that order. A user
     * exercise's title is its MY-NNNN id, which indexOfUserExercise relies on.
     */
    private final List<Exercise> userExercises = new ArrayList<>();

    /** Stato dell'allenamento per id esercizio. */
    private final Map<String, KeyPartA> trainingStates = new LinkedHashMap<>();
    
    /**
     * updateStates puts a newly seen catalog exercise into training when any of these filters
     * matches it. addTraining and removeTraining drop filters that another one covers.
     */
    private final List<ExerciseFilter> trainingFilters = new ArrayList<>();

    /** Id degli esercizi del catalogo già visti. */
    private final Set<String> knownIds = new LinkedHashSet<>();
    
    /** Data in cui un esercizio del catalogo è comparso per la prima volta. */
    private final Map<String, LocalDate> addedDates = new LinkedHashMap<>();

    /** Prossimo numero da usare per l'id di un esercizio dell'utente. */
    private int nextIdNumber = 1;
    
    /** Righe non interpretate del file dell'allenamento, riscritte invariate a ogni salvataggio. */
    private final Map<String, String> unreadableLines = new LinkedHashMap<>();

    /**
     * True when the loaded training file lacked the migration mark. It forces a save in
     * initialize, so the mark, always written as true, reaches disk.
     */
    private boolean catalogMigrated = false;
    
    /** Ad almeno un esercizio dell'utente è stato assegnato un id nuovo durante il caricamento. */
    private boolean idsAssigned = false;
    
    /** Categoria degli esercizi senza sito. */
    private String defaultCategory;

    // INITIALIZATION

    @Override
    public void visit(BeanInitReport report) {
        // Production entry point: the data directory comes from AppPaths. initialize stays
        // package-visible so another directory can be passed in.
        initialize(report, AppPaths.resolveDataFile("exercises"));
    }

    void initialize(BeanInitReport report, File dataDirectory) {
        exercisesFile = new File(dataDirectory, EXERCISES_FILE_NAME);
        trainingFile = new File(dataDirectory, "training.properties");
        defaultCategory = Messages.get("EXERCISE_DEFAULT_CATEGORY");
        // Training must load before exercises. It sets nextIdNumber from the stored last id, and
        // loadExercises only raises it, so numbers of deleted exercises are not handed out again.
        loadTraining(report);
        loadExercises(report);
        // Rewrites exercises.pgn only when ids were repaired, so the new CTId tags reach disk. A
        // failure is only logged and start-up goes on.
        if (idsAssigned) {
            try {
                saveExerciseFile();
            } catch (IOException exception) {
                if (Log.isWarnEnabled()) {
                    Log.warnWithCause("File degli esercizi non salvato dopo l'assegnazione degli id", exception);
                }
            }
        }
        // updateStates comes first in the condition, so it always runs when the training file is
        // readable. With an unreadable file the && skips it, since saveTrainingFile would refuse
        // anyway. idsAssigned also forces a save, because the raised nextIdNumber is stored in
        // this file.
        if (!trainingUnreadable && (updateStates() || catalogMigrated || idsAssigned)) {
            try {
                saveTrainingFile();
            } catch (IOException exception) {
                if (Log.isWarnEnabled()) {
                    Log.warnWithCause("Stato dell'allenamento non salvato dopo l'aggiornamento dell'archivio degli esercizi", exception);
                }
            }
        }
    }

    @Override
    public void finish() {}

    /**
     * Carica gli esercizi dell'utente da <code>exercises.pgn</code>; assegna un id nuovo a quelli con
     * <code>CTId</code> mancante, fuori formato o duplicato.
     */
    private void loadExercises(BeanInitReport report) {
        // A missing file just means no user exercises yet; nothing is marked read-only.
        if (!exercisesFile.exists()) {
            return;
        }
        // A folder at this path makes the exercises read-only for the session and adds a start-up
        // error. The folder itself is left alone.
        if (exercisesFile.isDirectory()) {
            String message = "Il percorso " + exercisesFile.getAbsolutePath()
                    + " \u00e8 una cartella, non un file";
            if (Log.isWarnEnabled()) {
                Log.warn(message);
            }
            exercisesUnreadable = true;
            report.addError(Messages.getWithParams("STARTUP_PATH_IS_FOLDER",
                    Map.of("PATH", exercisesFile.getAbsolutePath())));
            return;
        }
        List<Scoresheet> sheets = new ArrayList<>();
        try {
            // Games are collected first. A parse failure then drops them all through
            // reportLoadFailure, so a file is never half loaded.
            PgnGames.forEachGame(exercisesFile, sheets::add);
        } catch (IOException | InvalidPgnException exception) {
            reportLoadFailure(report, exception, false);
            return;
        } catch (RuntimeException exception) {
            reportLoadFailure(report, exception, true);
            return;
        }
        // First pass: raises nextIdNumber above every valid id, counting each distinct id string
        // once. Example: ids MY-0002, MY-0002 and none, starting from nextIdNumber 1, leave it at
        // 3.
        Set<String> seen = new HashSet<>();
        for (Scoresheet sheet : sheets) {
            String id = sheet.getTag("CTId");
            Integer number = parseId(id);
            if (number != null && seen.add(id)) {
                nextIdNumber = Math.max(nextIdNumber, number + 1);
            }
        }
        // Second pass: the first holder of an id keeps it, and a later duplicate or a missing or
        // malformed id gets a fresh one. Continuing the example, the first MY-0002 stays, the
        // second becomes MY-0003 and the untagged one MY-0004, leaving nextIdNumber at 5.
        Set<String> used = new HashSet<>();
        for (Scoresheet sheet : sheets) {
            String id = sheet.getTag("CTId");
            // Ids are compared as strings, so MY-5 and MY-0005 both pass here as different ids.
            if (parseId(id) == null || !used.add(id)) {
                id = nextId();
                used.add(id);
                sheet.setTag("CTId", id);
                idsAssigned = true;
            }
            userExercises.add(ScoresheetExercises.ownExercise(sheet, id));
        }
    }

    /**
     * Registra il mancato caricamento degli esercizi dell'utente e mette il file in sola lettura.
     */
    private void reportLoadFailure(BeanInitReport report, Exception exception, boolean unreadableLine) {
        String message = "Non \u00e8 stato possibile caricare il file degli esercizi "
                + exercisesFile.getAbsolutePath();
        if (unreadableLine) {
            if (Log.isErrorEnabled()) {
                Log.errorWithCause(message, exception);
            }
        } else if (Log.isWarnEnabled()) {
            Log.warnWithCause(message, exception);
        }
        // Leaves the session with no user exercises listed at all.
        userExercises.clear();
        // From now on saveExerciseFile throws SaveRejectedException, so the unreadable file is
        // never overwritten.
        exercisesUnreadable = true;
        report.addError(Messages.getWithParams("STARTUP_EXERCISES_UNREADABLE",
                Map.of("FILE", exercisesFile.getAbsolutePath())), exception);
    }

    /**
     * Carica lo stato dell'allenamento; se il file non si legge lo registra e lo mette in sola lettura.
     */
    private void loadTraining(BeanInitReport report) {
        try {
            // Copies every part of the loaded data into this object's collections. unreadableLines
            // keeps the lines the loader could not interpret, so saveTrainingFile can write them
            // back.
            TrainingFile.Data data = TrainingFile.load(trainingFile);
            trainingStates.putAll(data.getStates());
            trainingFilters.addAll(data.getFilters());
            knownIds.addAll(data.getKnownIds());
            addedDates.putAll(data.getAddedDates());
            unreadableLines.putAll(data.getUnreadableLines());
            // Math.max keeps the first id at MY-0001 when the file stores 0 or a negative last
            // number.
            nextIdNumber = Math.max(1, data.getLastIdNumber() + 1);
            // Only keys with the BAD. prefix trigger this warning.
            if (data.getUnreadableLines().keySet().stream().anyMatch(key -> key.startsWith("BAD."))
                    && Log.isWarnEnabled()) {
                Log.warn("Righe illeggibili conservate in " + trainingFile.getAbsolutePath());
            }
            // Without the migration mark, updateStates also neither dates these exercises as
            // recent nor enrolls them through a filter.
            if (!data.isCatalogMigrated()) {
                // Il catalogo attuale conta come già visto: non viene segnato come nuovo.
                catalog.getExercises().forEach(exercise -> knownIds.add(exercise.getTitle()));
                catalogMigrated = true;
            }
        } catch (IOException exception) {
            String message = "Non \u00e8 stato possibile caricare l'allenamento sugli esercizi "
                    + trainingFile.getAbsolutePath();
            if (Log.isWarnEnabled()) {
                Log.warnWithCause(message, exception);
            }
            // Nothing else is loaded: training state stays empty and every save of this file is
            // refused for the session.
            trainingUnreadable = true;
            report.addError(Messages.getWithParams("STARTUP_EXERCISES_TRAINING_UNREADABLE",
                    Map.of("FILE", trainingFile.getAbsolutePath())), exception);
        }
    }

    /**
     * Registra gli esercizi nuovi del catalogo (mettendoli in allenamento se un filtro li prende),
     * dà uno stato agli esercizi dell'utente che non l'hanno e scarta le date di aggiunta scadute.
     * Ritorna true se qualcosa è cambiato.
     */
    private boolean updateStates() {
        boolean changed = false;
        LocalDate today = LocalDate.now();
        // A title seen for the first time gets today's date. If it has no state yet and some
        // filter matches it, it also gets an initial training state.
        for (Exercise exercise : catalog.getExercises()) {
            if (knownIds.add(exercise.getTitle())) {
                changed = true;
                addedDates.put(exercise.getTitle(), today);
                if (!trainingStates.containsKey(exercise.getTitle())
                        && trainingFilters.stream().anyMatch(filter -> filter.matches(exercise))) {
                    trainingStates.put(exercise.getTitle(), KeyPartA.initial());
                }
            }
        }
        // Any user exercise without a stored state gets an initial one, and that counts as a
        // change.
        for (Exercise exercise : userExercises) {
            if (!trainingStates.containsKey(exercise.getTitle())) {
                trainingStates.put(exercise.getTitle(), KeyPartA.initial());
                changed = true;
            }
        }
        // The non-short-circuit | prunes expired dates even when something else already changed. A
        // title added on day D still counts as recent on D+30 and is dropped from D+31.
        return changed | addedDates.values().removeIf(added -> added.plusDays(RECENT_DAYS).isBefore(today));
    }

    // QUERY

    /** Cerca un esercizio prima nel catalogo, poi tra quelli dell'utente. */
    public Exercise findExercise(String title) {
        // The catalog wins on a title clash. Otherwise the user exercises are searched in order,
        // giving null when nothing matches.
        Exercise exercise = catalog.getExercise(title);
        if (exercise != null) {
            return exercise;
        }
        return userExercises.stream()
                .filter(candidate -> candidate.getTitle().equals(title))
                .findFirst().orElse(null);
    }
    
    /**
     * Returns null for an exercise that has no state.
     */
    KeyPartA getState(String title) {
        return trainingStates.get(title);
    }
    
    public boolean isActive(String title) {
        // An exercise without a state is not in training.
        KeyPartA state = trainingStates.get(title);
        return state != null && state.isActive();
    }
    
    public ReviewStatus getStatus(String title) {
        KeyPartA state = trainingStates.get(title);
        // An exercise with no state reports NEW.
        return state != null ? state.getStatus() : ReviewStatus.NEW;
    }

    /**
     * Catalog exercises come first, then user ones, each in its own order. getSession relies on
     * this order when it caps new exercises.
     */
    public List<Exercise> getActiveExercises() {
        List<Exercise> exercises = new ArrayList<>();
        for (Exercise exercise : catalog.getExercises()) {
            if (isActive(exercise.getTitle())) {
                exercises.add(exercise);
            }
        }
        for (Exercise exercise : userExercises) {
            if (isActive(exercise.getTitle())) {
                exercises.add(exercise);
            }
        }
        return exercises;
    }

    /**
     * Sessione del giorno: tutti gli esercizi scaduti, dal più vecchio, poi i nuovi fino al limite
     * meno quelli già allenati oggi; ogni gruppo è alternato per categoria.
     */
    public SessionSelection getSession(int newLimit) {
        List<Exercise> active = getActiveExercises();
        // Every overdue exercise goes in, with no cap, earliest scheduled date first.
        List<Exercise> overdue = active.stream()
                .filter(exercise -> getStatus(exercise.getTitle()) == ReviewStatus.OVERDUE)
                .sorted(Comparator.comparing(exercise -> trainingStates.get(exercise.getTitle())
                        .getScheduledDate()))
                .toList();

        // The room for new exercises shrinks by every state whose last activity is today and never
        // drops below zero. A limit of 10 with 4 done today leaves 6; with 12 done it leaves 0.
        int newCapacity = Math.max(0, newLimit - countTrainedToday());
        // New ones are taken in getActiveExercises order, so catalog entries fill the room before
        // user ones.
        List<Exercise> newcomers = active.stream()
                .filter(exercise -> getStatus(exercise.getTitle()) == ReviewStatus.NEW)
                .limit(newCapacity)
                .toList();
        // The overdue block always precedes the new block, and buildSnapshot depends on this
        // order.
        List<Exercise> selected = new ArrayList<>(interleaveByCategory(overdue));
        selected.addAll(interleaveByCategory(newcomers));
        return new SessionSelection(selected, overdue.size(), newcomers.size());
    }
    
    /**
     * Sessione sugli esercizi indicati, ordinati per stato (scaduti, nuovi, non scaduti) e poi per scadenza.
     */
    public SessionSelection getSessionFor(Collection<String> exerciseIds) {
        // Unknown titles are dropped and duplicate ids stay. The sort puts overdue first, then
        // new, then not due. Ties go by scheduled date, with a missing state or date sorting last
        // as LocalDate.MAX.
        List<Exercise> selected = exerciseIds.stream()
                .map(this::findExercise)
                .filter(exercise -> exercise != null)
                .sorted(Comparator
                        .comparingInt((Exercise exercise) -> statusOrder(getStatus(exercise.getTitle())))
                        .thenComparing(exercise -> {
                            KeyPartA state = trainingStates.get(exercise.getTitle());
                            return state != null && state.getScheduledDate() != null
                                ? state.getScheduledDate() : LocalDate.MAX;
                        }))
                .toList();
        // Both counts are taken on the sorted list, so they cover only the titles that were found.
        int overdue = (int) selected.stream()
                .filter(exercise -> getStatus(exercise.getTitle()) == ReviewStatus.OVERDUE)
                .count();
        int newcomers = (int) selected.stream()
                .filter(exercise -> getStatus(exercise.getTitle()) == ReviewStatus.NEW)
                .count();
        return new SessionSelection(selected, overdue, newcomers);
    }

    /** Numero di esercizi iniziati oggi. */
    public int countTrainedToday() {
        LocalDate today = LocalDate.now();
        // Counts stored states, so an exercise that is no longer in the catalog still counts if
        // its last activity is today.
        return (int) trainingStates.values().stream()
                .filter(state -> today.equals(state.getLastActivity()))
                .count();
    }

    /** Numero di esercizi attivi con scadenza oggi. */
    public int countDueToday() {
        LocalDate today = LocalDate.now();
        // Only active states due exactly today count; ones that fell due on earlier days are left
        // out.
        return (int) trainingStates.values().stream()
                .filter(state -> state.isActive() && today.equals(state.getDueDate()))
                .count();
    }

    /** Alterna gli esercizi per categoria (round-robin), mantenendo l'ordine dentro ogni categoria. */
    private List<Exercise> interleaveByCategory(List<Exercise> exercises) {
        // LinkedHashMap keeps categories in first-seen order, and that order sets the rotation.
        Map<String, Deque<Exercise>> byCategory = new LinkedHashMap<>();
        for (Exercise exercise : exercises) {
            byCategory.computeIfAbsent(getCategory(exercise), ignored -> new ArrayDeque<>()).add(exercise);
        }
        List<Exercise> interleaved = new ArrayList<>(exercises.size());
        // Each round takes one head from every non-empty queue until all are placed. Example: A1,
        // A2, B1 becomes A1, B1, A2.
        while (interleaved.size() < exercises.size()) {
            for (Deque<Exercise> queue : byCategory.values()) {
                if (!queue.isEmpty()) {
                    interleaved.add(queue.poll());
                }
            }
        }
        return interleaved;
    }

    private static int statusOrder(ReviewStatus status) {
        // This switch expression has no default. A new ReviewStatus constant will not compile
        // until it gets a place here.
        return switch (status) {
            case OVERDUE -> 0;
            case NEW -> 1;
            case NOT_DUE -> 2;
        };
    }

    /** Categoria di un esercizio: il suo sito, altrimenti la categoria predefinita. */
    public String getCategory(Exercise exercise) {
        // A null exercise is rejected through Validate. A non-null site string is itself the
        // category.
        Validate.notNull(exercise);
        return exercise.getSite() != null ? exercise.getSite() : defaultCategory;
    }

    // SNAPSHOT / OPERATIONS

    /**
     * Vista di tutti gli esercizi; sono segnati come nuovi di oggi quelli nuovi della sessione del giorno.
     */
    public ExerciseSnapshot buildSnapshot() {
        // Uses the configured new-per-day limit, so the marks match the daily session.
        SessionSelection session = getSession(Settings.getExercisesNewPerDay());
        // Skipping the overdue count leaves exactly the new exercises, because getSession puts the
        // overdue block first.
        Set<String> todayNewIds = session.getExercises().stream()
                .skip(session.getOverdueCount())
                .map(Exercise::getTitle)
                .collect(Collectors.toSet());
        // This local shadows the catalog field, hence this.catalog on the same line.
        List<ExerciseView> catalog = this.catalog.getExercises().stream()
                .map(exercise -> toView(exercise, todayNewIds)).toList();
        List<ExerciseView> mine = userExercises.stream()
                .map(exercise -> toView(exercise, todayNewIds)).toList();
        // List.copyOf keeps later changes to trainingFilters out of the snapshot.
        return new ExerciseSnapshot(catalog, mine, List.copyOf(trainingFilters), defaultCategory);
    }

    private ExerciseView toView(Exercise exercise, Set<String> todayNewIds) {
        // The state may be null. The recent flag is just presence in addedDates, which
        // updateStates prunes after RECENT_DAYS at start-up.
        return new ExerciseView(exercise, trainingStates.get(exercise.getTitle()),
                addedDates.containsKey(exercise.getTitle()),
                todayNewIds.contains(exercise.getTitle()));
    }

    /**
     * Mette in allenamento gli esercizi indicati e, se c'è, aggiunge il filtro, a meno che un filtro
     * esistente non lo copra già; i filtri che il nuovo copre vengono tolti.
     */
    public void addTraining(Collection<String> exerciseIds, ExerciseFilter filter) throws ArchiveSaveException {
        // Writing is false, so only training.properties is saved.
        transact(false, () -> {
            setTrainingFlag(exerciseIds, true);
            // If a stored filter already covers the new one, nothing is added. Otherwise the
            // stored filters the new one covers are removed first, then it is appended.
            if (filter != null && trainingFilters.stream().noneMatch(old -> filtersCover(old, filter))) {
                trainingFilters.removeIf(old -> filtersCover(filter, old));
                trainingFilters.add(filter);
            }
        });
    }

    /** Toglie dall'allenamento gli esercizi indicati e i filtri coperti dal filtro dato. */
    public void removeTraining(Collection<String> exerciseIds, ExerciseFilter filter) throws ArchiveSaveException {
        transact(false, () -> {
            // Turning the flag off keeps the states and their schedule. Exercises without a state
            // are left alone.
            setTrainingFlag(exerciseIds, false);
            if (filter != null) {
                // An equal filter counts as covered, so the given filter itself is removed too.
                trainingFilters.removeIf(old -> filtersCover(filter, old));
            }
        });
    }
    
    /**
     * Crea (<code>exerciseId == null</code>, con un id nuovo) o modifica un esercizio dell'utente e
     * ritorna il suo id. Se cambiano posizione o obiettivo, lo stato dell'allenamento riparte da capo.
     */
    public String saveExercise(String exerciseId, String fen, int goalColor, int goalResult,
                               String siteCat, String notes, int idx) throws ArchiveSaveException {
        // A one-slot array lets the lambda hand the id back out of transact.
        String[] saved = new String[1];
        // Writing is true, so both exercises.pgn and training.properties are saved.
        transact(true, () -> {
            if (exerciseId == null) {
                // The new id comes from nextIdNumber, which transact restores if a save fails.
                String newId = nextId();
                Scoresheet scoresheet = new Scoresheet(fen);
                ScoresheetExercises.writeTags(scoresheet, newId,
                        goalColor, goalResult, siteCat, notes, idx);
                userExercises.add(ScoresheetExercises.ownExercise(scoresheet, newId));
                trainingStates.put(newId, KeyPartA.initial());
                saved[0] = newId;
            } else {
                // Throws IllegalArgumentException when the id is not a user exercise.
                int slot = indexOfUserExercise(exerciseId);
                Exercise current = userExercises.get(slot);
                // Con la stessa posizione si parte da una copia della partita, così il resto si conserva.
                boolean positionChanged = !current.getFen().equals(fen);
                Scoresheet scoresheet = positionChanged ? new Scoresheet(fen)
                        : current.getSheet().getClone();
                ScoresheetExercises.writeTags(scoresheet, exerciseId,
                        goalColor, goalResult, siteCat, notes, idx);
                userExercises.set(slot, ScoresheetExercises.ownExercise(scoresheet, exerciseId));
                // A new position or goal resets the schedule but keeps the training flag. A
                // missing state yields a flag of true.
                if (positionChanged
                        || current.getGoalColor() != goalColor
                        || current.getGoalResult() != goalResult) {
                    KeyPartA state = trainingStates.get(exerciseId);
                    trainingStates.put(exerciseId, KeyPartA.initial().withTrainingFlag(
                            state == null || state.isActive()));
                }
                saved[0] = exerciseId;
            }
        });
        return saved[0];
    }

    public void deleteExercises(Collection<String> exerciseIds) throws ArchiveSaveException {
        transact(true, () -> {
            for (String exerciseId : exerciseIds) {
                // Each id must name a user exercise, or indexOfUserExercise throws. The exercise's
                // training state is dropped with it.
                userExercises.remove(indexOfUserExercise(exerciseId));
                trainingStates.remove(exerciseId);
            }
        });
    }

    private void revert(List<Exercise> user, Map<String, KeyPartA> states, List<ExerciseFilter> filters, int nextId) {
        userExercises.clear();
        userExercises.addAll(user);
        trainingStates.clear();
        trainingStates.putAll(states);
        trainingFilters.clear();
        trainingFilters.addAll(filters);
        nextIdNumber = nextId;
    }

    /**
     * Esegue l'operazione e salva (anche il file degli esercizi se <code>writing</code>); se un
     * salvataggio fallisce ripristina lo stato di prima e, se serve, riscrive il file degli esercizi.
     */
    private void transact(boolean writing, Runnable operation) throws ArchiveSaveException {
        // Copies of the mutable collections are taken before the operation. knownIds, addedDates
        // and unreadableLines are not copied, as none of the operations here change them.
        List<Exercise> revertUser = new ArrayList<>(userExercises);
        LinkedHashMap<String, KeyPartA> revertStates = new LinkedHashMap<>(trainingStates);
        List<ExerciseFilter> revertFilters = new ArrayList<>(trainingFilters);
        int revertNextId = nextIdNumber;
        try {
            operation.run();
        } catch (RuntimeException exception) {
            // Nothing was written yet, so putting memory back is enough.
            revert(revertUser, revertStates, revertFilters, revertNextId);
            throw exception;
        }
        boolean writtenUser = false;
        try {
            // The exercises file is written first. If that fails, training.properties is not
            // touched.
            if (writing) {
                saveExerciseFile();
                writtenUser = true;
            }
            saveTrainingFile();
        } catch (IOException exception) {
            // Puts memory back as it was before the operation.
            revert(revertUser, revertStates, revertFilters, revertNextId);
            // If exercises.pgn was already written but the training save failed, it is rewritten
            // from the restored list so both files agree again. A second failure is only logged.
            if (writtenUser) {
                try {
                    saveExerciseFile();
                } catch (IOException secondFailure) {
                    if (Log.isWarnEnabled()) {
                        Log.warnWithCause("File degli esercizi non riportato com'era dopo un salvataggio non riuscito",
                                secondFailure);
                    }
                }
            }
            // A refused save, of a file that failed to load, maps to SAVE_REFUSED; any other I/O
            // failure maps to SAVE_FAILED.
            ArchiveSaveException.SaveFailureReason reason = (exception instanceof SaveRejectedException)
                    ? ArchiveSaveException.SaveFailureReason.SAVE_REFUSED
                    : ArchiveSaveException.SaveFailureReason.SAVE_FAILED;
            throw new ArchiveSaveException(reason, "Salvataggio degli esercizi non riuscito", exception);
        }
    }

    /** Imposta il flag di allenamento; agli esercizi senza stato lo crea solo se il flag è attivo. */
    private void setTrainingFlag(Collection<String> exerciseIds, boolean newFlag) {
        // An existing state keeps its schedule and only its flag changes.
        for (String exerciseId : exerciseIds) {
            KeyPartA state = trainingStates.get(exerciseId);
            if (state != null) {
                trainingStates.put(exerciseId, state.withTrainingFlag(newFlag));
            } else if (newFlag) {
                trainingStates.put(exerciseId, KeyPartA.initial());
            }
        }
    }

    /**
     * true se i filtri sono uguali, oppure se <code>covered</code> prende almeno un esercizio del
     * catalogo e <code>covering</code> li prende tutti.
     */
    private boolean filtersCover(ExerciseFilter covering, ExerciseFilter covered) {
        // Equal filters always cover each other.
        if (covering.equals(covered)) {
            return true;
        }
        // Coverage is tested on the catalog only. A filter that matches no catalog exercise is
        // covered only by an equal filter.
        List<Exercise> matched = catalog.getExercises().stream().filter(covered::matches).toList();
        return !matched.isEmpty() && matched.stream().allMatch(covering::matches);
    }

    private int indexOfUserExercise(String exerciseId) {
        for (int count = 0; count < userExercises.size(); count++) {
            if (userExercises.get(count).getTitle().equals(exerciseId)) {
                return count;
            }
        }
        throw new IllegalArgumentException("Esercizio dell'utente inesistente: " + exerciseId);
    }

    private String nextId() {
        // Post-increment: with nextIdNumber 7 this returns MY-0007 and leaves 8. Numbers past 9999
        // print with more digits, as MY-12345.
        return String.format(ID_FORMAT, nextIdNumber++);
    }

    /** Numero di un id <code>MY-NNNN</code>; null se fuori formato o non positivo. */
    private static Integer parseId(String exerciseId) {
        if (exerciseId == null || !exerciseId.startsWith("MY-")) {
            return null;
        }
        try {
            // parseInt accepts a leading sign and extra zeros, so MY-5 and MY-0005 both give 5
            // although the id strings differ.
            int number = Integer.parseInt(exerciseId.substring("MY-".length()));
            // Zero and negatives give null, just like a malformed id.
            return number > 0 ? number : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    // ATTIVITÀ

    /**
     * Registra l'esito di un esercizio. Gli esercizi attivi vengono ripianificati, salvo un successo
     * prima della scadenza, che registra solo l'attività.
     */
    public void recordTraining(String exerciseId, boolean success) throws IOException {
        KeyPartA state = trainingStates.get(exerciseId);
        // An exercise with no state gets an inactive initial one, so its result is stored only as
        // activity.
        if (state == null) {
            state = KeyPartA.initial().withTrainingFlag(false);
        }
        LocalDate today = LocalDate.now();
        // Anticipated means a success before the scheduled date, for example solving today an
        // exercise scheduled three days ahead.
        boolean anticipated = success && state.getScheduledDate() != null
                && state.getScheduledDate().isAfter(today);
        // Active exercises are rescheduled unless anticipated; every other case only records the
        // activity.
        trainingStates.put(exerciseId, state.isActive() && !anticipated
                ? applyReview(state, success, today)
                : state.recordActivity(success, today));
        // Saved directly, outside transact. The notification is queued only after the save
        // returns.
        saveTrainingFile();
        EventDispatcher.getInstance().queueNotification("TRAINING_ACTIVITY", today);
    }

    /**
     * Aggiornamento SM-2 con qualità 5 (riuscito) o 1 (fallito): intervalli 3, 10 e poi
     * intervallo precedente per facilità; un errore riporta l'intervallo a 1. La facilità non scende sotto 1.3.
     */
    private static KeyPartA applyReview(KeyPartA state, boolean success, LocalDate today) {
        // Quality 5 on success and 1 on failure, as in SM-2.
        int quality = success ? 5 : 1;
        float ease = state.getEase();
        int repetitions = state.getRepetitions();
        int interval;
        if (success) {
            // Example: repetitions 2, previous interval 10 and ease 2.5 give round(25.0) = 25
            // days. The floor of 1 keeps the schedule moving.
            interval = switch (repetitions) {
                case 0 -> FIRST_INTERVAL_DAYS;
                case 1 -> SECOND_INTERVAL_DAYS;
                default -> Math.max(1, Math.round(state.getPreviousInterval() * ease));
            };
            repetitions++;
        } else {
            repetitions = 0;
            interval = 1;
        }
        // With quality 5 the ease rises by 0.1. With quality 1 it drops by 0.1 - 4 * (0.08 + 4 *
        // 0.02) = 0.54, so 2.5 becomes 1.96.
        float newEase = ease + (0.1F - (5 - quality) * (0.08F + (5 - quality) * 0.02F));
        // Floor example: an ease of 1.4 would fall to 0.86 after a failure and is raised to 1.3.
        if (newEase < 1.3F) {
            newEase = 1.3F;
        }
        // Keeps the training flag and schedules the next date at today plus the interval. The last
        // argument keeps the existing last activity, or today when there is none.
        return new KeyPartA(state.isActive(), today.plusDays(interval), today,
                success, newEase, interval, repetitions, state.getLastActivity() != null
                ? state.getLastActivity() : today);
    }

    private void saveExerciseFile() throws IOException {
        // Refused for a file that failed to load, so it is never overwritten with the empty list.
        if (exercisesUnreadable) {
            throw new SaveRejectedException(exercisesFile);
        }
        // The data directory may not exist yet on a first save.
        ensureParentDirectory(exercisesFile);
        // The whole list is written on every save, through AtomicFiles.writeAtomically with the
        // prefix exercises-. The writer is closed inside the callback.
        AtomicFiles.writeAtomically(exercisesFile, "exercises-", stream -> {
            try (PgnWriter writer = new PgnWriter(stream, "UTF-8")) {
                for (Exercise exercise : userExercises) {
                    writer.write(exercise.getSheet());
                }
            }
        });
    }

    private void saveTrainingFile() throws IOException {
        if (trainingUnreadable) {
            throw new SaveRejectedException(trainingFile);
        }
        // Stores nextIdNumber minus one as the last id used, which loadTraining turns back into
        // nextIdNumber. The catalog is always marked as migrated.
        TrainingFile.save(trainingFile, new TrainingFile.Data(trainingStates, trainingFilters, knownIds,
                addedDates, unreadableLines, nextIdNumber - 1, true));
    }

    private static void ensureParentDirectory(File file) throws IOException {
        File parent = file.getParentFile();
        // A null parent, from a bare relative name, needs nothing. mkdirs returning false becomes
        // an IOException.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Impossibile creare la cartella " + parent.getAbsolutePath());
        }
    }

}
