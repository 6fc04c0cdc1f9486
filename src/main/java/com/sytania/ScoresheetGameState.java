/*
 * Holds the state the game view reads: where the open game came from (PGN file, game list and
 * index, search results), the scoresheet cursor, and flags recomputed from the current position.
 * Setters store values and call markChanged, mostly with MAIN_PROPERTY, while setSource also fires
 * PGN_PROPERTY. setCursor must run before navigateTo, which reuses the cursor, and both recompute
 * the flags through refreshFlags. getSource derives the origin on every call from pgnFile, games,
 * the result fields and the cursor's source header, and the save and edit predicates build on it.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.chesslab.scoresheet.ScoresheetVariant;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stato della partita o dell'analisi aperta: file PGN e partite di origine,
 * navigazione fra partite e risultati, posizione corrente e flag dei pulsanti.
 */
public final class ScoresheetGameState extends ModelObject {

    public static final String MAIN_PROPERTY = "MAIN_PROPERTY";

    /**
     * Fired only by setSource, together with MAIN_PROPERTY.
     */
    public static final String PGN_PROPERTY = "PGN_PROPERTY";

    /**
     * Origine della partita aperta.
     */
    public static enum GameSource {
        /**
         * Analisi libera, senza file né partite.
         */
        ANALYSIS,
        /**
         * Partita presa da un file PGN.
         */
        FILE,
        /**
         * Partita presa dai risultati di una ricerca nello stesso file.
         */
        COLLECTION_RESULT,
        /**
         * Partita presa dall'elenco delle partite, senza file.
         */
        OWN_GAMES,
        /**
         * Partita dall'elenco delle partite giocata sulla scacchiera (OTB).
         */
        LIVE_OWN,
        /**
         * Partita presa dai risultati di una ricerca nel database.
         */
        DATABASE_RESULT,
        /**
         * Nuova partita giocata sulla scacchiera (OTB).
         */
        LIVE_NEW
    }

    /**
     * Null for games not taken from a file; together with games and the result fields it decides
     * getSource.
     */
    private File pgnFile;
    /**
     * Stored exactly as passed to setSource, so later changes the caller makes to that list show
     * up here.
     */
    private List<Scoresheet> games;
    /**
     * -1 after reset; setSource and setGameIndex store it without checking it against games.
     */
    private int gameIndex;
    /**
     * Null until setCursor; most predicates return false while it is null.
     */
    private GameScoresheet cursor;

    // Flag ricalcolati a ogni cambio di posizione.
    private boolean hasVariants;
    private boolean hasPreviousVariant;
    private boolean hasSecondPreviousVariant;
    private boolean hasNextVariant;
    private boolean hasParent;
    private boolean hasChildren;
    private boolean hasParentMove;
    private boolean hasNags;
    /**
     * Never null: empty after reset and at root positions.
     */
    private int[] nags = new int[0];
    private boolean ready;
    private boolean hasComments;
    /**
     * Six flags written by refreshFlags at fixed indices.
     */
    private final boolean[] buttonStates = new boolean[6];

    private boolean reviewEnabled;

    private int reviewedCount;
    private int reviewTotal;

    private String title;

    /**
     * Set only through setDirty; drives canSaveGame and canSaveChanges.
     */
    private boolean dirty;

    // Aggiornati a ogni cambio di PGN_PROPERTY.
    private boolean pgnEnabled;
    private boolean fromFile;
    private boolean multiGame;

    /**
     * Nomi dei pulsanti della partita, per il log.
     */
    private static final String[] PGN_BUTTONS = {
        "UNDO_PGN", "SAVE_PGN", "EDIT_GAME", "ADD_GAME", "DEL_GAME"
    };

    /**
     * Nomi dei pulsanti del formulario, per il log.
     */
    private static final String[] SCORESHEET_BUTTONS = {
        "DEL_VARIANT", "PROMOTE_VARIANT", "PREV_SIBLING_VARIANT", "NEXT_SIBLING_VARIANT",
        "DEL_MOVE", "DEL_CHILDREN", "EDIT_NAGS", "CLEAR_NAGS", "EDIT_COMMENT", "CLEAR"
    };

    public ScoresheetGameState() {
        // Field initializers run first, so resultIndex is already -1 here; reset does not touch
        // the result fields, analysisMode or navigating.
        reset();
    }

    private void reset() {
        pgnFile = null;
        games = null;
        gameIndex = -1;
        cursor = null;
        hasVariants = false;
        hasPreviousVariant = false;
        hasSecondPreviousVariant = false;
        hasNextVariant = false;
        hasParent = false;
        hasChildren = false;
        hasNags = false;
        nags = new int[0];
        hasParentMove = false;
        ready = false;
        hasComments = false;
        Arrays.fill(buttonStates, false);
        reviewEnabled = false;
        reviewedCount = 0;
        reviewTotal = 0;
        dirty = false;
        pgnEnabled = false;
        fromFile = false;
        multiGame = false;
    }

    /**
     * Imposta il file e le partite da cui viene la partita aperta.
     *
     * @param pgnFile file PGN da cui la partita è stata presa, oppure
     * {@code null} se la partita non è stata presa da un file
     * @param games partite fra cui si trova quella aperta, oppure {@code null}
     * @param index indice, in {@code games}, della partita aperta
     */
    void setSource(File pgnFile, List<Scoresheet> games, int index) {
        this.pgnFile = pgnFile;
        this.games = games;
        this.gameIndex = index;
        // pgnEnabled and fromFile are both true exactly when a file is given; multiGame also needs
        // more than one game, so a file with 1 game gives false.
        pgnEnabled = (pgnFile != null);
        fromFile = (pgnFile != null);
        multiGame = ((pgnFile != null) && (games != null) && (games.size() > 1));
        markChanged(PGN_PROPERTY);
        markChanged(MAIN_PROPERTY);
    }

    /**
     * Fa scorrere la navigazione sulle partite di {@link #games}.
     */
    void navigateGames() {
        // Switches getCurrentIndex, getTotalCount, hasPrevious and hasNext to gameIndex and the
        // game list.
        analysisMode = true;
        navigating = false;
        markChanged(MAIN_PROPERTY);
    }

    /**
     * Fa scorrere la navigazione sui risultati di una ricerca.
     *
     * @param gameIndex indice della partita fra i risultati
     * @param resultCount numero dei risultati
     * @param filename file dei risultati, oppure {@code null}
     */
    void setResults(int gameIndex, int resultCount, File filename) {
        // The argument named gameIndex goes to resultIndex, not to the field gameIndex.
        this.resultIndex = gameIndex;
        this.resultCount = resultCount;
        this.resultFile = filename;
        analysisMode = false;
        navigating = false;
        markChanged(MAIN_PROPERTY);
    }

    void setResultsPosition(int index, int count) {
        // resultFile becomes null, so hasResultsSelection holds in this mode only when no file is
        // open.
        setResults(index, count, null);
        navigating = true;
    }

    void setGameIndex(int index) {
        this.gameIndex = index;
        markChanged(MAIN_PROPERTY);
    }

    /**
     * Apre una partita sul formulario e ricalcola i flag.
     *
     * @param scoresheet partita aperta
     * @param module posizione corrente
     * @param styler stile dei simboli
     */
    void setCursor(Scoresheet scoresheet, ScoresheetPosition module, TokenStyler styler) {
        // Builds a new GameScoresheet on every call, replacing the previous cursor.
        cursor = new GameScoresheet(scoresheet, module, styler);
        refreshFlags();
    }

    /**
     * Sposta la posizione corrente e ricalcola i flag.
     *
     * @param position nuova posizione
     */
    void navigateTo(ScoresheetPosition position) {
        // Needs a cursor from setCursor; the new position goes in through updateStyles and is read
        // back by refreshFlags via cursor.getPosition.
        cursor.updateStyles(position);
        refreshFlags();
    }

    /**
     * Ricalcola i flag dei pulsanti dalla posizione corrente e segnala il
     * cambiamento.
     */
    private void refreshFlags() {
        // Example: at a variant with index 1 under a position with 3 children, previous is true,
        // second previous is false, and next is true since 1 < 2.
        ScoresheetPosition position = cursor.getPosition();
        ScoresheetVariant variant = position.getScoresheetVariant();
        hasVariants = (variant != null);
        hasPreviousVariant = (variant != null && variant.getIndex() > 0);
        hasSecondPreviousVariant = (variant != null && variant.getIndex() > 1);
        hasNextVariant = (variant != null && variant.getIndex() < variant.getPosition().getNumberOfChildren() - 1);
        hasParent = !position.isRoot();
        hasChildren = position.getNumberOfChildren() > 0;
        // Same value as hasParent; both are listed separately in describeChange.
        hasParentMove = !position.isRoot();
        nags = collectNags(position);
        hasNags = nags.length > 0;
        // Cleared only by reset, which runs only in the constructor, so once a cursor has been set
        // this stays true.
        ready = true;
        hasComments = !cursor.getScoresheet().isClear();
        // Indices: 0 and 2 mean not the root, 1 means inside a variant, 3 and 5 mean not a leaf, 4
        // means a next branch exists ahead.
        buttonStates[0] = !position.isRoot();
        buttonStates[1] = position.getScoresheetVariant() != null;
        buttonStates[2] = !position.isRoot();
        buttonStates[3] = !position.isLeaf();
        buttonStates[4] = position.forwardToNextBranch() != null;
        buttonStates[5] = !position.isLeaf();
        markChanged(MAIN_PROPERTY);
    }

    /**
     * Segnala un cambiamento di {@link #MAIN_PROPERTY}.
     */
    public void notifyMainChanged() {
        markChanged(MAIN_PROPERTY);
    }

    public void setReview(boolean enabled, int reviewed, int total) {
        this.reviewEnabled = enabled;
        this.reviewedCount = reviewed;
        this.reviewTotal = total;
        markChanged(MAIN_PROPERTY);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        markChanged(MAIN_PROPERTY);
    }

    /**
     * @return il file PGN della partita, oppure {@code null}
     */
    public File getPgnFile() {
        return pgnFile;
    }

    /**
     * @return i titoli delle partite, oppure {@code null} se non ci sono partite
     */
    public List<String> getGameTitles() {
        // Titles are rebuilt on every call; null when no list is set.
        return (games == null) ? null : FenUtils.formatGameList(games);
    }

    public List<Scoresheet> getGames() {
        return games;
    }

    public int getIndex() {
        return gameIndex;
    }

    public boolean hasMoves() {
        // False with no cursor; otherwise the result of FenUtils.hasKnownHeaders on the open
        // scoresheet.
        return cursor != null && FenUtils.hasKnownHeaders(cursor.getScoresheet());
    }

    private static int[] collectNags(ScoresheetPosition position) {
        // A root position has no parent move, so it has no NAGs.
        if (position.isRoot()) {
            return new int[0];
        }
        int[] values = position.getParentMove().getNags();
        // A null NAG array counts as empty; other values are kept only if
        // FenUtils.isDisplayableNag accepts them.
        return (values == null) ? new int[0] : java.util.Arrays.stream(values).filter(FenUtils::isDisplayableNag).toArray();
    }

    public GameScoresheet getCursor() {
        return cursor;
    }

    public boolean hasVariants() {
        return hasVariants;
    }

    public boolean hasPreviousVariant() {
        return hasPreviousVariant;
    }

    public boolean hasSecondPreviousVariant() {
        return hasSecondPreviousVariant;
    }

    public boolean hasNextVariant() {
        return hasNextVariant;
    }

    public boolean hasParent() {
        return hasParent;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    public boolean hasParentMove() {
        return hasParentMove;
    }

    public boolean hasNags() {
        return hasNags;
    }

    public int[] getNags() {
        return nags.clone(); // deep copy di int è uguale a quello shallow
    }

    public boolean isReady() {
        return ready;
    }

    public boolean hasComments() {
        return hasComments;
    }

    public boolean isReviewEnabled() {
        return reviewEnabled;
    }

    public int getReviewedCount() {
        return reviewedCount;
    }

    public int getReviewTotal() {
        return reviewTotal;
    }

    /**
     * @return il titolo
     */
    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
        markChanged(MAIN_PROPERTY);
    }

    public boolean[] getButtonStates() {
        // Returns the internal array, not a copy, so callers see later refreshFlags updates.
        return buttonStates;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Ricava l'origine della partita aperta da file, partite e risultati.
     *
     * @return l'origine della partita
     */
    public GameSource getSource() {
        // Order matters: a file wins over a list, and a list over database results. Example: a
        // file open with resultIndex 2 and resultFile equal to it gives COLLECTION_RESULT; a
        // different resultFile gives FILE.
        if (pgnFile != null) {
            return ((resultIndex >= 0) && pgnFile.equals(resultFile))
                    ? GameSource.COLLECTION_RESULT : GameSource.FILE;
        }
        if (games != null) {
            // The OTB check needs a cursor; with no cursor the list counts as OWN_GAMES.
            return (isOverTheBoard() ? GameSource.LIVE_OWN : GameSource.OWN_GAMES);
        }
        if (resultIndex >= 0) {
            return GameSource.DATABASE_RESULT;
        }
        // With nothing set, the result is ANALYSIS unless the open scoresheet's source is OTB.
        return isOverTheBoard() ? GameSource.LIVE_NEW : GameSource.ANALYSIS;
    }

    /**
     * @return {@code true} se la partita è modificata, aperta e non è un'analisi libera
     */
    public boolean canSaveGame() {
        // With no cursor this is false whatever dirty says.
        return dirty && cursor != null && getSource() != GameSource.ANALYSIS;
    }

    /**
     * @return {@code true} per analisi libera, partite proprie e risultati del database
     */
    public boolean isEditableSource() {
        GameSource source = getSource();
        return source == GameSource.ANALYSIS
                || source == GameSource.OWN_GAMES
                || source == GameSource.DATABASE_RESULT;
    }

    /**
     * Dice se le modifiche alla partita aperta si possono salvare, secondo la
     * sua origine.
     *
     * @return {@code false} senza partita aperta
     */
    public boolean canSaveChanges() {
        if (cursor == null) {
            return false;
        }
        // The switch covers every GameSource value, so adding one will not compile until it is
        // handled here; LIVE_NEW can be saved as soon as the root has a move, dirty or not.
        return switch (getSource()) {
            case ANALYSIS, OWN_GAMES, DATABASE_RESULT ->
                true;
            case FILE, COLLECTION_RESULT, LIVE_OWN ->
                dirty;
            case LIVE_NEW ->
                cursor.getScoresheet().getRootPosition().getNumberOfChildren() > 0;
        };
    }

    /**
     * @return {@code true} se c'è una partita aperta che non è un'analisi libera
     */
    public boolean hasGame() {
        return cursor != null && getSource() != GameSource.ANALYSIS;
    }

    /**
     * @return {@code true} se la partita viene da un file o è giocata sulla scacchiera
     */
    public boolean isLiveGame() {
        // pgnEnabled is set by setSource exactly when a file is given, like fromFile.
        return pgnEnabled || isLiveNew() || isLiveOwn();
    }

    /**
     * @return {@code true} se la partita non è di quelle di {@link #isLiveGame()} e {@link #hasMoves()}
     */
    public boolean isRecordable() {
        return !isLiveGame() && hasMoves();
    }

    public boolean isModifiable() {
        // Since isRecordable is !isLiveGame() && hasMoves(), this equals isLiveGame() ||
        // hasMoves().
        return isLiveGame() || isRecordable();
    }

    public boolean isFromFile() {
        return fromFile;
    }

    public boolean isMultiGame() {
        return multiGame;
    }

    public boolean canAnalyzeGame() {
        // Same rule as canSaveGame.
        return canSaveGame();
    }

    /**
     * @return {@code true} se l'origine è {@link GameSource#LIVE_NEW}
     */
    public boolean isLiveNew() {
        return getSource() == GameSource.LIVE_NEW;
    }

    /**
     * @return {@code true} se l'origine è {@link GameSource#LIVE_OWN}
     */
    public boolean isLiveOwn() {
        return getSource() == GameSource.LIVE_OWN;
    }

    /**
     * @return {@code true} per le partite dell'elenco delle proprie partite
     */
    public boolean isLibraryGame() {
        return getSource() == GameSource.OWN_GAMES || getSource() == GameSource.LIVE_OWN;
    }

    private boolean isOverTheBoard() {
        // Compares the scoresheet's source value with the literal OTB; no cursor gives false.
        return cursor != null && "OTB".equals(PgnGames.getSource(cursor.getScoresheet()));
    }

    // --- Navigazione fra partite e risultati ---

    /**
     * Indice della partita fra i risultati, -1 se non ce ne sono.
     */
    private int resultIndex = -1;

    /**
     * Numero dei risultati.
     */
    private int resultCount;

    /**
     * File dei risultati, oppure {@code null}.
     */
    private File resultFile;

    /**
     * Se vero, la navigazione scorre le partite di {@link #games} invece dei risultati.
     */
    private boolean analysisMode;

    /**
     * Vero se i risultati sono stati impostati con {@link #setResultsPosition(int, int)}.
     */
    private boolean navigating;

    /**
     * @return {@code true} se si naviga fra le partite o fra risultati
     *         relativi al file aperto
     */
    public boolean hasResultsSelection() {
        // Example: analysisMode off, resultIndex 0, and a file open that equals resultFile gives
        // true; after setResultsPosition resultFile is null, so this needs no file to be open.
        return analysisMode || ((resultIndex >= 0)
            && ((getPgnFile() == null) || getPgnFile().equals(resultFile)));
    }

    public int getCurrentIndex() {
        // This one index drives hasPrevious and hasNext, and analysisMode picks which one it is.
        return (analysisMode ? gameIndex : resultIndex);
    }

    public boolean hasPrevious() {
        return (getCurrentIndex() > 0);
    }

    public boolean hasNext() {
        // Example: in results mode with resultIndex 4 and resultCount 5, 4 < 4 is false; index 3
        // gives true.
        return (getCurrentIndex() < (getTotalCount() - 1));
    }

    public int getTotalCount() {
        // In analysisMode the count is the size of the title list built from games.
        return (analysisMode ? getGameTitles().size() : resultCount);
    }

    public boolean isGameSelected() {
        // True only when browsing neither the game list nor any results.
        return (gameIndex >= 0) && !analysisMode && (resultIndex < 0);
    }

    public boolean isAnalysisMode() {
        return analysisMode;
    }

    public boolean isNavigating() {
        return navigating;
    }

    /**
     * @return {@code true} se nel file c'è una partita precedente
     */
    public boolean hasPreviousGame() {
        return (pgnFile != null) && (gameIndex > 0);
    }

    /**
     * @return {@code true} se nel file c'è una partita successiva
     */
    public boolean hasNextGame() {
        // Example: with 3 games, gameIndex 1 gives true and index 2 gives false; gameIndex -1 is
        // excluded explicitly.
        return (pgnFile != null) && (gameIndex >= 0)
                && (games != null) && (gameIndex < (games.size() - 1));
    }

    @Override
    protected String describeChange() {
        // LinkedHashMap keeps the rows in insertion order in the table.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("pgnFile", pgnFile == null ? null : pgnFile.getAbsolutePath());
        fields.put("games", games == null ? null : String.valueOf(games.size()));
        fields.put("index", gameIndex);
        // The session row is null with no cursor, although getSource works without one.
        fields.put("session", cursor == null ? null : getSource());
        // The booleans match PGN_BUTTONS by position, so canSaveGame stands under UNDO_PGN and
        // multiGame under DEL_GAME.
        JsonWriter.putBracketedRow(fields, "pgnButtons", PGN_BUTTONS,
                new boolean[]{canSaveGame(), canSaveChanges(), pgnEnabled, fromFile, multiGame});
        fields.put("scoresheet", cursor);
        JsonWriter.putBracketedRow(fields, "scoresheetButtons", SCORESHEET_BUTTONS, new boolean[]{
            hasVariants, hasPreviousVariant, hasSecondPreviousVariant, hasNextVariant, hasParent, hasChildren,
            hasParentMove, hasNags, ready, hasComments
        });
        // buttonStates is passed as is, with no names attached.
        JsonWriter.putArrows(fields, buttonStates);
        fields.put("reviewEnabled", reviewEnabled);
        fields.put("reviewedGames", reviewedCount + "/" + reviewTotal);
        fields.put("dirty", dirty);
        return JsonWriter.formatTable(fields);
    }
}
