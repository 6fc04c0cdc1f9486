/*
 * The commands of the DATABASES page. Create and add ask for the PGN files (CreateDatabaseDialog
 * through ChessController.askInput), check them (PgnFileChecker), ask for a minimum Elo
 * (DatabaseSizeDialog through askChoice) and build the database in a child JVM (DatabaseCreator)
 * inside a progress operation. Rename, remove and set-default dispatch their tasks. Each command
 * ends by handing the name to select to the page's reload callback.
 */
package com.sytania;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Comandi della pagina dei database di partite. */
public final class DatabaseActions {

    /** Lunghezza massima del nome di un database. */
    static final int MAX_NAME_LENGTH = 60;

    private DatabaseActions() {
    }

    /** Crea un database da file PGN scelti dall'utente. */
    public static void createDatabase(List<GameDatabase> databases, Consumer<String> reloadAndSelect) {
        QueryResult input = ChessController.getInstance().askInput(Query.CREATE, null,
                name -> !DatabaseFiles.isNameTaken(infos(databases), name, null));
        if (input == null || !PgnFileChecker.arePgnFilesValid(input.files())) {
            return;
        }
        Answer answer = ChessController.getInstance().askChoice(new Request(input.files(), false));
        if (!answer.confirmed()) {
            return;
        }
        File target = newFolder(input.name());
        if (build(target, input.name(), null, null, input.files(), answer.minElo())) {
            reloadAndSelect.accept(input.name());
        }
    }

    /** Aggiunge file PGN al database. */
    public static void addToDatabase(GameDatabase database, Consumer<String> reloadAndSelect) {
        QueryResult input = ChessController.getInstance().askInput(Query.ADD, null, name -> true);
        if (input == null || !PgnFileChecker.arePgnFilesValid(input.files())) {
            return;
        }
        Answer answer = ChessController.getInstance().askChoice(new Request(input.files(), true));
        if (!answer.confirmed()) {
            return;
        }
        File directory = database.getInfo().getDirectory();
        if (build(directory, database.getName(), database.getInfo().getDate(), directory, input.files(),
                answer.minElo())) {
            reloadAndSelect.accept(database.getName());
        }
    }

    /** Costruisce il database in un'operazione con avanzamento; vero se riuscito. */
    static boolean build(File target, String name, String created, File base, List<File> files, Integer minElo) {
        DatabaseBuildException[] failure = new DatabaseBuildException[1];
        PackedFields.Summary[] summary = new PackedFields.Summary[1];
        UiHandler.getInstance().runOperation(new AbstractOperation(true, false) {
            @Override
            public OperationResult run(ProgressListener listener) {
                listener.setMaximum(100);
                try {
                    summary[0] = DatabaseCreator.create(target, name, created, base, files, minElo,
                            new DatabaseCreator.CreationListener() {
                                @Override
                                public void onPercent(int percent) {
                                    listener.setProgress(percent);
                                }

                                @Override
                                public void onGames(long gamesDone) {
                                    listener.setMessage(Messages.getWithParams(
                                            ValueText.pluralKey("COUNT_GAMES", gamesDone),
                                            Map.of("COUNT", TextFormat.groupThousands(gamesDone))));
                                }

                                @Override
                                public void onIndexed() {
                                    listener.setMessage(Messages.get("GAME_DATABASE_CREATE_INDEXING"));
                                }
                            }, listener::isCancelled);
                } catch (DatabaseBuildException e) {
                    failure[0] = e;
                }
                return OperationResult.success();
            }
        });
        if (failure[0] != null) {
            Log.warnWithCause("Creazione del database " + target + " non riuscita", failure[0]);
            UiHandler.getInstance().showError("GAME_DATABASE_CREATE_ERROR_" + failure[0].getKind());
        }
        return summary[0] != null;
    }

    /** Cartella libera per un nuovo database, dal suo nome. */
    static File newFolder(String name) {
        String base = name.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
        base = base.isEmpty() ? "database" : base;
        File folder = new File(DatabaseManager.getDatabasesDir(), base);
        for (int i = 2; folder.exists(); i++) {
            folder = new File(DatabaseManager.getDatabasesDir(), base + "-" + i);
        }
        return folder;
    }

    private static List<DatabaseInfo> infos(List<GameDatabase> databases) {
        return databases.stream().map(GameDatabase::getInfo).toList();
    }

    /** Rinomina il database; un nome vuoto o già usato è rifiutato col suo messaggio. */
    public static void rename(GameDatabase database, List<GameDatabase> databases, Consumer<String> reloadAndSelect) {
        QueryResult input = ChessController.getInstance().askInput(Query.RENAME, database.getName(),
                name -> !DatabaseFiles.isNameTaken(infos(databases), name, database.getInfo().getDirectory()));
        if (input == null) {
            return;
        }
        try {
            EventDispatcher.getInstance().dispatch(new RenameDatabaseTask(database, input.name()));
            reloadAndSelect.accept(input.name());
        } catch (DatabaseException e) {
            showFailure(e);
        }
    }

    /** Elimina il database, dopo la conferma. */
    public static void remove(GameDatabase database, Consumer<String> reloadAndSelect) {
        if (!UiHandler.getInstance().askYesNo("GAME_DATABASES_REMOVE_CONFIRM", Map.of("NAME", database.getName()),
                false)) {
            return;
        }
        try {
            EventDispatcher.getInstance().dispatch(new DeleteDatabaseTask(database));
        } catch (DatabaseException e) {
            showFailure(e);
        }
        reloadAndSelect.accept(null);
    }

    /** Rende il database quello predefinito. */
    public static void setDefault(GameDatabase database, Consumer<String> reloadAndSelect) {
        try {
            EventDispatcher.getInstance().dispatch(new SetDefaultDatabaseTask(database));
        } catch (DatabaseException e) {
            showFailure(e);
        }
        reloadAndSelect.accept(database.getName());
    }

    /** Apre la ricerca nel database. */
    public static void search(GameDatabase database, Consumer<GameDatabase> onSelect) {
        onSelect.accept(database);
    }

    private static void showFailure(DatabaseException e) {
        Log.warnWithCause("Operazione sul database non riuscita", e);
        UiHandler.getInstance().showError("GAME_DATABASES_ERROR_" + e.getKind());
    }

    /** Comandi abilitati per il database selezionato, oppure nessuno. */
    public static DatabaseButtonState buttonState(GameDatabase database) {
        if (database == null) {
            return new DatabaseButtonState(false, false, false, false, false);
        }
        boolean valid = database.isValid();
        return new DatabaseButtonState(valid, valid, true, valid && !database.isDefault(), valid);
    }

    /** Errori del nome: vuoto o già usato; nessuno se il nome non si chiede. */
    public static List<FieldCondition<String>> conditionsFor(String name, Predicate<String> nameValidator) {
        List<FieldCondition<String>> conditions = new ArrayList<>();
        if (name == null) {
            return conditions;
        }
        if (name.isBlank()) {
            conditions.add(new FieldCondition<>("name", "GAME_DATABASE_CREATE_NAME_EMPTY", Map.of()));
        } else if (!nameValidator.test(name.trim())) {
            conditions.add(new FieldCondition<>("name", "GAME_DATABASE_CREATE_NAME_IN_USE",
                    Map.of("NAME", name.trim())));
        }
        return conditions;
    }

    /** Dimensione in forma leggibile: byte, KB, MB o GB. */
    public static String formatSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return (unit == 0 ? String.valueOf(bytes) : TextFormat.formatLocalized(value, 1)) + " " + units[unit];
    }

    /** Cosa chiede il dialogo: nome, file PGN o entrambi. */
    public enum Query {
        CREATE(true, true, "DIALOG_GAME_DATABASE_CREATE_TITLE"),
        ADD(false, true, "DIALOG_GAME_DATABASE_ADD_TITLE"),
        RENAME(true, false, "DIALOG_GAME_DATABASE_RENAME_TITLE");

        private final boolean name;
        private final boolean path;
        private final String titleKey;

        Query(boolean name, boolean path, String titleKey) {
            this.name = name;
            this.path = path;
            this.titleKey = titleKey;
        }

        public boolean needsName() {
            return name;
        }

        public boolean needsPath() {
            return path;
        }

        public String titleKey() {
            return titleKey;
        }

        /** Vero se sono dati il nome e i file che servono. */
        public boolean isValid(String text, int files) {
            return (!name || !isNameEmpty(text)) && (!path || files > 0);
        }

        public boolean isNameEmpty(String text) {
            return text == null || text.isBlank();
        }
    }

    /** Nome e file scelti nel dialogo. */
    public record QueryResult(String name, List<File> files) {
    }

    /** Risposta al dialogo del punteggio minimo. */
    public record Answer(boolean confirmed, Integer minElo) {
    }

    /** Pulsanti abilitati. */
    public record DatabaseButtonState(boolean canAdd, boolean canRename, boolean canRemove, boolean canSetDefault,
                                      boolean canSearch) {
    }

    /** Il dialogo del punteggio minimo: file da leggere e se si aggiungono a un database. */
    public static final class Request {

        private final List<File> files;
        private final boolean adding;

        Request(List<File> files, boolean adding) {
            this.files = files;
            this.adding = adding;
        }

        public Integer getMinElo() {
            return null;
        }

        public boolean isAdding() {
            return adding;
        }

        /** Quanti byte si leggeranno. */
        public String getSizeText() {
            long bytes = files.stream().mapToLong(File::length).sum();
            return Messages.getWithParams("GAME_DATABASE_SIZE_TEXT", Map.of("SIZE", formatSize(bytes),
                    "FILES", String.valueOf(files.size())));
        }

        /** Il punteggio scritto: vuoto per nessun minimo, altrimenti tra i limiti dei punteggi. */
        public Validation validate(String text) {
            if (text == null || text.isBlank()) {
                return new Validation(Messages.get("GAME_DATABASE_SIZE_ALL_GAMES"), false, null);
            }
            int elo = Integer.parseInt(text.trim());
            if (elo < GameHeaders.MIN_ELO || elo > GameHeaders.MAX_ELO) {
                return new Validation(Messages.getWithParams("GAME_DATABASE_SIZE_MIN_ELO_RANGE",
                        Map.of("MIN", String.valueOf(GameHeaders.MIN_ELO), "MAX", String.valueOf(GameHeaders.MAX_ELO))),
                        true, null);
            }
            return new Validation(Messages.getWithParams("GAME_DATABASE_SIZE_MIN_ELO_GAMES",
                    Map.of("ELO", String.valueOf(elo))), false, null);
        }
    }

    /** Esito del controllo del punteggio: testo, errore, suggerimento. */
    public static final class Validation {

        private final String text;
        private final boolean error;
        private final String hint;

        Validation(String text, boolean error, String hint) {
            this.text = text;
            this.error = error;
            this.hint = hint;
        }

        public String getText() {
            return text;
        }

        public boolean isError() {
            return error;
        }

        public String getHint() {
            return hint;
        }

        public boolean isValid() {
            return !error;
        }
    }
}
