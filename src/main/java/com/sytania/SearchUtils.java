/*
 * The logic behind the SEARCH page and the stepping through results from the analysis screen. The
 * page hands over the form texts (newQuery); runSearch checks them, turns them into SearchCriteria,
 * runs GameSearch on the open database (NameNormalizer, kept open per folder) and wraps the
 * GameList in a SearchResult. findEntry and stepEntry turn a result row into the Entry that
 * AnalysisMode opens: a game of a collection file (level = its index in the file, first/second =
 * its White and Black), or a database game, read from the archive (level -1, no files).
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;
import it.chesslab.scoresheet.PgnToScoresheet;
import it.chesslab.scoresheet.Scoresheet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Ricerca delle partite: opzioni del modulo, criteri, esecuzione, risultati e loro apertura. */
final class SearchUtils {

    /** Colonne del materiale: i cinque pezzi, pezzi minori, totale. */
    static final int MATERIAL_KINDS = SearchCriteria.MaterialFilter.TYPE_COUNT;
    /** Colonna degli alfieri. */
    static final int BISHOP_INDEX = 2;
    /** Valori del tag SytaniaSource delle partite proprie, e le chiavi delle loro etichette. */
    static final String[] sourceKeys = {"lichess.org", "chess.com", "OTB", "training"};
    /**
     * Parallel to sourceKeys: the label at index i names the source at the same index, and
     * sideOptions shows it as option i + 1 because option 0 is reserved for all sources.
     */
    static final String[] labelKeys = {"OWN_GAMES_SOURCE_LICHESS", "OWN_GAMES_SOURCE_CHESSCOM",
            "OWN_GAMES_SOURCE_OTB", "OWN_GAMES_SOURCE_TRAINING"};

    /** Suggerimenti mostrati per un nome. */
    private static final int MAX_SUGGESTIONS = 12;
    /** Quantità di materiale: {@code n}, {@code n+}, {@code n-} oppure {@code n-m}. */
    private static final Pattern AMOUNT = Pattern.compile("([+-]?\\d+)([+-]?)|([+-]?\\d+)-([+-]?\\d+)");

    /** Campi del modulo a cui si riferiscono gli errori. */
    enum SearchField {
        /**
         * The form fields that a FieldCondition can point at; condition pairs each with an index,
         * which is the material column for the three MATERIAL_ fields and -1 for whole fields.
         */
        DATE_FROM, DATE_TO, ELO_MIN, ELO_MAX, ECO_FROM, ECO_TO, MOVES_MIN, MOVES_MAX,
        MATERIAL_WHITE, MATERIAL_BLACK, MATERIAL_ADVANTAGE, MIN_PLIES
    }

    /** Database aperti, per cartella, con la data dei loro file. */
    private static final Map<File, NameNormalizer> openDatabases = new HashMap<>();
    /**
     * The lastModified time of each folder's properties file when its database was opened; open
     * compares it with the current time to decide whether to reopen.
     */
    private static final Map<File, Long> openStamps = new HashMap<>();
    /** Risultato da cui è stata aperta l'ultima partita, per scorrerlo dall'analisi. */
    private static SearchResult current;

    /**
     * Only static members are used, so no instance is made.
     */
    private SearchUtils() {
    }

    /**
     * Builds the source choices: index 0 is the all-sources text, then one label per entry of
     * labelKeys, so option n > 0 shows labelKeys[n - 1].
     */
    static String[] sideOptions() {
        String[] options = new String[labelKeys.length + 1];
        options[0] = Messages.get("SEARCH_GAMES_SOURCE_ALL");
        for (int i = 0; i < labelKeys.length; i++) {
            options[i + 1] = Messages.get(labelKeys[i]);
        }
        return options;
    }

    /**
     * Order ANY, WHITE, BLACK, so index 0 is any colour, 1 White and 2 Black; newQuery and
     * filterKey read the index with this same order, which differs from the enum's own order.
     */
    static String[] colorOptions() {
        return labels("SEARCH_GAMES_COLOR_", SearchCriteria.Color.ANY, SearchCriteria.Color.WHITE,
                SearchCriteria.Color.BLACK);
    }

    /**
     * Options follow the enum order, so the chosen index goes straight into EloScope.values() in
     * newQuery.
     */
    static String[] eloModeOptions() {
        return labels("SEARCH_GAMES_ELO_MODE_", SearchCriteria.EloScope.values());
    }

    /**
     * Index 0 is any result and index r > 0 shows result byte r - 1; newQuery turns the index back
     * into that byte.
     */
    static String[] resultOptions() {
        return new String[] {Messages.get("SEARCH_GAMES_RESULT_ANY"), GameTexts.formatGameResult((byte) 0),
                GameTexts.formatGameResult((byte) 1), GameTexts.formatGameResult((byte) 2)};
    }

    /**
     * Options follow the ColorRelation order ANY, SAME, OPPOSITE, so index 0 means no bishop
     * condition and newQuery uses the index directly.
     */
    static String[] bishopOptions() {
        return labels("SEARCH_GAMES_BISHOPS_", SearchCriteria.ColorRelation.values());
    }

    /**
     * Each label key is the prefix plus the constant's name, for example SEARCH_GAMES_COLOR_ plus
     * WHITE.
     */
    private static String[] labels(String prefix, Enum<?>... values) {
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = Messages.get(prefix + values[i].name());
        }
        return labels;
    }

    /**
     * The titles come from one comma-separated message; with fewer letters than columns the rest
     * stay empty, and extra letters are ignored.
     */
    static String[] materialTitles() {
        String[] letters = Messages.get("SEARCH_GAMES_MATERIAL_LETTERS").split(",");
        String[] titles = new String[MATERIAL_KINDS];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = i < letters.length ? letters[i].trim() : "";
        }
        return titles;
    }

    /**
     * Tooltip keys end with the column index, from 0 to MATERIAL_KINDS - 1.
     */
    static String[] materialTooltips() {
        String[] tooltips = new String[MATERIAL_KINDS];
        for (int i = 0; i < tooltips.length; i++) {
            tooltips[i] = Messages.get("SEARCH_GAMES_MATERIAL_TITLE_" + i);
        }
        return tooltips;
    }

    /** Testo dei campi degli alfieri: una relazione tra i colori vuole un alfiere per parte. */
    static String materialFieldText(int choice, String text) {
        // A choice above 0 is SAME or OPPOSITE, which needs exactly one bishop per side, so the
        // field shows 1; choice 0 keeps the typed text.
        return choice > 0 ? "1" : text;
    }

    /** Colore in basso sulla scacchiera: il nero quando si cercano le partite col nero. */
    static int filterKey(boolean hasGame, int colorIndex, int playerColorIndex) {
        // With a game the player colour index decides, otherwise the colour index; index 2 (Black)
        // gives 1, black at the bottom, and any other index gives 0.
        return (hasGame ? playerColorIndex : colorIndex) == 2 ? 1 : 0;
    }

    /** Lato della scacchiera nello spazio dato, tra 120 e 400 pixel. */
    static double fitBoardSize(int width, int height) {
        // The smaller side of the space, clamped: 800 by 300 gives 300, 90 by 500 gives 120, 1000
        // by 1000 gives 400.
        return Math.max(120, Math.min(400, Math.min(width, height)));
    }

    /** I database validi e le raccolte, nelle quali cercare. */
    static List<GameDatabase> loadGames() {
        // Databases first, then collections, so list indices depend on this order.
        List<GameDatabase> games = new ArrayList<>();
        // Databases that are not valid are left out of the choices.
        for (GameDatabase database : EventDispatcher.getInstance().query(new DatabaseListProvider())) {
            if (database.isValid()) {
                games.add(database);
            }
        }
        // Collections count once their index has been built.
        try {
            // A collection is offered only when it is available and its built index is valid.
            for (CollectionRegistry.GameCollection collection : CollectionRegistry.list()) {
                GameDatabase index = CollectionIndexes.sourceOf(collection);
                if (collection.isAvailable() && index.isValid()) {
                    games.add(index);
                }
            }
        } catch (IOException e) {
            // A failure listing collections is only logged; databases and any collections already
            // added are still returned.
            Log.warn("Elenco delle raccolte non letto: " + e);
        }
        return games;
    }

    /** Indice della fonte nell'elenco; senza fonte, quello del database predefinito o il primo. */
    static int indexOfGame(List<GameDatabase> games, GameDatabase game) {
        // Without a source the first default database wins; with one, the match is by equal
        // source, not by the same object.
        for (int i = 0; i < games.size(); i++) {
            if (game == null ? games.get(i).isDefault() : games.get(i).getSource().equals(game.getSource())) {
                return i;
            }
        }
        // No match gives 0, the first entry, when the list has entries, and -1 when it is empty.
        return games.isEmpty() ? -1 : 0;
    }

    /**
     * True only for an index inside the list, so the -1 from indexOfGame on an empty list gives
     * false.
     */
    static boolean hasGameAt(List<GameDatabase> games, int index) {
        return index >= 0 && index < games.size();
    }

    /**
     * Returns null for an index out of range, which runSearch and suggestions treat as no source.
     */
    static GameDatabase gameAt(List<GameDatabase> games, int index) {
        return hasGameAt(games, index) ? games.get(index) : null;
    }

    /** Giocatori della fonte il cui nome contiene il testo. */
    static List<NameNormalizer.PlayerEntry> suggestions(GameDatabase game, String text) {
        // No source or blank text returns an empty list without opening the database.
        if (game == null || text == null || text.isBlank()) {
            return List.of();
        }
        try {
            // At most MAX_SUGGESTIONS players, taken from the cached database.
            return open(game).findPlayers(text, MAX_SUGGESTIONS);
        } catch (IOException e) {
            // A read failure is logged and the form simply shows no suggestions.
            Log.warn("Giocatori di " + game.getSource() + " non letti: " + e);
            return List.of();
        }
    }

    static String suggestionDetail(NameNormalizer.PlayerEntry player) {
        // The plural key is chosen from the game count, and the count is shown with thousands
        // grouped.
        return Messages.getWithParams(ValueText.pluralKey("COUNT_GAMES", player.getGames()),
                Map.of("COUNT", TextFormat.groupThousands(player.getGames())));
    }

    /** Il database aperto della fonte, riaperto se i suoi file sono cambiati. */
    static synchronized NameNormalizer open(GameDatabase game) throws IOException {
        // Synchronized because the two maps are shared static state, and runSearch also calls open
        // from inside the operation it hands to UiHandler.
        File dir = game.getInfo().getDirectory();
        // The stamp is the last change time of the database properties file; a new time there is
        // taken as changed database files.
        long stamp = new File(dir, DatabaseFiles.DATABASE_PROPERTIES_FILE).lastModified();
        // Reopens when the folder was never opened or its stamp differs, replacing both map
        // entries.
        if (!openDatabases.containsKey(dir) || openStamps.get(dir) != stamp) {
            openDatabases.put(dir, NameNormalizer.open(dir));
            openStamps.put(dir, stamp);
        }
        // While the stamp stays the same the same object is returned, which resultsStillValid
        // relies on by comparing identity.
        return openDatabases.get(dir);
    }

    /** I testi del modulo, nell'ordine dei campi. */
    static SearchQuery newQuery(String playerName, String playerNameExact, int playerColor, String minElo,
                                String maxElo, String minDate, String maxDate, int result, String ecoFrom,
                                String ecoTo, String event, String minMoves, String maxMoves,
                                CompletePosition position, String[] whiteMaterial, String[] blackMaterial,
                                String[] advantage, boolean advantageOn, int bishops, boolean swapped,
                                String minPlies, String player2Name, String player2NameExact, int eloMode) {
        // With the advantage switch off these empty texts replace the advantage fields, so they
        // count as blank in hasMaterialFilter and parse to Range.ANY.
        String[] noAdvantage = new String[advantage.length];
        java.util.Arrays.fill(noAdvantage, "");
        // Index mapping: player colour 0 or less gives ANY, 1 WHITE and 2 BLACK; result 0 gives
        // null and r gives byte r - 1; bishop and Elo mode negatives clamp to 0; null texts become
        // empty strings.
        return new SearchQuery(safe(playerName), playerNameExact,
                SearchCriteria.Color.values()[playerColor <= 0 ? 2 : playerColor - 1], safe(minElo), safe(maxElo),
                safe(minDate), safe(maxDate), result <= 0 ? null : (byte) (result - 1), safe(ecoFrom), safe(ecoTo),
                safe(event), safe(minMoves), safe(maxMoves), position, whiteMaterial, blackMaterial,
                advantageOn ? advantage : noAdvantage, SearchCriteria.ColorRelation.values()[Math.max(0, bishops)],
                swapped, safe(minPlies), safe(player2Name), player2NameExact,
                SearchCriteria.EloScope.values()[Math.max(0, eloMode)]);
    }

    /**
     * Keeps later checks such as isBlank and trim from meeting null.
     */
    private static String safe(String text) {
        return text == null ? "" : text;
    }

    /**
     * Controlla i criteri e cerca nella fonte. Gli errori dei campi fermano la ricerca; senza partite
     * trovate l'esito lo dice.
     */
    static SearchOutcome runSearch(GameDatabase game, SearchQuery query, int side, int color) {
        // All fields are checked before stopping, so every faulty field is reported in one pass.
        List<FieldCondition<SearchField>> errors = new ArrayList<>();
        // Whole fields use index -1, as their errors point at no column.
        Integer minElo = number(query.getMinElo(), SearchField.ELO_MIN, -1, errors);
        Integer maxElo = number(query.getMaxElo(), SearchField.ELO_MAX, -1, errors);
        Integer minMoves = number(query.getMinMoves(), SearchField.MOVES_MIN, -1, errors);
        Integer maxMoves = number(query.getMaxMoves(), SearchField.MOVES_MAX, -1, errors);
        int minEco = eco(query.getEcoFrom(), SearchField.ECO_FROM, errors);
        int maxEco = eco(query.getEcoTo(), SearchField.ECO_TO, errors);
        SearchCriteria.MaterialFilter material = null;
        // Material texts are parsed only when some material field is filled or a bishop relation
        // is chosen; otherwise the criteria carry no material filter.
        if (query.hasMaterialFilter()) {
            SearchCriteria.Range[] white = ranges(query.getWhiteMaterial(), SearchField.MATERIAL_WHITE, errors);
            SearchCriteria.Range[] black = ranges(query.getBlackMaterial(), SearchField.MATERIAL_BLACK, errors);
            SearchCriteria.Range[] difference = ranges(query.getAdvantage(), SearchField.MATERIAL_ADVANTAGE, errors);
            // A blank plies field means the material must hold for 1 ply.
            Integer minPlies = number(query.getMinPlies(), SearchField.MIN_PLIES, -1, errors);
            material = new SearchCriteria.MaterialFilter(white, black, difference, query.getBishopRelation(),
                    query.isSwapped(), minPlies == null ? 1 : minPlies);
        }
        // Field errors, or no chosen source, return the errors with no result and noResults false,
        // so the page shows the errors and not the empty-search message.
        if (!errors.isEmpty() || game == null) {
            return new SearchOutcome(errors, false, null);
        }
        // A missing position, or one equal to a fresh CompletePosition, gives no position filter.
        CompletePosition position = query.getPosition() == null
                || query.getPosition().equals(new CompletePosition()) ? null : query.getPosition();
        // Dates are turned into numbers by GameHeaders.parseDate; ECO bounds are -1 when unset.
        SearchCriteria criteria = new SearchCriteria(material, position, query.getPlayerName(),
                mode(query.getPlayerName(), query.getPlayerNameExact()), query.getPlayer2Name(),
                mode(query.getPlayer2Name(), query.getPlayer2NameExact()), query.getEvent(), query.getPlayerColor(),
                minElo, maxElo, query.getEloScope(), GameHeaders.parseDate(query.getMinDate()),
                GameHeaders.parseDate(query.getMaxDate()), query.getResult(), minEco, maxEco, minMoves, maxMoves);
        // One-element arrays carry the results out of the anonymous operation, whose captured
        // locals must stay effectively final.
        GameList[] list = new GameList[1];
        IOException[] failure = new IOException[1];
        NameNormalizer[] names = new NameNormalizer[1];
        UiHandler.getInstance().runOperation(new AbstractOperation(true, false) {
            @Override
            public OperationResult run(ProgressListener listener) {
                try {
                    // The database is opened inside the operation, so reopening after a change is
                    // part of the work the listener follows.
                    names[0] = open(game);
                    // The search checks the listener for cancellation and reports its progress to
                    // it.
                    list[0] = GameSearch.search(names[0], criteria, listener::isCancelled, listener::setProgress);
                } catch (IOException e) {
                    failure[0] = e;
                }
                // Success is returned even after a read failure; the failure is reported from
                // failure[0] once runOperation returns.
                return OperationResult.success();
            }
        });
        // A read failure is logged and shown as an error, and then, with no list, the outcome
        // below carries no errors and no result.
        if (failure[0] != null) {
            Log.warn("Ricerca in " + game.getSource() + " non riuscita: " + failure[0]);
            UiHandler.getInstance().showError("SEARCH_GAMES_FAILED");
        }
        // Without a list there is nothing to show: no field errors, noResults false and no result.
        if (list[0] == null) {
            return new SearchOutcome(List.of(), false, null);
        }
        // A fresh result is unsorted (no sort column), ascending, with no row opened yet.
        SearchResult result = new SearchResult(game, query, names[0], list[0], null, true);
        // noResults is true when the search ran but found no game, so the page can say so.
        return new SearchOutcome(List.of(), result.size() == 0, result);
    }

    /**
     * EXACT only when the typed name equals the chosen suggestion; with no suggestion chosen, or
     * the name edited after choosing, the comparison is partial.
     */
    private static SearchCriteria.NameMode mode(String name, String exact) {
        return name.equals(exact) ? SearchCriteria.NameMode.EXACT : SearchCriteria.NameMode.PARTIAL;
    }

    /**
     * A blank text is unset and gives null with no error; " 42 " gives 42; "4x" or a value too
     * large for an int adds an error for the field and gives null.
     */
    private static Integer number(String text, SearchField field, int index,
                                  List<FieldCondition<SearchField>> errors) {
        if (text.isBlank()) {
            return null;
        }
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            errors.add(condition(field, index, "SEARCH_GAMES_ERROR_NUMBER"));
            return null;
        }
    }

    /**
     * A blank text gives -1, unset; a text GameHeaders.parseEco rejects adds an ECO error, and its
     * negative value is never searched because errors stop runSearch.
     */
    private static int eco(String text, SearchField field, List<FieldCondition<SearchField>> errors) {
        if (text.isBlank()) {
            return -1;
        }
        int eco = GameHeaders.parseEco(text);
        if (eco < 0) {
            errors.add(condition(field, -1, "SEARCH_GAMES_ERROR_ECO"));
        }
        return eco;
    }

    /**
     * One range per material column, read with AMOUNT: "2" gives 2 to 2, "2+" gives 2 and more,
     * "1-" gives 1 and less, "1-3" gives 1 to 3; signs allow differences, so "-2-1" gives -2 to 1
     * and "-1-" gives -1 and less.
     */
    private static SearchCriteria.Range[] ranges(String[] texts, SearchField field,
                                                 List<FieldCondition<SearchField>> errors) {
        SearchCriteria.Range[] ranges = new SearchCriteria.Range[texts.length];
        for (int i = 0; i < texts.length; i++) {
            String text = texts[i].trim();
            Matcher matcher = AMOUNT.matcher(text);
            // An empty column puts no limit on that piece type.
            if (text.isEmpty()) {
                ranges[i] = SearchCriteria.Range.ANY;
            } else if (!matcher.matches()) {
                // A text that fits no form adds an error at the column's index; Range.ANY only
                // fills the slot, since the error stops the search.
                errors.add(condition(field, i, "SEARCH_GAMES_ERROR_MATERIAL"));
                ranges[i] = SearchCriteria.Range.ANY;
            } else if (matcher.group(1) != null) {
                int value = Integer.parseInt(matcher.group(1));
                ranges[i] = switch (matcher.group(2)) {
                    case "+" -> new SearchCriteria.Range(value, Integer.MAX_VALUE);
                    case "-" -> new SearchCriteria.Range(Integer.MIN_VALUE, value);
                    default -> new SearchCriteria.Range(value, value);
                };
            } else {
                // The second alternative, n-m, gives the closed range from n to m.
                ranges[i] = new SearchCriteria.Range(Integer.parseInt(matcher.group(3)),
                        Integer.parseInt(matcher.group(4)));
            }
        }
        return ranges;
    }

    /**
     * Errors of this form carry no message parameters.
     */
    private static FieldCondition<SearchField> condition(SearchField field, int index, String key) {
        return new FieldCondition<>(field, index, key, Map.of());
    }

    /** Lo stesso risultato ordinato per la colonna. */
    static SearchResult sortedResult(SearchResult result, GameList.SortField column, boolean ascending) {
        // Same source, query and database, with the list reordered; the new result starts with no
        // opened row, while current still refers to the earlier result.
        return new SearchResult(result.getSource(), result.getQuery(), result.getNames(),
                result.getOrder().sortBy(result.getNames(), column, ascending), column, ascending);
    }

    /** Riga, nel risultato ordinato, della partita che era alla riga indicata. */
    static int remapSelection(SearchResult before, SearchResult after, int row) {
        // A row outside the earlier result gives -1.
        if (row < 0 || row >= before.size()) {
            return -1;
        }
        // The game id identifies the row across orderings, so the new row is found by scanning for
        // it.
        int gameId = before.getOrder().getGameId(row);
        for (int i = 0; i < after.size(); i++) {
            if (after.getOrder().getGameId(i) == gameId) {
                return i;
            }
        }
        // -1 when the game is not in the new result.
        return -1;
    }

    /** Riga dell'ultima partita aperta dal risultato, oppure -1. */
    static int rowOf(SearchResult result) {
        // -1 until findEntry opens a row of this result.
        return result.row;
    }

    /** Vero se la fonte del risultato c'è ancora e i suoi file non sono cambiati. */
    static boolean resultsStillValid(SearchResult result, List<GameDatabase> games) {
        // The source is found by equal source; a source no longer in the list gives false.
        for (GameDatabase game : games) {
            if (game.getSource().equals(result.getSource().getSource())) {
                try {
                    // Open returns the cached object only while the properties file is unchanged,
                    // so a changed database reopens and fails this identity check.
                    return open(game) == result.getNames();
                } catch (IOException e) {
                    // A database that can no longer be opened makes the result stale.
                    return false;
                }
            }
        }
        return false;
    }

    /** Posizione da mostrare per la riga: quella cercata, o l'inizio del materiale cercato. */
    static PreviewEntry previewEntry(SearchResult result, int row) {
        // No result or a row out of range gives no preview.
        if (result == null || row < 0 || row >= result.size()) {
            return null;
        }
        try {
            int ply = matchPly(result, row);
            // A row matched with colours swapped is previewed with black at the bottom (1).
            return new PreviewEntry(positionAt(result.getNames(), result.getOrder().getGameId(row), ply),
                    result.getOrder().isSwapped(row) ? 1 : 0);
        } catch (IOException e) {
            // A read failure is logged and the preview stays empty.
            Log.warn("Partita " + result.getOrder().getGameId(row) + " non letta: " + e);
            return null;
        }
    }

    private static int matchPly(SearchResult result, int row) throws IOException {
        // The ply where the search matched; when it is negative and the search had a position, the
        // position is searched for from ply 0.
        int ply = result.getOrder().getPly(row);
        Long key = result.getOrder().getPositionKey();
        if (ply < 0 && key != null) {
            ply = GameSearch.findPly(result.getNames(), result.getOrder().getGameId(row), key, 0);
        }
        // A ply still negative, such as -1 when nothing was found, clamps to 0, the start of the
        // game.
        return Math.max(0, ply);
    }

    private static CompletePosition positionAt(NameNormalizer names, int gameId, int ply) throws IOException {
        // The game's starting position is loaded, then its stored moves are replayed up to the
        // ply.
        CompletePosition position = names.loadPosition(gameId);
        try (NameNormalizer.MoveReadSession session = names.openMoveSession()) {
            short[] moves = session.readMoves(gameId);
            // Replay stops at the ply or at the game's last move, whichever comes first.
            for (int i = 0; i < ply && i < moves.length; i++) {
                Move move = CompactMove.decode(position, moves[i]);
                // A move that cannot be decoded ends the replay, leaving the position after the
                // last good move.
                if (move == null) {
                    break;
                }
                Resolver.executeMove(position, move);
            }
        }
        return position;
    }

    /** La voce da aprire per la riga, che diventa quella da cui si scorre; {@code null} se non si legge. */
    static Entry findEntry(SearchResult result, int row) {
        // A row out of range returns null and leaves the current result and its row as they were.
        if (row < 0 || row >= result.size()) {
            return null;
        }
        try {
            int gameId = result.getOrder().getGameId(row);
            int depth = matchPly(result, row);
            // Black goes at the bottom when the row matched with colours swapped or the search
            // asked for the player's games as Black.
            int color = result.getOrder().isSwapped(row) || result.getQuery().getPlayerColor() == SearchCriteria.Color.BLACK
                    ? 1 : 0;
            // The result becomes the one stepEntry moves through, and its row is set before the
            // game is located, so a read failure below still leaves this row as the current one.
            current = result;
            result.row = row;
            CollectionIndexes.GameLocation location = CollectionIndexes.locate(result.getSource(), gameId);
            // A game not found in a collection is a database game: level -1, no names and no
            // files, read later with readGame.
            if (location == null) {
                // From and to are the row and the result size, for showing the place in the
                // results.
                return new Entry(-1, null, null, depth, null, result, row, color, row, result.size());
            }
            GameHeaders headers = result.getNames().getHeaders();
            // A collection game: level is its index in the file, and the players' names come from
            // the header name ids.
            return new Entry(location.index(), result.getNames().nameFor(headers.getWhite(gameId)),
                    result.getNames().nameFor(headers.getBlack(gameId)), depth, new File[] {location.file()}, result,
                    row, color, row, result.size());
        } catch (IOException e) {
            // Failure is logged and no entry is returned.
            Log.warn("Partita della riga " + row + " non trovata: " + e);
            return null;
        }
    }

    /** La voce precedente o successiva del risultato corrente, oppure {@code null}. */
    static Entry stepEntry(int offset) {
        // With current row 4, offset +1 opens row 5 and offset -1 row 3; stepping past either end
        // gives null and keeps the row; without a current result the answer is null.
        return current == null ? null : findEntry(current, current.row + offset);
    }

    /** La partita di una voce del database, letta dall'archivio. */
    static Scoresheet readGame(SearchResult result, int row) {
        try {
            // The game's PGN text is read from the archive by its game id and parsed into a
            // scoresheet.
            return PgnToScoresheet.getScoresheet(result.getNames().readPgn(result.getOrder().getGameId(row)));
        } catch (IOException | RuntimeException e) {
            Log.warn("Partita della riga " + row + " non letta: " + e);
            return null;
        }
    }

    /** Esito della ricerca: errori dei campi, nessuna partita, oppure il risultato. */
    record SearchOutcome(List<FieldCondition<SearchField>> fields, boolean noResults, SearchResult result) {
    }

    /**
     * Partita da aprire: indice nel file, Bianco e Nero, semimossa, file, risultato e riga, colore in basso,
     * riga e numero dei risultati.
     */
    record Entry(int level, String first, String second, int depth, File[] files, SearchResult result, int index,
                 int color, int from, int to) {
    }

    /** Anteprima di una riga: posizione e colore in basso. */
    static final class PreviewEntry {

        private final CompletePosition position;
        /**
         * 1 puts black at the bottom, 0 white, as set by previewEntry.
         */
        private final int moveIndex;

        PreviewEntry(CompletePosition position, int moveIndex) {
            this.position = position;
            this.moveIndex = moveIndex;
        }

        CompletePosition getPosition() {
            return position;
        }

        int getMoveIndex() {
            return moveIndex;
        }
    }

    /** Partite trovate in una fonte, nell'ordine mostrato. */
    static final class SearchResult {

        private final GameDatabase source;
        private final SearchQuery query;
        /**
         * The database object from open, kept so resultsStillValid can compare identity and rows
         * can be read from it.
         */
        private final NameNormalizer names;
        /**
         * The found games in their shown order; row numbers index into it.
         */
        private final GameList order;
        /**
         * Null for a result not yet sorted by a column.
         */
        private final GameList.SortField sortColumn;
        private final boolean ascending;
        /** Riga dell'ultima partita aperta. */
        private int row = -1;

        SearchResult(GameDatabase source, SearchQuery query, NameNormalizer names, GameList order,
                     GameList.SortField sortColumn, boolean ascending) {
            this.source = source;
            this.query = query;
            this.names = names;
            this.order = order;
            this.sortColumn = sortColumn;
            this.ascending = ascending;
        }

        int size() {
            return order.size();
        }

        /**
         * The same count as size, as a long.
         */
        long getCount() {
            return order.size();
        }

        GameList.SortField sortColumn() {
            return sortColumn;
        }

        boolean ascending() {
            return ascending;
        }

        SearchQuery getQuery() {
            return query;
        }

        GameDatabase getSource() {
            return source;
        }

        NameNormalizer getNames() {
            return names;
        }

        GameList getOrder() {
            return order;
        }
    }

    /** I criteri come scritti nel modulo. */
    static final class SearchQuery {

        private final String playerName;
        /**
         * The text of the suggestion chosen for the player; mode compares it with the typed name
         * to decide between exact and partial matching.
         */
        private final String playerNameExact;
        private final SearchCriteria.Color playerColor;
        private final String minElo;
        private final String maxElo;
        private final String minDate;
        private final String maxDate;
        /**
         * Null means any result.
         */
        private final Byte result;
        private final String ecoFrom;
        private final String ecoTo;
        private final String event;
        private final String minMoves;
        private final String maxMoves;
        private final CompletePosition position;
        /**
         * One text per material column, in the MATERIAL_KINDS order.
         */
        private final String[] whiteMaterial;
        private final String[] blackMaterial;
        /**
         * All empty texts when the advantage switch is off, as newQuery puts them.
         */
        private final String[] advantage;
        private final SearchCriteria.ColorRelation bishopRelation;
        /**
         * True when the material may also hold with colours reversed.
         */
        private final boolean swapped;
        private final String minPlies;
        private final String player2Name;
        private final String player2NameExact;
        private final SearchCriteria.EloScope eloScope;

        SearchQuery(String playerName, String playerNameExact, SearchCriteria.Color playerColor, String minElo,
                    String maxElo, String minDate, String maxDate, Byte result, String ecoFrom, String ecoTo,
                    String event, String minMoves, String maxMoves, CompletePosition position,
                    String[] whiteMaterial, String[] blackMaterial, String[] advantage,
                    SearchCriteria.ColorRelation bishopRelation, boolean swapped, String minPlies,
                    String player2Name, String player2NameExact, SearchCriteria.EloScope eloScope) {
            this.playerName = playerName;
            this.playerNameExact = playerNameExact;
            this.playerColor = playerColor;
            this.minElo = minElo;
            this.maxElo = maxElo;
            this.minDate = minDate;
            this.maxDate = maxDate;
            this.result = result;
            this.ecoFrom = ecoFrom;
            this.ecoTo = ecoTo;
            this.event = event;
            this.minMoves = minMoves;
            this.maxMoves = maxMoves;
            this.position = position;
            this.whiteMaterial = whiteMaterial;
            this.blackMaterial = blackMaterial;
            this.advantage = advantage;
            this.bishopRelation = bishopRelation;
            this.swapped = swapped;
            this.minPlies = minPlies;
            this.player2Name = player2Name;
            this.player2NameExact = player2NameExact;
            this.eloScope = eloScope;
        }

        String getPlayerName() { return playerName; }
        String getPlayerNameExact() { return playerNameExact; }
        SearchCriteria.Color getPlayerColor() { return playerColor; }
        String getMinElo() { return minElo; }
        String getMaxElo() { return maxElo; }
        String getMinDate() { return minDate; }
        String getMaxDate() { return maxDate; }
        Byte getResult() { return result; }
        String getEcoFrom() { return ecoFrom; }
        String getEcoTo() { return ecoTo; }
        String getEvent() { return event; }
        String getMinMoves() { return minMoves; }
        String getMaxMoves() { return maxMoves; }
        CompletePosition getPosition() { return position; }
        String[] getWhiteMaterial() { return whiteMaterial; }
        String[] getBlackMaterial() { return blackMaterial; }
        String[] getAdvantage() { return advantage; }
        SearchCriteria.ColorRelation getBishopRelation() { return bishopRelation; }
        boolean isSwapped() { return swapped; }
        String getMinPlies() { return minPlies; }
        String getPlayer2Name() { return player2Name; }
        String getPlayer2NameExact() { return player2NameExact; }
        SearchCriteria.EloScope getEloScope() { return eloScope; }

        /** Vero se un campo del materiale è pieno o si chiede una relazione tra gli alfieri. */
        boolean hasMaterialFilter() {
            // The advantage array holds only empty texts when its switch is off, so only typed
            // fields count.
            for (String[] texts : new String[][] {whiteMaterial, blackMaterial, advantage}) {
                for (String text : texts) {
                    if (!text.isBlank()) {
                        return true;
                    }
                }
            }
            // A bishop relation alone turns the filter on, with every column left as Range.ANY.
            return bishopRelation != SearchCriteria.ColorRelation.ANY;
        }
    }
}
