/*
 * Keeps the repertoire of each side, one PGN game tree per side in the data folder's repertoires
 * folder (white.pgn, black.pgn) wrapped in a ScoresheetIndex: NAG 238 marks an excluded (hidden)
 * reply of the opponent, NAG 237 a disabled move, a move's comment is its note. Edits stay in
 * memory, as pending edits of the side, until saveCurrent writes the file; importing writes at
 * once. The service also holds what the repertoire screen shows: the side, the current line and
 * the cursor on it, and after every change it rebuilds the RepertoireTree, the review context and,
 * while the screen is active, the board. Its methods are called both inside dispatched tasks and
 * straight from RepertoireMode's executor, so they are synchronized and fire the changed models
 * themselves.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;
import it.chesslab.openingtree.OpeningMove;
import it.chesslab.openingtree.OpeningNode;
import it.chesslab.openingtree.OpeningTreeException;
import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.PgnWriter;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetMove;
import it.chesslab.scoresheet.ScoresheetPosition;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * I repertori dei due lati e la linea mostrata nella schermata del repertorio.
 */
public final class RepertoireService {

    /** Una posizione di apertura del lato, nell'elenco della schermata. */
    public static final class Item {

        private final String name;
        private final String fen;
        private final List<String> line;
        private final boolean available;

        Item(String name, String fen, List<String> line, boolean available) {
            this.name = name;
            this.fen = fen;
            this.line = line;
            this.available = available;
        }

        public String getName() {
            return name;
        }

        /** La posizione (FEN). */
        public String getRepertoireName() {
            return fen;
        }

        /** Se la posizione si raggiunge con le mosse del repertorio. */
        public boolean isAvailable() {
            return available;
        }
    }

    /** Un repertorio letto: il lato, le sue mosse e se il file si è letto. */
    public record LoadResult(Side side, int moves, boolean readable) {
    }

    @Inject
    private RepertoireTrainer trainer;

    @Inject
    private PositionBuilder board;

    @Inject
    private BookSelector books;

    @Inject
    private AnalysisCache cache;

    @Inject
    private OpeningPositionStore positions;

    private final Map<Side, ScoresheetIndex> documents = new EnumMap<>(Side.class);
    /** I lati con modifiche non salvate. */
    private final Set<Side> modified = EnumSet.noneOf(Side.class);
    /** I lati il cui file non si è letto: non si riscrive. */
    private final Set<Side> unreadable = EnumSet.noneOf(Side.class);
    /** La linea dell'ultima modifica non salvata di ogni lato. */
    private final Map<Side, List<String>> pendingLines = new EnumMap<>(Side.class);
    private Map<String, EvalScore> evals;

    private Side side = Side.WHITE;
    private List<String> line = new ArrayList<>();
    private int ply;
    private boolean opponentMoves;
    /** La posizione di apertura aperta, {@code null} se nessuna. */
    private String focus;

    /** Il file del repertorio del lato. */
    static File fileOf(Side side) {
        return new File(AppPaths.resolveDataFile(FolderNames.REPERTOIRES_FOLDER), side.label() + ".pgn");
    }

    /** Il repertorio del lato, letto dal file la prima volta. */
    public synchronized ScoresheetIndex loadIndex(Side side) {
        ScoresheetIndex index = documents.get(side);
        if (index == null) {
            Scoresheet document = null;
            File file = fileOf(side);
            try {
                document = file.isFile() ? PgnGames.readScoresheet(file) : null;
            } catch (IOException | InvalidPgnException e) {
                if (Log.isWarnEnabled()) {
                    Log.warnWithCause("Repertorio non letto: " + file.getAbsolutePath(), e);
                }
                unreadable.add(side);
                UiHandler.getInstance().showWarning("REPERTOIRE_UNREADABLE", Map.of("FILE", file.getAbsolutePath()));
            }
            index = new ScoresheetIndex(side.getColor(), document != null ? document : new Scoresheet());
            documents.put(side, index);
        }
        return index;
    }

    /** Vero se il lato ha un repertorio salvato. */
    public synchronized boolean hasTree(Side side) {
        return fileOf(side).isFile();
    }

    public synchronized boolean isLoaded(Side side) {
        return documents.containsKey(side);
    }

    /** Mostra il repertorio del lato; {@code readDurable} lo rilegge dal file se non ha modifiche. */
    public synchronized void load(Side side, boolean readDurable) {
        if (readDurable && !modified.contains(side)) {
            documents.remove(side);
            unreadable.remove(side);
        }
        show();
    }

    /** Il lato e la linea da mostrare; {@code null} lascia quelli attuali. */
    public synchronized void storeLine(Side side, List<String> moves) {
        if (side != null) {
            this.side = side;
        }
        if (moves != null) {
            line = new ArrayList<>(moves);
            ply = line.size();
            focus = null;
        }
        trainer.setRepertoire(this.side);
    }

    /** Passa al repertorio del lato, dalla posizione iniziale. */
    public synchronized void selectBook(Side side) {
        if (side != this.side) {
            this.side = side;
            line = new ArrayList<>();
            ply = 0;
            focus = null;
        }
        show();
    }

    /** Cambia modalità; lasciando la costruzione salva le modifiche del lato. */
    public synchronized void setMode(RepertoireTrainer.Mode mode) {
        if (trainer.getMode() == RepertoireTrainer.Mode.BUILD && mode != RepertoireTrainer.Mode.BUILD) {
            saveCurrent();
        }
        trainer.setMode(mode);
        show();
    }

    /**
     * Gioca la mossa (SAN) nella posizione al cursore. Se la posizione è nel repertorio la mossa vi
     * è aggiunta (o ripresa se esclusa); fuori dal repertorio una mossa della scacchiera allunga
     * solo la linea, una mossa scelta dall'elenco ({@code candidate}) è rifiutata.
     */
    public synchronized RepertoireChange.ChangeResult applyMove(String san, boolean candidate) {
        ScoresheetIndex index = loadIndex(side);
        CompletePosition position = positionAt(ply);
        Move move;
        try {
            move = Resolver.getMoveFromNotation(position, san);
        } catch (IllegalNotationException e) {
            return RepertoireChange.ChangeResult.NONE;
        }
        RepertoireChange.ChangeResult result;
        if (index.isMoveAccepted(position, san)) {
            result = RepertoireChange.ChangeResult.FOLLOWED;
        } else if (index.containsPosition(position)) {
            CompletePosition child = new CompletePosition(position);
            Resolver.executeMove(child, move);
            // Adds the move, or shows it again when it was an excluded reply.
            index.addOrRestoreMove(position, san, move.getShortNotation(), child.getFen());
            result = RepertoireChange.ChangeResult.ADDED;
        } else {
            result = candidate ? RepertoireChange.ChangeResult.NONE : RepertoireChange.ChangeResult.FOLLOWED;
        }
        if (result != RepertoireChange.ChangeResult.NONE) {
            // The rest of the line stays when the move is the one it already follows.
            if (ply >= line.size() || !line.get(ply).equals(san)) {
                line = new ArrayList<>(line.subList(0, ply));
                line.add(san);
            }
            ply++;
            if (result == RepertoireChange.ChangeResult.ADDED) {
                markModified();
            }
        }
        show();
        return result;
    }

    /** Toglie dal repertorio la mossa della posizione al cursore, con tutto ciò che la segue. */
    public synchronized void deleteNode(String move) {
        if (loadIndex(side).removeChildMove(positionAt(ply), move)) {
            if (ply < line.size() && line.get(ply).equals(move)) {
                line = new ArrayList<>(line.subList(0, ply));
            }
            markModified();
        }
        show();
    }

    /**
     * Disattiva o riattiva, esclude o riprende la mossa della posizione {@code fen}, o della
     * posizione al cursore se {@code fen} è {@code null}.
     */
    public synchronized void applyChange(RepertoireChange.ChangeType type, String move, String fen) {
        ScoresheetIndex index = loadIndex(side);
        CompletePosition position = fen == null ? positionAt(ply) : new CompletePosition(fen);
        boolean changed;
        switch (type) {
            case TOGGLE -> changed = index.toggleMarked(position, move);
            case EXCLUDE -> {
                try {
                    Move excluded = Resolver.getMoveFromNotation(position, move);
                    CompletePosition child = new CompletePosition(position);
                    Resolver.executeMove(child, excluded);
                    changed = index.addHiddenMove(position, move, excluded.getShortNotation(), child.getFen());
                } catch (IllegalNotationException e) {
                    changed = false;
                }
            }
            case INCLUDE -> changed = index.removeMove(position, move);
            default -> changed = false;
        }
        if (changed) {
            markModified();
        }
        show();
    }

    /** Chiede e salva la nota della mossa della posizione al cursore. */
    public void addNote(String move) {
        CompletePosition position;
        String note;
        synchronized (this) {
            position = positionAt(ply);
            note = loadIndex(side).getComment(position, move);
        }
        // Asked outside the lock: the dialog waits for the user.
        String text = ChessController.getInstance().askText(FenUtils.toFigurine(move), note);
        if (text == null) {
            return;
        }
        synchronized (this) {
            if (loadIndex(side).setComment(position, move, text)) {
                markModified();
            }
            show();
        }
    }

    /** Salva il repertorio del lato mostrato. */
    public synchronized void saveCurrent() {
        if (!modified.contains(side)) {
            return;
        }
        try {
            write(side);
        } catch (RepertoireSaveException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Repertorio non salvato", e);
            }
            UiHandler.getInstance().showWarning("REPERTOIRE_SAVE_FAILED", Map.of("FILE", fileOf(side).getAbsolutePath()));
        }
        show();
    }

    /** Scarta le modifiche non salvate del lato mostrato. */
    public synchronized void cancelEdit() {
        documents.remove(side);
        modified.remove(side);
        unreadable.remove(side);
        pendingLines.remove(side);
        trainer.addChange();
        show();
    }

    /** Rilegge dai file i repertori, scartando le modifiche non salvate. */
    public synchronized void reload() {
        documents.clear();
        modified.clear();
        unreadable.clear();
        pendingLines.clear();
        evals = null;
        trainer.addChange();
        show();
    }

    /** Torna alla posizione iniziale con la linea vuota. */
    public synchronized void clearLine() {
        line = new ArrayList<>();
        ply = 0;
        focus = null;
        show();
    }

    /**
     * Unisce al repertorio del lato mostrato le partite dei file PGN e lo salva.
     */
    public synchronized ImportResult importFiles(File[] files) throws RepertoireSaveException {
        ScoresheetIndex index = loadIndex(side);
        int[] counts = new int[2];
        for (File file : files) {
            try {
                PgnGames.forEachGame(file, game -> {
                    counts[0]++;
                    counts[1] += index.mergeScoresheet(game);
                });
            } catch (IOException | InvalidPgnException e) {
                throw new RepertoireSaveException(RepertoireSaveException.SaveReason.SAVE_REFUSED,
                        "PGN non letto: " + file.getAbsolutePath(), e);
            }
        }
        if (counts[1] > 0) {
            markModified();
            write(side);
        }
        show();
        return new ImportResult(counts[0], counts[1]);
    }

    public synchronized void goBack() {
        goToPly(ply - 1);
    }

    public synchronized void goForward() {
        goToPly(ply + 1);
    }

    public synchronized void goToPly(int ply) {
        this.ply = Math.max(0, Math.min(ply, line.size()));
        show();
    }

    /** Mostra la linea, fino all'ultima mossa. */
    public synchronized void navigateLine(List<String> moves) {
        line = new ArrayList<>(moves);
        ply = line.size();
        show();
    }

    /** Torna alla costruzione e mostra la linea. */
    public synchronized void buildLine(List<String> moves) {
        trainer.setMode(RepertoireTrainer.Mode.BUILD);
        navigateLine(moves);
    }

    /** Mostra o nasconde le risposte dell'avversario del libro. */
    public synchronized void toggleOpponentMoves() {
        opponentMoves = !opponentMoves;
        show();
    }

    /**
     * Apre la posizione di apertura {@code fen} sulla linea del repertorio che la raggiunge;
     * {@code force} la apre sulla linea salvata con la posizione anche quando il repertorio non la
     * raggiunge.
     */
    public synchronized void openRepertoire(String fen, boolean force) {
        List<String> path = RepertoireTreeUtil.buildPositionIndex(loadIndex(side)).findMovePath(fen);
        if (path == null && force) {
            for (OpeningEntry entry : positions.getPositions()) {
                if (FenKeys.key(entry.getLabel()).equals(FenKeys.key(fen)) && entry.getLevel() == side.getColor()) {
                    path = entry.getTags();
                }
            }
        }
        focus = fen;
        if (path != null) {
            line = new ArrayList<>(path);
            ply = line.size();
        }
        show();
    }

    /** Lascia la posizione di apertura aperta e torna all'inizio della linea. */
    public synchronized void openDefault() {
        focus = null;
        ply = 0;
        show();
    }

    /** Ricostruisce quanto la schermata mostra. */
    public synchronized void refresh() {
        show();
    }

    /** Svuota quanto la schermata mostra; i repertori e la linea restano. */
    public synchronized void reset() {
        trainer.setTree(null, null);
    }

    /**
     * I conteggi della posizione di apertura, {@link OpeningStats#EMPTY} se il repertorio del suo
     * lato non la contiene: i risultati delle partite del libro del lato da lì, visti dal lato, e
     * quanto il repertorio risponde (dove tocca al lato, o senza libro: 1 se ha una mossa, 0 se
     * no; dove tocca all'avversario, la quota delle partite del libro con una risposta preparata).
     * Padronanza e mosse da ripassare vengono dal ripasso.
     */
    public synchronized OpeningStats convertEntry(OpeningEntry entry) {
        Side entrySide = Side.fromIndex(entry.getLevel() == 0 ? 0 : 1);
        ScoresheetPosition node = loadIndex(entrySide).getPosition(entry.getLabel());
        if (node == null) {
            return OpeningStats.EMPTY;
        }
        CompletePosition position = new CompletePosition(entry.getLabel());
        OpeningNode book;
        try {
            book = cache.bookNode(books.selectionFor(entrySide), position);
        } catch (OpeningTreeException e) {
            book = null;
        }
        long games = book == null ? 0 : book.getN();
        long white = games == 0 ? 0 : book.getWhiteWins();
        long draws = games == 0 ? 0 : book.getDraws();
        double completion = 0.0;
        if (games == 0 || position.getActiveColor() == entrySide.getColor()) {
            completion = visibleMoves(node) > 0 ? 1.0 : 0.0;
        } else {
            for (OpeningMove move : book.getMoves()) {
                ScoresheetPosition child = node.getChildByNotation(move.getNotation());
                if (child != null && !ScoresheetIndex.isPlaceholder(child.getParentMove())) {
                    completion += (double) move.getN() / games;
                }
            }
        }
        // Dal ripasso: le mosse del lato da lì in scadenza, e la quota di quelle ripassate e non in scadenza.
        Set<FenKeys> keys = RepertoireTreeUtil.buildPositionIndex(loadIndex(entrySide)).collectMovesFrom(entry.getLabel());
        RepertoireWriter cards = EventDispatcher.getInstance().getContext().getBean(RepertoireWriter.class);
        int toReview = 0;
        for (FenKeys key : keys) {
            if (cards.entry(key).card().isDue(java.time.LocalDate.now())) {
                toReview++;
            }
        }
        long known = keys.stream().filter(key -> !cards.entry(key).card().isNew()).count() - toReview;
        double mastery = keys.isEmpty() ? 0.0 : (double) known / keys.size();
        return entrySide == Side.WHITE
                ? new OpeningStats(white, draws, games - white - draws, completion, mastery, toReview)
                : new OpeningStats(games - white - draws, draws, white, completion, mastery, toReview);
    }

    /** Il repertorio del lato di nome {@code name} ("white" o "black"), letto dal file la prima volta. */
    public synchronized LoadResult loadRepertoire(String name) {
        Side named = Side.valueOf(name.toUpperCase(java.util.Locale.ROOT));
        ScoresheetIndex index = loadIndex(named);
        return new LoadResult(named, RepertoireTreeUtil.listSideMoves(index).size(), !unreadable.contains(named));
    }

    /**
     * La posizione di apertura del lato mostrato di nome {@code name}, {@code null} se non c'è;
     * disponibile se il repertorio la raggiunge con la linea salvata, o anche per trasposizione.
     */
    public synchronized Item loadItem(String name, boolean transpositions) {
        ScoresheetIndex index = loadIndex(side);
        for (OpeningEntry entry : positions.getPositions()) {
            if (entry.getLevel() == side.getColor() && entry.getKey().equals(name)) {
                ScoresheetPosition node = index.getScoresheet().getRootPosition();
                for (String san : entry.getTags()) {
                    node = node == null ? null : node.getChildByNotation(san);
                }
                boolean available = transpositions ? RepertoireTreeUtil.buildPositionIndex(index).containsFen(entry.getLabel())
                        : node != null;
                return new Item(entry.getKey(), entry.getLabel(), entry.getTags(), available);
            }
        }
        return null;
    }

    /** Vero se il repertorio del lato mostrato ha mosse; un file che non si legge non lo rende pronto. */
    public synchronized Boolean isReady() throws RepertoireSaveException {
        ScoresheetIndex index = loadIndex(side);
        if (unreadable.contains(side)) {
            throw new RepertoireSaveException(RepertoireSaveException.SaveReason.SAVE_REFUSED,
                    "Repertorio non letto: " + fileOf(side).getAbsolutePath(), null);
        }
        return !index.getScoresheet().getRootPosition().isLeaf();
    }

    /** Passa alla modalità col libro del lato mostrato e il motore della verifica indicati. */
    public synchronized void applyMode(RepertoireTrainer.Mode mode, String bookName, String engineName)
            throws RepertoireSaveException {
        RepertoireConfig config = books.selectionFor(side);
        books.saveBook(side, new RepertoireConfig(bookName, config.filter(), config.coverage()));
        try {
            EventDispatcher.getInstance().getContext().getBean(ExternalSettings.class).setSetting("REPERTOIRE_TEST_ENGINE", engineName);
        } catch (IOException e) {
            throw new RepertoireSaveException(RepertoireSaveException.SaveReason.SAVE_FAILED, "Motore della verifica non salvato", e);
        }
        setMode(mode);
    }

    /** La posizione al cursore (FEN). */
    public synchronized String getFen() {
        return positionAt(ply).getFen();
    }

    /** Le mosse (SAN) dalla radice al cursore. */
    public synchronized List<String> getMoveList() {
        return new ArrayList<>(line.subList(0, ply));
    }

    private void markModified() {
        modified.add(side);
        trainer.addChange();
        pendingLines.put(side, new ArrayList<>(line.subList(0, Math.min(ply, line.size()))));
    }

    private void write(Side side) throws RepertoireSaveException {
        File file = fileOf(side);
        if (unreadable.contains(side)) {
            throw new RepertoireSaveException(RepertoireSaveException.SaveReason.SAVE_REFUSED,
                    "Repertorio non letto, non si riscrive: " + file.getAbsolutePath(), null);
        }
        Scoresheet document = loadIndex(side).getScoresheet();
        try {
            // A tree without moves is no PGN game: the repertoire is empty without its file.
            if (document.getRootPosition().isLeaf()) {
                Files.deleteIfExists(file.toPath());
            } else {
                File folder = file.getParentFile();
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("Impossibile creare la cartella " + folder.getAbsolutePath());
                }
                AtomicFiles.writeAtomically(file, "repertoire-", output -> {
                    try (PgnWriter writer = new PgnWriter(output, "UTF-8")) {
                        writer.write(document);
                    }
                });
            }
        } catch (IOException e) {
            throw new RepertoireSaveException(RepertoireSaveException.SaveReason.REPERTOIRE_SAVE_FAILED,
                    "Repertorio non salvato: " + file.getAbsolutePath(), e);
        }
        modified.remove(side);
        pendingLines.remove(side);
    }

    /** La posizione dopo le prime {@code count} mosse della linea; la linea si ferma a una mossa illegale. */
    private CompletePosition positionAt(int count) {
        CompletePosition position = new CompletePosition(loadIndex(side).getScoresheet().getRootPosition().getFen());
        for (int i = 0; i < count && i < line.size(); i++) {
            try {
                Resolver.executeMove(position, Resolver.getMoveFromNotation(position, line.get(i)));
            } catch (IllegalNotationException e) {
                line = new ArrayList<>(line.subList(0, i));
                ply = Math.min(ply, i);
                break;
            }
        }
        return position;
    }

    /** Il nodo del libro del lato, {@code null} senza libro o se non si legge. */
    private OpeningNode bookNode(CompletePosition position) {
        try {
            return cache.bookNode(books.selectionFor(side), position);
        } catch (OpeningTreeException e) {
            if (Log.isDebugEnabled()) {
                Log.debug("Libro del repertorio non letto: " + e);
            }
            return null;
        }
    }

    /** La quota delle partite del libro con la mossa, {@code null} senza libro. */
    private static Double shareOf(OpeningNode book, String san) {
        if (book == null || book.getN() == 0) {
            return null;
        }
        for (OpeningMove move : book.getMoves()) {
            if (move.getNotation().equals(san)) {
                return move.getN() * 100.0 / book.getN();
            }
        }
        return 0.0;
    }

    private Map<String, EvalScore> evals() {
        if (evals == null) {
            File file = new File(AppPaths.resolveDataFile(FolderNames.REPERTOIRES_FOLDER), EvalStore.FILE_NAME);
            try {
                evals = EvalStore.load(file);
            } catch (IOException e) {
                if (Log.isWarnEnabled()) {
                    Log.warn("Valutazioni dei repertori non lette: " + e);
                }
                evals = new HashMap<>();
            }
        }
        return evals;
    }

    /** Ricostruisce linea, mosse della posizione e contesto, e la scacchiera se la schermata è attiva. */
    private void show() {
        ScoresheetIndex index = loadIndex(side);
        RepertoireConfig config = books.selectionFor(side);
        CompletePosition position = positionAt(0);
        CompletePosition current = new CompletePosition(position);
        Move last = null;
        List<RepertoireTree.MoveStatus> moves = new ArrayList<>();
        Set<Integer> branches = new HashSet<>();
        positionAt(line.size());
        ply = Math.min(ply, line.size());
        for (int i = 0; i < line.size(); i++) {
            String san = line.get(i);
            ScoresheetPosition node = index.getPosition(position.getFen());
            if (node != null && visibleMoves(node) > 1) {
                branches.add(i);
            }
            moves.add(new RepertoireTree.MoveStatus(san, i, statusOf(node, position, san, config)));
            Move move;
            try {
                move = Resolver.getMoveFromNotation(position, san);
            } catch (IllegalNotationException e) {
                // positionAt has already cut the line before any illegal move.
                throw new IllegalStateException(e);
            }
            Resolver.executeMove(position, move);
            if (i + 1 == ply) {
                current = new CompletePosition(position);
                last = move;
            }
        }

        List<RepertoireTree.LineStatus> next = new ArrayList<>();
        ScoresheetPosition node = index.getPosition(current.getFen());
        OpeningNode book = bookNode(current);
        Set<String> listed = new HashSet<>();
        if (node != null) {
            for (ScoresheetMove move : node.getMoves()) {
                listed.add(move.getNotation());
                if (!ScoresheetIndex.isPlaceholder(move)) {
                    next.add(new RepertoireTree.LineStatus(move.getNotation(),
                            ScoresheetIndex.isMarked(move) ? RepertoireTree.LineStatus.Status.DISABLED : RepertoireTree.LineStatus.Status.SAVED,
                            index.getComment(current, move.getNotation()), shareOf(book, move.getNotation()),
                            evals().get(EvalStore.key(current.getFen(), move.getShortNotation()))));
                }
            }
            // The book's moves are candidates where the side chooses, and the opponent's replies on request.
            if (book != null && (current.getActiveColor() == side.getColor() || opponentMoves)) {
                for (OpeningMove move : book.getMoves()) {
                    if (listed.add(move.getNotation())) {
                        next.add(new RepertoireTree.LineStatus(move.getNotation(), RepertoireTree.LineStatus.Status.CANDIDATE,
                                null, shareOf(book, move.getNotation()), null));
                    }
                }
            }
        }

        RepertoireTreeUtil.PositionIndex reachable = RepertoireTreeUtil.buildPositionIndex(index);
        List<RepertoireService.Item> entries = new ArrayList<>();
        int selected = -1;
        for (OpeningEntry entry : positions.getPositions()) {
            if (entry.getLevel() == side.getColor()) {
                if (focus != null && FenKeys.key(entry.getLabel()).equals(FenKeys.key(focus))) {
                    selected = entries.size();
                }
                entries.add(new Item(entry.getKey(), entry.getLabel(), entry.getTags(), reachable.containsFen(entry.getLabel())));
            }
        }
        List<String> pending = pendingLines.get(side);
        trainer.setRepertoire(side);
        trainer.setTree(new RepertoireTree(current.getFen(), moves, ply, branches, next, opponentMoves,
                        RepertoireTreeUtil.listSideMoves(index).size()),
                new RepertoireTrainer.ReviewContext(modified.contains(side), pending,
                        line.subList(0, ply).equals(pending), entries, selected));
        BaseComponent active = ModeManager.getActiveMode();
        if (active != null && "REPERTOIRE".equals(active.getName()) && trainer.getMode() == RepertoireTrainer.Mode.BUILD) {
            board.setGameState(current, last == null ? null : new int[] {last.getFromSquare(), last.getToSquare()},
                    last, null, null, null);
            board.setOrientation(side.getColor());
            board.firePendingChanges();
        }
        trainer.firePendingChanges();
    }

    private static int visibleMoves(ScoresheetPosition node) {
        int count = 0;
        for (ScoresheetMove move : node.getMoves()) {
            if (!ScoresheetIndex.isPlaceholder(move)) {
                count++;
            }
        }
        return count;
    }

    /** Lo stato della mossa della linea giocata nella posizione, di nodo {@code node} se è nel repertorio. */
    private RepertoireTree.MoveStatus.Status statusOf(ScoresheetPosition node, CompletePosition position, String san,
            RepertoireConfig config) {
        if (node != null) {
            ScoresheetPosition child = node.getChildByNotation(san);
            if (child != null) {
                return ScoresheetIndex.isPlaceholder(child.getParentMove())
                        ? RepertoireTree.MoveStatus.Status.EXCLUDED : RepertoireTree.MoveStatus.Status.PREPARED;
            }
            if (position.getActiveColor() != side.getColor()) {
                Double share = shareOf(bookNode(position), san);
                return share != null && share < config.coverage()
                        ? RepertoireTree.MoveStatus.Status.BELOW_THRESHOLD : RepertoireTree.MoveStatus.Status.GAP;
            }
        }
        return RepertoireTree.MoveStatus.Status.OUTSIDE;
    }
}
