/*
 * The service bean of the analysis screen, also reached as MainController: it opens games, PGN
 * files and positions into ScoresheetGameState, moves the cursor, edits the game tree at the
 * cursor, saves the open game and puts the position at the cursor on the board through
 * PositionBuilder. The tasks that AnalysisMode dispatches call it; where a task's name says
 * something else, the method does what AnalysisMode means by it. The game on show is a copy: the
 * list of games keeps the version last read or saved, so undoing the changes takes it again.
 * Square and arrow marks are node tags in the PGN comment form [%csl Gd4] and [%cal Ge2e4].
 * At each cursor move it also asks the chosen opening tree, or the Lichess explorer, for the moves
 * of the position and shows them in OpeningTreeState.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Position;
import it.chesslab.chessboard.PromotionUndefinedException;
import it.chesslab.chessboard.Resolver;
import it.chesslab.openingtree.IOpeningTree;
import it.chesslab.openingtree.OpeningMove;
import it.chesslab.openingtree.OpeningNode;
import it.chesslab.openingtree.OpeningTreeException;
import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetMove;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.chesslab.scoresheet.ScoresheetVariant;
import it.chesslab.uci.EngineException;
import it.ghero.commons.StringLib;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;

/**
 * Servizio della modalità di analisi: apertura, navigazione, modifica e salvataggio della
 * partita aperta.
 */
public final class AppSettings {

    /** Esito del salvataggio della partita nel suo file. */
    public enum SaveStatus {
        /** Salvata nel suo file. */
        OK,
        /** Senza file e senza dati: prima vanno chiesti i dati della partita. */
        DIALOG_SCORESHEET_TAGS,
        /** Senza file: va scelto un nuovo file. */
        NEW_FILE
    }

    /** Esito del salvataggio fra le proprie partite. */
    public record SaveResult(boolean alreadyPresent, boolean notReopened) {

        /** La partita c'era già: non è stata salvata. */
        public boolean isAlreadyPresent() {
            return alreadyPresent;
        }

        /** Salvata, ma non riaperta dal suo file. */
        public boolean isNotReopened() {
            return notReopened;
        }
    }

    /** Una partita dell'elenco aperto, come la propone la revisione. */
    public record GameEntry(String title, boolean toReview) {

        public String getTitle() {
            return title;
        }

        /** Se la partita va revisionata: la revisione la propone già scelta. */
        public boolean isToReview() {
            return toReview;
        }
    }

    /** Lettere dei colori dei segni, nell'ordine dei modi di {@link ModifierKeys}. */
    private static final String MARK_COLORS = "GRYB";

    @Inject
    private ScoresheetGameState gameState;

    @Inject
    private PositionBuilder board;

    @Inject
    private ChessAnalysisController analysis;

    @Inject
    private EngineStatus engine;

    /** Etichetta del risultato aperto, o {@code null}. */
    private String resultLabel;

    // --- Apertura ---

    /** Apre la posizione come nuova analisi. */
    public void savePosition(CompletePosition position) {
        openAnalysis(new Scoresheet(position.getFen()), null);
    }

    /** Apre la partita come nuova analisi, alla posizione indicata o all'inizio. */
    public void saveGamePosition(Scoresheet scoresheet, ScoresheetPosition position) {
        openAnalysis(scoresheet, position);
    }

    public void saveDefaultPosition() {
        savePosition(new CompletePosition());
    }

    private void openAnalysis(Scoresheet scoresheet, ScoresheetPosition position) {
        gameState.setResults(-1, 0, null);
        gameState.setSource(null, null, -1);
        resultLabel = null;
        show(scoresheet, position, false);
    }

    /** Sostituisce la partita aperta con una che parte dalla posizione, con gli stessi dati. */
    public void setPosition(CompletePosition position) {
        Scoresheet current = gameState.getCursor().getGame();
        Scoresheet scoresheet = new Scoresheet(position.getFen());
        for (String tag : current.getTagNames()) {
            scoresheet.setTag(tag, current.getTag(tag));
        }
        show(scoresheet, null, true);
    }

    /** Sostituisce la partita aperta, che conserva il file in cui salvarla. */
    public void setGamePosition(Scoresheet scoresheet, ScoresheetPosition position) {
        show(scoresheet, position, true);
    }

    /** Apre le partite di un file PGN, mostrando la prima; le proprie partite come {@link #loadFiles}. */
    public void openFiles(File[] files) throws GameFileException {
        if (PgnGames.isInGamesDirectory(files[0])) {
            loadFiles(files);
            return;
        }
        List<Scoresheet> games = PgnFiles.loadGames(files, false);
        gameState.setSource(files[0], games, 0);
        resultLabel = null;
        showGame(0);
    }

    /** Apre partite della libreria, una per file, mostrando la prima. */
    public void loadFiles(File[] files) throws GameFileException {
        List<Scoresheet> games = PgnFiles.loadGames(files, true);
        gameState.setSource(null, games, 0);
        resultLabel = null;
        showGame(0);
    }

    /** Se la partita {@code index} del file aperto ha quei giocatori. */
    public Boolean checkSetup(int index, String white, String black) {
        List<Scoresheet> games = gameState.getGames();
        return games != null && index < games.size()
                && PgnGames.sameName(games.get(index).getTag("White"), white)
                && PgnGames.sameName(games.get(index).getTag("Black"), black);
    }

    /** Toglie lo scorrimento fra i risultati. */
    public void clear() {
        gameState.setResults(-1, 0, null);
    }

    /** Mostra la partita {@code index} dell'elenco aperto. */
    public void selectGame(int index) {
        gameState.setGameIndex(index);
        showGame(index);
    }

    private void showGame(int index) {
        show(gameState.getGames().get(index).getClone(), null, false);
    }

    private void show(Scoresheet scoresheet, ScoresheetPosition position, boolean dirty) {
        // Il motore del pannello, scelto e avviato la prima volta.
        analysis.applyEngine(null);
        gameState.setCursor(scoresheet, position, null);
        gameState.setDirty(dirty);
        // The review runs on the games of the open list, or on the game alone.
        List<Scoresheet> games = gameState.getGames() == null ? List.of(scoresheet) : gameState.getGames();
        gameState.setReview(!scoresheet.getRootPosition().isLeaf() || games.size() > 1,
                (int) games.stream().filter(ScoresheetReviewer::hasValidReview).count(), games.size());
        updateBoard();
    }

    /** Riprende la partita come era stata letta o salvata. */
    public void reload() {
        if (gameState.getGames() != null) {
            showGame(gameState.getIndex());
        }
    }

    /** Mostra la partita dell'elenco con il titolo indicato. */
    public void selectGameByTitle(String title) {
        List<String> titles = gameState.getGameTitles();
        if (titles != null && titles.contains(title)) {
            selectGame(titles.indexOf(title));
        }
    }

    /** Apre la posizione iniziale come nuova analisi. */
    public void resetBoard() {
        saveDefaultPosition();
    }

    /** Aggiunge la partita in fondo al file aperto e la mostra. */
    public void saveScoresheet(Scoresheet scoresheet) throws GameFileException {
        List<Scoresheet> games = gameState.getGames();
        games.add(scoresheet.getClone());
        write(gameState.getPgnFile(), games);
        gameState.setSource(gameState.getPgnFile(), games, games.size() - 1);
        showGame(games.size() - 1);
    }

    /** Toglie dal file aperto la partita mostrata e mostra quella che ne prende il posto. */
    public void deleteShownGame() throws GameFileException {
        List<Scoresheet> games = gameState.getGames();
        int index = gameState.getIndex();
        games.remove(index);
        write(gameState.getPgnFile(), games);
        if (games.isEmpty()) {
            openAnalysis(new Scoresheet(), null);
        } else {
            gameState.setSource(gameState.getPgnFile(), games, Math.min(index, games.size() - 1));
            showGame(gameState.getIndex());
        }
    }

    /**
     * Scrive le partite dell'elenco nel file aperto, con la partita mostrata al suo posto
     * ({@code true}) o aggiunta in fondo ({@code false}).
     */
    public void writeGames(boolean replace) throws GameFileException {
        List<Scoresheet> games = gameState.getGames();
        Scoresheet game = gameState.getCursor().getGame().getClone();
        if (replace) {
            games.set(gameState.getIndex(), game);
        } else {
            games.add(game);
        }
        write(gameState.getPgnFile(), games);
        gameState.setSource(gameState.getPgnFile(), games, replace ? gameState.getIndex() : games.size() - 1);
    }

    /** Il giocatore è il Bianco ({@code true}) o il Nero. */
    public void setPlayerWhite(boolean white) {
        gameState.getCursor().getGame().setTag("PlayerColor", white ? "White" : "Black");
        edited();
    }

    /** Il giocatore è il Nero ({@code true}) o il Bianco. */
    public void setPlayerBlack(boolean black) {
        setPlayerWhite(!black);
    }

    /** Toglie i dati della partita. */
    public void clearTags() {
        Scoresheet game = gameState.getCursor().getGame();
        for (String tag : game.getTagNames()) {
            game.removeTag(tag);
        }
        edited();
    }

    /**
     * Le partite del file aperto con il titolo e se vanno ancora revisionate; {@code null} se
     * è aperta una partita sola.
     */
    public List<GameEntry> getEntries() {
        List<Scoresheet> games = gameState.getGames();
        if (games == null) {
            return null;
        }
        List<String> titles = gameState.getGameTitles();
        List<GameEntry> entries = new ArrayList<>();
        for (int i = 0; i < games.size(); i++) {
            entries.add(new GameEntry(titles.get(i), !ScoresheetReviewer.hasValidReview(games.get(i))));
        }
        return entries;
    }

    /**
     * La posizione della scacchiera elettronica: la stessa non cambia nulla, quella prima della
     * mossa corrente torna indietro, quella dopo una mossa legale la gioca; un'altra si attende
     * finché {@code ended} non la rende un errore.
     */
    public MoveDecision buildScoresheet(Position position, boolean ended) {
        ScoresheetPosition current = cursor();
        if (Chess.equalsPositions(position, new CompletePosition(current.getFen()))) {
            return MoveDecision.NOTHING;
        }
        if (!current.isRoot() && Chess.equalsPositions(position, new CompletePosition(current.getParentPosition().getFen()))) {
            previousMove();
            return MoveDecision.BACK;
        }
        Move move = Connector.moveTo(new CompletePosition(current.getFen()), position);
        if (move != null) {
            makeMove(move.getFromSquare(), move.getToSquare(), move.getPromotionPieceType());
            return MoveDecision.DONE;
        }
        return ended ? MoveDecision.INVALID : MoveDecision.WAIT;
    }

    /**
     * Reperisce le proprie partite dal sito con quell'id (ExerciseRegistry) per l'account delle
     * impostazioni, chiesto e registrato se manca, e salva tra le proprie partite ognuna che non
     * c'e' ancora; quelle senza data e ora UTC sono scartate. Si riparte dalla partita piu' recente
     * gia' salvata dal sito: da quel momento se il sito scarica da una data, altrimenti dal suo mese
     * nell'archivio mensile. Un errore dopo qualche partita salvata resta nel risultato.
     */
    public RetrieveResult loadGame(String site, ProgressListener listener) throws ProviderException {
        AbstractSite source = ExerciseRegistry.site(site);
        String key = source.getSource().toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "_") + "_USER";
        String user = Settings.getSetting(key).trim();
        if (user.isEmpty()) {
            user = StringLib.safe(UiHandler.getInstance().askText(key, null, 50)).trim();
            if (user.isEmpty() || !Settings.saveOptions(Map.of(key, user))) {
                return new RetrieveResult(List.of(), 0, null);
            }
        }
        // Le chiavi dei file (game-<yyyyMMddHHmmss>.pgn) si ordinano come le date.
        String newest = null;
        for (File file : PgnGames.listPgnFiles(PgnGames.fileInGamesDirectory(source.getSource()))) {
            String name = file.getName().replaceAll("^game-|\\.pgn$", "");
            newest = name.matches("\\d{14}") && (newest == null || name.compareTo(newest) > 0) ? name : newest;
        }
        LocalDateTime since = newest == null ? null : LocalDateTime.parse(newest, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        GameProvider provider = source.createProvider();
        List<Scoresheet> saved = new ArrayList<>();
        int skipped = 0;
        try {
            if (provider.supportsDateRange()) {
                listener.setMaximum(provider.getGameCount(user));
                skipped += saveOwnGames(source, user, provider.getGamesWithProgress(user,
                        since == null ? null : Date.from(since.toInstant(ZoneOffset.UTC)), listener, listener::setProgress), saved);
            } else {
                List<YearMonth> months = provider.listArchives(user);
                months.removeIf(month -> since != null && month.isBefore(YearMonth.from(since)));
                listener.setMaximum(months.size());
                for (YearMonth month : months) {
                    if (listener.isCancelled()) {
                        break;
                    }
                    skipped += saveOwnGames(source, user,
                            provider.getGames(user, Date.from(month.atDay(15).atStartOfDay(ZoneOffset.UTC).toInstant())), saved);
                    listener.advance(1);
                }
            }
        } catch (IOException | InvalidPgnException e) {
            PartialGamesException partial = PartialGamesException.findPartial(e);
            try {
                skipped += saveOwnGames(source, user, partial == null ? List.of() : partial.getPartialGames(), saved);
            } catch (IOException ex) {
                e.addSuppressed(ex);
            }
            if (saved.isEmpty()) {
                throw new ProviderException(e, user);
            }
            return new RetrieveResult(saved, skipped, new ProviderException(e, user));
        }
        return new RetrieveResult(saved, skipped, null);
    }

    /**
     * Salva tra le proprie partite del sito quelle che non ci sono ancora, con il colore
     * dell'utente, e le aggiunge a {@code saved}; restituisce quante ne ha scartate perche' senza
     * data e ora UTC.
     */
    private static int saveOwnGames(AbstractSite source, String user, List<Scoresheet> games, List<Scoresheet> saved)
            throws IOException {
        int skipped = 0;
        for (Scoresheet game : games) {
            if (!source.accepts(game)) {
                skipped++;
                continue;
            }
            PgnGames.setPlayerByName(game, user);
            if (PgnGames.saveGameIfNew(source, game) != null) {
                saved.add(game);
            }
        }
        return skipped;
    }

    /**
     * Revisiona la partita aperta con il motore interno (ScoresheetReviewer), che la sostituisce
     * con la revisione, e ne salva le occasioni mancate; {@code null} se annullata.
     */
    public TacticsResult fetchResult(ProgressListener listener) throws ReviewException {
        Scoresheet review = reviewer().review(gameState.getCursor().getGame(), listener);
        if (review == null) {
            return null;
        }
        setGamePosition(review, null);
        List<MissedEntry> missed = new ArrayList<>();
        int noPlayer = findMissed(review, gameFile(review), missed);
        return MissedTacticsFinder.save(missed, noPlayer);
    }

    /**
     * Revisiona le partite scelte del file aperto e scrive ognuna nel suo file appena revisionata;
     * poi salva le occasioni mancate. Un errore ferma la revisione e resta nel risultato.
     */
    public SavedFlags saveFlags(boolean[] selected, ProgressListener listener) throws ReviewException {
        List<Scoresheet> games = gameState.getGames();
        List<File> savedFiles = new ArrayList<>();
        List<MissedEntry> missed = new ArrayList<>();
        int[] counts = new int[2];
        Exception error = null;
        try {
            reviewer().reviewAll(games.toArray(new Scoresheet[0]), selected, listener, (index, review) -> {
                File file = gameFile(games.get(index));
                games.set(index, review);
                try {
                    PgnFiles.writePgn(file, gameState.getPgnFile() == null ? List.of(review) : games);
                } catch (IOException e) {
                    throw new ReviewException(e);
                }
                if (!savedFiles.contains(file)) {
                    savedFiles.add(file);
                }
                counts[0]++;
                counts[1] += findMissed(review, file, missed);
            });
        } catch (ReviewException e) {
            error = e;
        }
        gameState.setSource(gameState.getPgnFile(), games, gameState.getIndex());
        showGame(gameState.getIndex());
        return new SavedFlags(counts[0], counts[0], savedFiles, MissedTacticsFinder.save(missed, counts[1]), error);
    }

    private static ScoresheetReviewer reviewer() {
        return EventDispatcher.getInstance().getContext().getBean(ScoresheetReviewer.class);
    }

    /** Il file della partita: quello aperto, o il suo tra le proprie partite. */
    private File gameFile(Scoresheet game) {
        Object path = game.getExtraProperties().get(PgnFiles.PGN_FILE_PATH_KEY);
        return gameState.getPgnFile() != null || path == null ? gameState.getPgnFile() : new File((String) path);
    }

    /** Aggiunge a {@code missed} le occasioni mancate della revisione; 1 se non si sa chi è il giocatore. */
    private static int findMissed(Scoresheet review, File file, List<MissedEntry> missed) throws ReviewException {
        try {
            List<MissedEntry> found = MissedTacticsFinder.find(review, file,
                    EventDispatcher.getInstance().getContext().getBean(InternalEngineAnalysis.class), LocalDate.now());
            if (found == null) {
                return 1;
            }
            missed.addAll(found);
            return 0;
        } catch (EngineException e) {
            throw new ReviewException(e);
        }
    }

    // --- Stato della vista ---

    /** Capovolge la scacchiera. */
    public void flipBoard() {
        board.setOrientation(Chess.getEnemyColor(board.getOrientation()));
    }

    /** Orientamento della scacchiera: il colore in basso. */
    public void setColor(int color) {
        board.setOrientation(color);
    }

    /** Modalità a cui tornare, o {@code null}. */
    public void setReturnMode(String mode) {
        gameState.setTitle(mode);
    }

    public void setPair(int index, int count) {
        gameState.setResultsPosition(index, count);
    }

    public void setRange(int index, int count, File file) {
        gameState.setResults(index, count, file);
    }

    /** Mostra la semimossa {@code ply} della linea principale. */
    public void goToPly(int ply) {
        ScoresheetPosition position = gameState.getCursor().getGame().getRootPosition();
        for (int i = 0; i < ply && !position.isLeaf(); i++) {
            position = position.getMainChild();
        }
        goTo(position);
    }

    /** Etichetta del risultato aperto. */
    public void setResultLabel(String label) {
        resultLabel = label;
        gameState.notifyMainChanged();
    }

    public String getResultLabel() {
        return resultLabel;
    }

    public void updateState() {
        gameState.notifyMainChanged();
    }

    public void refreshView() {
        if (gameState.getCursor() != null) {
            updateBoard();
        }
    }

    // --- Navigazione ---

    private ScoresheetPosition cursor() {
        return gameState.getCursor().getPosition();
    }

    private void goTo(ScoresheetPosition position) {
        if (position != null) {
            gameState.navigateTo(position);
            updateBoard();
        }
    }

    public void goToStart() {
        goTo(gameState.getCursor().getGame().getRootPosition());
    }

    /** Alla posizione da cui parte la variante corrente. */
    public void pageBack() {
        ScoresheetVariant variant = cursor().getScoresheetVariant();
        goTo(variant == null ? null : variant.getPosition());
    }

    public void previousMove() {
        goTo(cursor().getParentPosition());
    }

    /** Alla mossa indicata fra quelle che seguono la posizione corrente. */
    public void goToChild(String notation) {
        goTo(cursor().getChildByNotation(notation));
    }

    public void pageForward() {
        goTo(cursor().forwardToNextBranch());
    }

    /** Alla fine della linea principale che segue la posizione corrente. */
    public void goToEnd() {
        ScoresheetPosition position = cursor();
        while (!position.isLeaf()) {
            position = position.getMainChild();
        }
        goTo(position);
    }

    public void selectChild(int index) {
        goTo(cursor().getChildren()[index]);
    }

    /** Alla variante precedente ({@code -1}) o successiva ({@code 1}) della diramazione corrente. */
    public void goToSiblingVariant(int offset) {
        ScoresheetVariant variant = cursor().getScoresheetVariant();
        if (variant != null) {
            int index = variant.getIndex() + offset;
            ScoresheetPosition[] children = variant.getPosition().getChildren();
            goTo(index >= 0 && index < children.length ? children[index] : null);
        }
    }

    /** Alla posizione con l'identificativo del formulario. */
    public void goToPosition(int id) {
        goTo(gameState.getCursor().positionOf(id));
    }

    // --- Modifica ---

    /**
     * Gioca la mossa dalla posizione corrente, in una nuova variante se non c'è già. Con
     * {@code promotion} -1 una promozione torna indefinita, senza essere giocata.
     *
     * @return la mossa, o {@code null} se non è legale
     */
    public Move makeMove(int from, int to, int promotion) {
        ScoresheetPosition position = cursor();
        CompletePosition completePosition = new CompletePosition(position.getFen());
        Move move = Resolver.getMove(completePosition, from, to, false);
        if (move == null || (move.isPromotionUndefined() && promotion == -1)) {
            return move;
        }
        if (move.isPromotionUndefined()) {
            Resolver.completePromotionMove(completePosition, move, promotion);
        }
        ScoresheetPosition child = position.getChildByNotation(move.getNotation());
        if (child == null) {
            CompletePosition after = new CompletePosition(completePosition);
            Resolver.executeMove(after, move);
            child = position.addMoveAsLast(move.getNotation(), move.getShortNotation(), after.getFen());
            gameState.setDirty(true);
        }
        goTo(child);
        return move;
    }

    private void edited() {
        gameState.setDirty(true);
        goTo(cursor());
    }

    /** Aggiunge alla mossa corrente il NAG, o lo toglie se c'è già. */
    public void toggleNag(int nag) {
        ScoresheetMove move = cursor().getParentMove();
        if (move != null) {
            if (move.hasNag(nag)) {
                move.removeNag(nag);
            } else {
                move.addNag(nag);
            }
            edited();
        }
    }

    /** Toglie i NAG della mossa corrente. */
    public void clearNags() {
        ScoresheetMove move = cursor().getParentMove();
        if (move != null) {
            for (int nag : move.getNags()) {
                move.removeNag(nag);
            }
            edited();
        }
    }

    /** Commento della posizione corrente; un testo vuoto lo toglie. */
    public void setComment(String comment) {
        cursor().setComment(StringLib.isBlank(comment) ? null : comment);
        edited();
    }

    /** Segna la casa nel colore del modo, o toglie il segno uguale che c'è già. */
    public void toggleSquareMark(int mode, int square) {
        toggleMark("csl", MARK_COLORS.charAt(mode) + Chess.getSquareString(square));
    }

    /** Segna la freccia nel colore del modo, o toglie la freccia uguale che c'è già. */
    public void toggleArrow(int mode, int from, int to) {
        toggleMark("cal", MARK_COLORS.charAt(mode) + Chess.getSquareString(from) + Chess.getSquareString(to));
    }

    private void toggleMark(String tag, String mark) {
        ScoresheetPosition position = cursor();
        List<String> marks = new ArrayList<>();
        boolean removed = false;
        for (String old : StringLib.isBlank(position.getTag(tag)) ? new String[0] : position.getTag(tag).split(",")) {
            // A mark on the same squares is replaced, or removed when it has the same colour.
            if (old.substring(1).equals(mark.substring(1))) {
                removed = old.equals(mark);
            } else {
                marks.add(old);
            }
        }
        if (!removed) {
            marks.add(mark);
        }
        position.setTag(tag, marks.isEmpty() ? null : String.join(",", marks));
        edited();
    }

    /** Toglie i segni (frecce e case) da tutta la partita. */
    public void clearArrows() {
        clearMarks(gameState.getCursor().getGame().getRootPosition());
        edited();
    }

    private static void clearMarks(ScoresheetPosition position) {
        position.setTag("cal", null);
        position.setTag("csl", null);
        for (ScoresheetPosition child : position.getChildren()) {
            clearMarks(child);
        }
    }

    /** Elimina la mossa corrente e quelle che la seguono. */
    public void deleteMoveAndFollowing() {
        ScoresheetPosition position = cursor();
        if (!position.isRoot()) {
            position.getParentPosition().removeChildByNotation(position.getParentMove().getNotation());
            gameState.setDirty(true);
            goTo(position.getParentPosition());
        }
    }

    /** Elimina le mosse che seguono la posizione corrente. */
    public void deleteFollowingMoves() {
        ScoresheetPosition position = cursor();
        for (int i = position.getNumberOfChildren() - 1; i >= 0; i--) {
            position.removeChild(i);
        }
        edited();
    }

    /** Elimina la variante in cui si trova la posizione corrente. */
    public void deleteVariant() {
        ScoresheetVariant variant = cursor().getScoresheetVariant();
        if (variant != null) {
            variant.getPosition().removeChild(variant.getIndex());
            gameState.setDirty(true);
            goTo(variant.getPosition());
        }
    }

    /** Fa della variante corrente la linea principale. */
    public void promoteVariant() {
        ScoresheetVariant variant = cursor().getScoresheetVariant();
        if (variant != null) {
            List<ScoresheetPosition> children = new ArrayList<>(Arrays.asList(variant.getPosition().getChildren()));
            children.addFirst(children.remove(variant.getIndex()));
            reorder(variant.getPosition(), children);
        }
    }

    /** Sposta la variante corrente prima ({@code -1}) o dopo ({@code 1}) di quella accanto. */
    public void moveVariant(int offset) {
        ScoresheetVariant variant = cursor().getScoresheetVariant();
        if (variant != null) {
            List<ScoresheetPosition> children = new ArrayList<>(Arrays.asList(variant.getPosition().getChildren()));
            children.add(variant.getIndex() + offset, children.remove(variant.getIndex()));
            reorder(variant.getPosition(), children);
        }
    }

    private void reorder(ScoresheetPosition position, List<ScoresheetPosition> children) {
        // Putting each child first, from the last to the first, leaves them in the given order.
        for (ScoresheetPosition child : children.reversed()) {
            ScoresheetMove move = child.getParentMove();
            position.addMoveAsMain(move.getNotation(), move.getShortNotation(), child.getFen());
        }
        edited();
    }

    /** Applica alla partita aperta i dati della partita modificata. */
    public void showScoresheet(Scoresheet edited) {
        Scoresheet game = gameState.getCursor().getGame();
        for (String tag : game.getTagNames()) {
            game.removeTag(tag);
        }
        for (String tag : edited.getTagNames()) {
            game.setTag(tag, edited.getTag(tag));
        }
        edited();
    }

    // --- Salvataggio ---

    /** Salva la partita nel suo file, se ne ha uno. */
    public SaveStatus fetchStatus() throws GameFileException {
        Scoresheet game = gameState.getCursor().getGame();
        Object ownPath = game.getExtraProperties().get(PgnFiles.PGN_FILE_PATH_KEY);
        if (gameState.getPgnFile() == null && ownPath == null) {
            return FenUtils.hasKnownHeaders(game) ? SaveStatus.NEW_FILE : SaveStatus.DIALOG_SCORESHEET_TAGS;
        }
        List<Scoresheet> games = gameState.getGames();
        games.set(gameState.getIndex(), game.getClone());
        // An own game has a file of its own, any other game shares its file with the whole list.
        write(ownPath == null ? gameState.getPgnFile() : new File((String) ownPath),
                ownPath == null ? games : List.of(game));
        gameState.setSource(gameState.getPgnFile(), games, gameState.getIndex());
        return SaveStatus.OK;
    }

    /** Salva la partita in un nuovo file, che diventa il suo. */
    public void selectFile(File file) throws GameFileException {
        Scoresheet game = gameState.getCursor().getGame();
        write(file, List.of(game));
        gameState.setSource(file, new ArrayList<>(List.of(game.getClone())), 0);
    }

    private void write(File file, List<Scoresheet> games) throws GameFileException {
        try {
            PgnFiles.writePgn(file, games);
        } catch (IOException e) {
            throw new GameFileException(e, file, 0);
        }
        gameState.setDirty(false);
    }

    /**
     * Salva la partita fra le proprie partite sulla scacchiera e la riapre dal suo file, se non
     * c'era già.
     */
    public SaveResult fetchScoresheetInfo(Scoresheet scoresheet) throws GameFileException {
        File file;
        try {
            file = PgnGames.saveGameIfNew(new OtbGameFileNamer(), scoresheet);
        } catch (IOException e) {
            throw new GameFileException(e);
        }
        if (file == null) {
            return new SaveResult(true, false);
        }
        try {
            loadFiles(new File[] {file});
            return new SaveResult(false, false);
        } catch (GameFileException e) {
            Log.warnThrowable(e);
            return new SaveResult(false, true);
        }
    }

    /** Se il file è aperto. */
    public boolean isFileOpen(File file) {
        if (file.equals(gameState.getPgnFile())) {
            return true;
        }
        for (Scoresheet game : gameState.getGames() == null ? List.<Scoresheet>of() : gameState.getGames()) {
            if (file.getAbsolutePath().equals(game.getExtraProperties().get(PgnFiles.PGN_FILE_PATH_KEY))) {
                return true;
            }
        }
        return false;
    }

    /** Se il file è quello aperto: va fra i recenti. */
    public boolean isOpenable(File file) {
        return file.equals(gameState.getPgnFile());
    }

    // --- Motore ---

    /** Avvia l'analisi del motore (START_ANALYZE). */
    public void startAnalysis() {
        if (gameState.getCursor() != null) {
            analysis.applyEngine(null);
            analysis.startAnalysis(new CompletePosition(cursor().getFen()));
        }
    }

    /** Ferma l'analisi del motore: all'uscita dalla modalità e prima di una revisione. */
    public void stopEngineAnalysis() {
        analysis.stopAnalysis();
    }

    public void toggleAnalysis() {
        if (engine.getState() == EngineStatus.EngineState.ENGINE_ON) {
            analysis.stopAnalysis();
        } else {
            startAnalysis();
        }
    }

    public void stopAnalysis() {
        analysis.stopAnalysis();
    }

    /** Avvia l'analisi del motore. */
    public void start() {
        startAnalysis();
    }

    /** Ferma l'analisi del motore. */
    public void stop() {
        stopAnalysis();
    }

    /** Una linea del motore in meno. */
    public void removeLine() {
        setLines(engine.getNumberOfLines() - 1);
    }

    /** Sceglie il motore, la prima volta, o lo riavvia. */
    public void resetEngine() {
        analysis.switchEngine(engine.getEngineName());
    }

    /** Mostra o nasconde le frecce delle linee del motore. */
    public void showBestLines() {
        analysis.setShowArrows(!engine.isEngineArrowsShown());
    }

    /** Porta le linee del motore a {@code lines}, una alla volta. */
    public void setLines(int lines) {
        CompletePosition position = new CompletePosition(cursor().getFen());
        if (lines > engine.getNumberOfLines()) {
            analysis.increaseLines(position);
        } else if (lines < engine.getNumberOfLines()) {
            analysis.decreaseLines(position);
        }
    }

    // --- Scacchiera ---

    private void updateBoard() {
        ScoresheetPosition position = cursor();
        Move move = null;
        int[] squares = null;
        if (!position.isRoot()) {
            try {
                move = Resolver.getMoveFromShortNotation(new CompletePosition(position.getParentPosition().getFen()),
                        position.getParentMove().getShortNotation());
            } catch (IllegalNotationException | PromotionUndefinedException e) {
                throw new IllegalStateException(e);
            }
            squares = new int[] {move.getFromSquare(), move.getToSquare()};
        }
        board.setGameState(new CompletePosition(position.getFen()), squares, move,
                marks(position.getTag("csl")), marks(position.getTag("cal")), null);
        board.setAnnotations(FenUtils.appendNagMarkers(position.getParentMove(), null));
        analysis.requestAnalysis(new CompletePosition(position.getFen()));
        refreshOpeningTrees();
    }

    /** "Gd4,Re5" gives {{27, 0}, {36, 1}}, "Ge2e4" gives {{12, 28, 0}}. */
    private static int[][] marks(String tag) {
        if (StringLib.isBlank(tag)) {
            return null;
        }
        String[] marks = tag.split(",");
        int[][] values = new int[marks.length][];
        for (int i = 0; i < marks.length; i++) {
            String mark = marks[i].trim();
            values[i] = mark.length() == 3
                    ? new int[] {Chess.getSquare(mark.substring(1, 3)), MARK_COLORS.indexOf(mark.charAt(0))}
                    : new int[] {Chess.getSquare(mark.substring(1, 3)), Chess.getSquare(mark.substring(3, 5)),
                        MARK_COLORS.indexOf(mark.charAt(0))};
        }
        return values;
    }

    // --- Albero delle aperture ---

    /** Esecutore delle ricerche nell'albero delle aperture, una alla volta. */
    private static final ExecutorService OPENING_TREE_EXECUTOR = ConcurrencyUtil.newSingleThreadExecutor("OpeningTree");

    @Inject
    private OpeningTree2 openingTrees;

    @Inject
    private OpeningTreeState openingTreeState;

    /** L'explorer di Lichess, quando è la fonte scelta. */
    private final ExplorerSource explorer = new ExplorerSource();

    /** L'albero scelto, {@code null} con l'explorer di Lichess. */
    private String openingTreeName;

    /** I filtri dell'explorer di Lichess quando è la fonte scelta, altrimenti {@code null}. */
    private AnalysisOptions lichessFilter;

    /** Le risposte dell'explorer salvate su file, per i filtri scelti. */
    private NodeCache explorerCache;

    /** I nomi delle aperture ({@code <install>/resources/eco}), {@code null} se mancano. */
    private EcoLoader ecoNames;

    private boolean ecoNamesRead;

    /** L'ultima richiesta all'albero: le risposte delle precedenti sono scartate. */
    private long openingTreeRequest;

    public String getOpeningTreeName() {
        return openingTreeName;
    }

    /** Sceglie l'albero delle aperture da mostrare. */
    public void selectOpeningTree(String treeName) {
        openingTreeName = treeName;
        lichessFilter = null;
        refreshOpeningTrees();
    }

    /** Sceglie l'explorer di Lichess con questi filtri. */
    public void apply(AnalysisOptions options) {
        lichessFilter = options;
        openingTreeName = null;
        explorerCache = NodeCache.open(new File(AppPaths.resolveDataFile(FolderNames.STATE_FOLDER), "explorer"), options);
        refreshOpeningTrees();
    }

    /**
     * Aggiorna l'elenco degli alberi (se l'albero scelto non c'è più si passa al predefinito) e
     * chiede le mosse della posizione al cursore.
     */
    public void refreshOpeningTrees() {
        if (lichessFilter == null && (openingTreeName == null || !openingTrees.contains(openingTreeName))) {
            openingTreeName = openingTrees.getDefaultName();
        }
        openingTreeState.setTreeInfo(openingTrees.getNames().toArray(new String[0]), openingTreeName, lichessFilter);
        if (gameState.getCursor() == null) {
            return;
        }
        ScoresheetPosition cursor = cursor();
        HeaderLabel opening = ecoNames() == null ? null : ecoNames.findByPosition(cursor);
        String openingName = opening == null ? null : opening.getDisplayText();
        String eco = opening == null ? null : opening.getTitle();
        IOpeningTree tree;
        try {
            tree = lichessFilter != null ? explorer : openingTreeName == null ? null : openingTrees.openBook(openingTreeName);
        } catch (OpeningTreeException e) {
            tree = null;
        }
        if (tree == null) {
            openingTreeState.setState(OpeningTreeState.OpeningTreeMode.TREE_OFF, null, openingName, eco, null);
            return;
        }
        openingTreeState.setState(OpeningTreeState.OpeningTreeMode.TREE_LOADING, null, openingName, eco, null);
        long request = ++openingTreeRequest;
        CompletePosition position = new CompletePosition(cursor.getFen());
        IOpeningTree source = tree;
        NodeCache cache = lichessFilter != null ? explorerCache : null;
        if (cache != null) {
            explorer.setSettings(lichessFilter);
        }
        OPENING_TREE_EXECUTOR.execute(() -> {
            OpeningNode node = null;
            OpeningTreeException error = null;
            try {
                OpeningResult cached = cache == null ? null : cache.get(position);
                node = cached != null ? toNode(position, cached) : source.getOpeningNode(position);
                if (cache != null && cached == null && node != null) {
                    cache.put(position, toResult(node));
                    cache.save();
                }
            } catch (OpeningTreeException e) {
                error = e;
            } catch (IOException e) {
                if (Log.isWarnEnabled()) {
                    Log.warn("Cache dell'explorer di Lichess non salvata: " + e);
                }
            }
            OpeningNode found = node;
            OpeningTreeException failure = error;
            Platform.runLater(() -> EventDispatcher.getInstance().dispatch(new OpeningTreeTask(request, position, found, failure)));
        });
    }

    /** Mostra le mosse trovate per la richiesta, se è l'ultima. */
    public void onOpeningTreeResult(long requestId, CompletePosition position, OpeningNode node, OpeningTreeException error) {
        if (requestId != openingTreeRequest) {
            return;
        }
        String openingName = openingTreeState.getOpeningName();
        String eco = openingTreeState.getEco();
        if (error != null) {
            if (error.getCause() instanceof SyncException sync) {
                openingTreeState.setState(OpeningTreeState.OpeningTreeMode.TREE_UNAVAILABLE, "OPENING_TREE_PANEL_" + sync.getKind(),
                        openingName, eco, null);
            } else {
                openingTreeState.setState(OpeningTreeState.OpeningTreeMode.TREE_ERROR, null, openingName, eco, null);
            }
            return;
        }
        OpeningMove[] moves = node == null ? new OpeningMove[0] : node.getMoves();
        OpeningMove2[] rows = new OpeningMove2[moves.length];
        for (int i = 0; i < moves.length; i++) {
            OpeningNode child = moves[i].getChild();
            Double white = null;
            Double draws = null;
            if (child != null && child.getN() > 0) {
                white = child.getWhiteWins() * 100.0 / child.getN();
                draws = child.getDraws() * 100.0 / child.getN();
            }
            rows[i] = new OpeningMove2(FenUtils.toFigurine(moves[i].getNotation()), null,
                    moves[i].getN(), white, draws, white == null ? null : 100.0 - white - draws, null, moves[i].isRarity(),
                    FenUtils.plyOf(position) + 1);
        }
        openingTreeState.setState(OpeningTreeState.OpeningTreeMode.TREE_ON, null, openingName, eco, rows);
    }

    private EcoLoader ecoNames() {
        if (!ecoNamesRead) {
            ecoNamesRead = true;
            File folder = AppPaths.resolveInstallFile("resources/eco");
            try {
                ecoNames = folder.isDirectory() ? new EcoLoader(folder) : null;
            } catch (IOException e) {
                if (Log.isWarnEnabled()) {
                    Log.warn("Nomi delle aperture non letti da " + folder.getAbsolutePath() + ": " + e);
                }
            }
        }
        return ecoNames;
    }

    /** La risposta dell'explorer come riga della cache. */
    private static OpeningResult toResult(OpeningNode node) {
        List<OpeningResult.ExplorerMove> moves = new ArrayList<>();
        for (OpeningMove move : node.getMoves()) {
            OpeningNode child = move.getChild();
            moves.add(new OpeningResult.ExplorerMove(move.getNotation(), move.getN(), child.getWhiteWins(),
                    child.getN() - child.getWhiteWins() - child.getDraws()));
        }
        return new OpeningResult(node.getWhiteWins(), node.getDraws(), node.getN() - node.getWhiteWins() - node.getDraws(), moves);
    }

    /** Una riga della cache come risposta dell'explorer. */
    private static OpeningNode toNode(CompletePosition position, OpeningResult result) throws OpeningTreeException {
        List<OpeningMove> moves = new ArrayList<>();
        for (OpeningResult.ExplorerMove move : result.moves()) {
            CompletePosition next = new CompletePosition(position);
            Move played;
            try {
                played = Resolver.getMoveFromNotation(next, move.move());
            } catch (IllegalNotationException e) {
                throw new OpeningTreeException(e);
            }
            Resolver.executeMove(next, played);
            moves.add(new OpeningMove(played.getNotation(), played.getShortNotation(), move.count(),
                    new OpeningNode(next.getFen(), move.count(), move.white(), move.count() - move.white() - move.black(), null)));
        }
        return new OpeningNode(position.getFen(), result.whiteWins() + result.draws() + result.blackWins(), result.whiteWins(),
                result.draws(), moves.toArray(new OpeningMove[0]));
    }

    // --- Mosse dimenticate del repertorio ---

    /**
     * Le mosse del repertorio che si dovevano giocare alla posizione del cursore: quelle del lato
     * che vi muove, se il suo repertorio ha la posizione.
     */
    public List<FenKeys> getFenKeys() {
        List<FenKeys> keys = new ArrayList<>();
        if (gameState.getCursor() == null) {
            return keys;
        }
        String fen = gameState.getCursor().getPosition().getFen();
        Side side = Side.fromIndex(new CompletePosition(fen).getActiveColor());
        ScoresheetPosition node = EventDispatcher.getInstance().getContext().getBean(RepertoireService.class)
                .loadIndex(side).getPosition(fen);
        if (node != null) {
            for (ScoresheetMove move : node.getMoves()) {
                if (!ScoresheetIndex.isPlaceholder(move) && !ScoresheetIndex.isMarked(move)) {
                    keys.add(FenKeys.moveKey(side.getColor(), fen, move.getNotation()));
                }
            }
        }
        return keys;
    }
}
