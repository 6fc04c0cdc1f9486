/*
 * Drives the opening-repertoire screen. In BUILD mode, moves made on the board are added to the
 * repertoire; in PRACTICE mode they are checked against the expected answer. Keys and buttons
 * navigate lines or control practice. Most state lives in the injected RepertoireTrainer and
 * changes indirectly, through tasks sent to EventDispatcher or calls to repertoireService. Reloads
 * run on one static single-thread executor, so they run off the calling thread and in the order
 * requested. Any step that would leave an active practice session first goes through confirmLeave.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Position;
import it.chesslab.chessboard.Resolver;
import it.ghero.commons.Validate;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Modalità del repertorio di apertura: costruzione, navigazione e
 * ripasso delle linee.
 */
public final class RepertoireMode extends BoardController implements KeyHandler {

    public static final String REPERTOIRE_NAME = "REPERTOIRE";
    public static final String REPERTOIRE_KEY = "REPERTOIRE";
    public static final String LINE_KEY = "LINE";

    /** Comandi applicabili a una mossa del repertorio. */
    public enum RepertoireAction {
        NOTE,
        DISABLE,
        ENABLE,
        REMOVE,
        EXCLUDE,
        INCLUDE
    }

    /**
     * Shared by all instances; because it has one thread, queued reloads never overlap and run in
     * submission order.
     */
    private static final ExecutorService EXECUTOR =
        ConcurrencyUtil.newSingleThreadExecutor(
            RepertoireMode.class.getSimpleName());

    /**
     * All mode and state reads go through this field, so it must be injected before any method
     * here runs.
     */
    @Inject
    private RepertoireTrainer trainer;

    @Inject
    private RepertoireService repertoireService;

    public RepertoireMode() {
        super(REPERTOIRE_NAME);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void configure(Map<String, Object> params) {
        Validate.notNull(params);
        // Both values are cast unchecked; a missing key yields null, which is forwarded to
        // StoreLineTask as is.
        Side repertoire = (Side) params.get(REPERTOIRE_KEY);
        List<String> line = (List<String>) params.get(LINE_KEY);
        
        EventDispatcher.getInstance()
            .dispatch(new StoreLineTask(repertoire, line));
        // From now on, moves on the shared board listener go through resolveMove; the square
        // listener is removed.
        ChessController.getInstance().listener().setMoveResolver(new BoardListener.MoveResolver() {
            @Override
            public Move pieceMoved(int fromIndex, int toIndex) {
                return resolveMove(fromIndex, toIndex);
            }
        });
        ChessController.getInstance().listener().setSquareListener(null);
        refresh(true, false);
    }

    /** Ricarica il repertorio corrente sull'esecutore della modalità. */
    private void refresh(boolean readDurable, boolean interactive) {
        // The checks run when the task executes, not when it is queued, so a task queued before
        // the mode was hidden does nothing. Interactive reloads happen only in BUILD mode; for
        // example, goBack in PRACTICE queues a task that returns at once.
        EXECUTOR.execute(() -> {
            if (!isActive()
                || interactive && trainer.getMode()
                != RepertoireTrainer.Mode.BUILD) {
                return;
            }
            Side repertoire = trainer.getRepertoire();
            if (repertoire != null) {
                // readDurable is passed to load unchanged, and a null repertoire skips the load.
                repertoireService.load(repertoire, readDurable);
            }
        });
    }

    @Override
    protected void onShow() {
        refresh(true, false);
    }

    @Override
    public boolean isEnabled() {
        // May show the leave-practice confirmation and end the session as a side effect.
        return confirmLeave();
    }

    @Override
    public void onRefresh() {
        EventDispatcher.getInstance()
            .dispatch(new ResetTestTask());
    }

    private Move resolveMove(int fromIndex, int toIndex) {
        // The position comes from SelectedNameTask in PRACTICE, or from RepertoireNameTask in
        // BUILD only when a tree is loaded. In every other case fen stays null and the move is
        // refused.
        String fen = null;
        if (trainer.getMode() == RepertoireTrainer.Mode.PRACTICE) {
            fen = EventDispatcher.getInstance()
                .query(new SelectedNameTask());
        } else if (trainer.getMode() == RepertoireTrainer.Mode.BUILD
                && trainer.getTree() != null) {
            fen = EventDispatcher.getInstance()
                .query(new RepertoireNameTask());
        }
        if (fen == null) {
            return null;
        }
        CompletePosition position = new CompletePosition(fen);
        Move move = Resolver.getMove(position, fromIndex, 
            toIndex, false);
        if (move == null) {
            return null;
        }
        if (move.isPromotionUndefined()) {
            // Asks for the promotion piece for the side to move; -1 means the user cancelled, and
            // no move is made.
            int promotion = ChessController.getInstance()
                .nextIndex(position.getActiveColor());
            if (promotion == -1) {
                return null;
            }
            Resolver.completePromotionMove(position, move, promotion);
        }
        if (trainer.getMode() == RepertoireTrainer.Mode.PRACTICE) {
            // In practice a move is accepted only if CheckKeyTask confirms it, and the repertoire
            // is not changed.
            return EventDispatcher.getInstance()
                .dispatch(new CheckKeyTask(move.getNotation()))
                ? move : null;
        }
        // In BUILD the move is applied. NONE means nothing was added, so the board move is refused
        // and no reload is queued.
        boolean added = repertoireService.applyMove(move.getNotation(), false)
            != RepertoireChange.ChangeResult.NONE;
        if (added) {
            refresh(false, true);
        }
        return added ? move : null;
    }

    /** Seleziona il repertorio. */
    public void setRepertoire(Side selected) {
        // Choosing the current repertoire skips the confirmation. selected must not be null,
        // because equals is called on it.
        if (!selected.equals(trainer.getRepertoire())
            && !confirmLeave()) {
            return;
        }
        EventDispatcher.getInstance()
            .dispatch(new SelectBookTask(selected));
        refresh(true, false);
    }

    /** Imposta la modalità del repertorio. */
    public void setMode(RepertoireTrainer.Mode selected) {
        if (selected != trainer.getMode()
            && !confirmLeave()) {
            return;
        }
        // Evaluated before SetModeTask so that it describes the mode being left. It is true only
        // when going from BUILD to another mode, and then a reload with readDurable false follows.
        boolean autoSave = trainer.getMode() == RepertoireTrainer.Mode.BUILD
                && selected != RepertoireTrainer.Mode.BUILD;
        EventDispatcher.getInstance()
            .dispatch(new SetModeTask(selected));
        if (autoSave) {
            refresh(false, false);
        }
    }

    private boolean confirmLeave() {
        PracticeState state = trainer.getSession();
        // Only an active practice session, of kind SESSION, needs confirmation; with no session or
        // a summary the method returns true at once.
        if (state == null || state.getKind() != PracticeState.Kind.SESSION) {
            return true;
        }
        if (!UiHandler.getInstance()
            .askYesNo("CONFIRM_REPERTOIRE_PRACTICE_LEAVE")) {
            // Declining sends a RefreshTask to re-sync the UI and leaves the session running.
            EventDispatcher.getInstance()
                .dispatch(new RefreshTask());
            return false;
        }
        // Accepting ends the session before the caller goes on.
        EventDispatcher.getInstance()
            .dispatch(new PracticeActionTask(PracticeActionTask.ActionType.LEAVE));
        return true;
    }

    public void selectLine(int engineIndex) {
        EventDispatcher.getInstance()
            .dispatch(new ChooseEngineTask(engineIndex));
    }

    public void reloadTree() {
        repertoireService.reload();
    }

    /** Apre il PGN del repertorio nell'analisi. */
    public void analyzePgnFile() {
        RepertoireState2 state = trainer.getState();
        // Requires an existing regular file. trainer.getRepertoire() must also be non-null for the
        // orientation below.
        if (state == null || state.getFile() == null
            || !state.getFile().isFile()) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("PGN_FILES", new File[] { state.getFile() });
        // Orientation is 1 for a BLACK repertoire and 0 otherwise.
        params.put("COLOR_ORIENTATION",
            trainer.getRepertoire().equals(Side.BLACK) ? 1 : 0);
        AnalysisMode.startAnalysis(params);
    }

    /** Avvia una prova se è impostato il nome del giocatore. */
    public void openGamesTest() {
        // No default player name means no test is created, and CreateTestTask may still return
        // null.
        if (PlayerNames.getDefaultPlayerName() == null) {
            return;
        }
        GameInfo game = EventDispatcher.
            getInstance().dispatch(new CreateTestTask());
        if (game != null) {
            RepertoireTestMode.startTest(game);
        }
    }

    public void refreshCurrent() {
        if (!confirmLeave()) {
            return;
        }
        // Reloads only when the current repertoire is already loaded.
        if (repertoireService.isLoaded(trainer.getRepertoire())) {
            refresh(true, false);
        }
    }

    /** Importa nel repertorio le partite dei file PGN scelti (Repertorio › Importa). */
    public void importFiles() {
        File[] files = UiHandler.getInstance().chooseFiles("OPEN_PGN_FILE", null,
            new String[] { "*.pgn" }, new String[] { Messages.get("FILE_FILTER_PGN") });
        if (files == null || files.length == 0 || !confirmLeave()) {
            return;
        }
        try {
            ImportResult result = EventDispatcher.getInstance()
                .dispatch(new FileImportTask(files));
            UiHandler.getInstance().showInfo("REPERTOIRE_IMPORTED", Map.of(
                "GAMES", String.valueOf(result.games()), "MOVES", String.valueOf(result.moves())));
        } catch (RepertoireSaveException e) {
            UiHandler.getInstance().showWarning("REPERTOIRE_IMPORT_FAILED",
                Map.of("REASON", e.getMessage()));
        }
        refresh(true, false);
    }

    public void clearLine() {
        if (!confirmLeave()) {
            return;
        }
        repertoireService.clearLine();
        refresh(true, false);
    }

    public void selectMove(String move) {
        // Passes true here, whereas resolveMove passes false, then queues an interactive reload.
        repertoireService.applyMove(move, true);
        refresh(false, true);
    }

    public void cancelEdit() {
        repertoireService.cancelEdit();
    }

    public void deleteNode(String childMove) {
        repertoireService.deleteNode(childMove);
    }

    /** Disattiva o riattiva la mossa salvata. */
    public void toggleEnabled(String childMove) {
        repertoireService.applyChange(
            RepertoireChange.ChangeType.TOGGLE, childMove, null);
    }

    public void excludeMove(String childMove) {
        repertoireService.applyChange(
            RepertoireChange.ChangeType.EXCLUDE, childMove, null);
    }

    public void includeMove(String childMove) {
        repertoireService.applyChange(
            RepertoireChange.ChangeType.INCLUDE, childMove, null);
    }

    public void addNote(String childMove) {
        repertoireService.addNote(childMove);
    }

    /** Esegue il comando scelto sulla mossa indicata. */
    public void applyAction(RepertoireAction action,
        String targetMove) {
        switch (action) {
            case NOTE -> addNote(targetMove);
            // DISABLE and ENABLE both toggle; actionsForStatus decides which one is offered from
            // the saved status.
            case DISABLE, ENABLE -> toggleEnabled(targetMove);
            case REMOVE -> deleteNode(targetMove);
            case EXCLUDE -> excludeMove(targetMove);
            case INCLUDE -> includeMove(targetMove);
            default -> {
            }
        }
    }

    /** Restituisce i comandi validi per lo stato della mossa salvata. */
    public static List<RepertoireAction> actionsForStatus(RepertoireTree.LineStatus status) {
        // SAVED offers DISABLE, DISABLED offers ENABLE, and a candidate offers nothing.
        return switch (status.getStatus()) {
            case SAVED -> List.of(RepertoireAction.NOTE,
                RepertoireAction.DISABLE,
                RepertoireAction.REMOVE);
            case DISABLED -> List.of(RepertoireAction.NOTE,
                RepertoireAction.ENABLE,
                RepertoireAction.REMOVE);
            case CANDIDATE -> List.of();
        };
    }

    /** Restituisce i comandi validi per la mossa nella linea corrente. */
    public static List<RepertoireAction> actionsForLine(RepertoireTree.MoveStatus status,
            boolean building) {
        // Outside building no action is offered. For example, a GAP move while building offers
        // only EXCLUDE.
        if (!building) {
            return List.of();
        }
        return switch (status.getStatus()) {
            case PREPARED -> List.of(RepertoireAction.REMOVE);
            case EXCLUDED -> List.of(RepertoireAction.INCLUDE);
            case GAP, BELOW_THRESHOLD -> List.of(RepertoireAction.EXCLUDE);
            case OUTSIDE -> List.of();
        };
    }

    public void goToPosition(PracticeState.PracticeLine line) {
        if (!confirmLeave()) {
            return;
        }
        EventDispatcher.getInstance().dispatch(
            NavigationTask.ofBuildLine(line.getLine()));
    }

    /** Mostra l'elenco e apre la linea scelta o avvia il ripasso. */
    public void selectFromList() {
        List<Option> options = EventDispatcher.getInstance()
            .query(new LinesTask());
        RepertoireMistakesResult result
            = ChessController.getInstance().buildTree(options);
        // The index is checked against the range of options before use, so an out-of-range GO is
        // ignored. PRACTICE starts a session with the goal OFTEN_WRONG.
        if (result.getAction() == RepertoireMistakesResult.MistakeAction.GO
                && result.getIndex() >= 0
                && result.getIndex() < options.size()) {
            EventDispatcher.getInstance().dispatch(
                NavigationTask.ofBuildLine(
                    options.get(result.getIndex()).getLine()));
        } else if (result.getAction() == RepertoireMistakesResult.MistakeAction.PRACTICE) {
            startPractice(PracticeState.Goal.OFTEN_WRONG);
        }
    }

    public void goBack() {
        // The navigation task is dispatched first; the interactive reload that follows applies
        // only in BUILD mode.
        EventDispatcher.getInstance()
            .dispatch(NavigationTask.of(
                NavigationTask.NavigationKind.BACK));
        refresh(false, true);
    }

    public void goForward() {
        EventDispatcher.getInstance()
            .dispatch(NavigationTask.of(
                NavigationTask.NavigationKind.FORWARD));
        refresh(false, true);
    }

    public void goToMove(int ply) {
        EventDispatcher.getInstance()
            .dispatch(NavigationTask.ofPly(ply));
        refresh(false, true);
    }

    public void goToPreviousVariation() {
        RepertoireTree tree = trainer.getTree();
        // Does nothing without a tree or a previous variation.
        if (tree == null || tree.getPreviousMove() == null) {
            return;
        }
        EventDispatcher.getInstance().dispatch(
            NavigationTask.ofPly(tree.getPreviousMove().getPly()));
        refresh(false, true);
    }

    public void goToNextVariation() {
        RepertoireTree tree = trainer.getTree();
        if (tree == null || tree.getNextMove() == null) {
            return;
        }
        EventDispatcher.getInstance().dispatch(
            NavigationTask.ofPly(tree.getNextMove().getPly()));
        refresh(false, true);
    }

    public void saveCurrent() {
        // hasPendingEdit is checked first, so the confirmation appears only when there is
        // something to save.
        if (!hasPendingEdit() || !confirmLeave()) {
            return;
        }
        repertoireService.saveCurrent();
    }

    public boolean hasPendingEdit() {
        return trainer.getReview() != null
            && trainer.getReview().hasPendingEdit();
    }

    public void goToPendingMove() {
        if (!canGoToPending() || !confirmLeave()) {
            return;
        }
        EventDispatcher.getInstance().dispatch(
            NavigationTask.ofBuildLine(
                trainer.getReview().getLine()));
    }

    public boolean canGoToPending() {
        return trainer.getReview() != null
            && trainer.getReview().canGoToPending();
    }

    /** Sceglie una voce dell'elenco (indice da 1; 0 la deseleziona). */
    public void selectVariation(int oneBasedIndex) {
        RepertoireTrainer.ReviewContext review = trainer.getReview();
        if (review == null) {
            return;
        }
        int count = review.getEntries().size();
        // Example with 3 entries and review.getIndex() equal to 1: 2 is the current entry and only
        // refreshes, and 4 is out of range and refreshes. 3 opens the third entry if it is
        // available and confirmLeave agrees; 0 clears the selection.
        if (oneBasedIndex == 0) {
            clearVariation();
        } else if (oneBasedIndex <= 0 || oneBasedIndex > count
                || oneBasedIndex - 1 == review.getIndex()
                || !review.getEntries().get(oneBasedIndex - 1)
                    .isAvailable()) {
            // The RefreshTask re-syncs the list selection with the unchanged state.
            EventDispatcher.getInstance()
                .dispatch(new RefreshTask());
        } else if (confirmLeave()) {
            EventDispatcher.getInstance()
                .dispatch(new OpenRepertoireTask(
                review.getEntries().get(oneBasedIndex - 1)
                        .getRepertoireName(), true));
        }
    }

    private void clearVariation() {
        // Clearing needs a pending position and a confirmed leave; otherwise the UI is only
        // refreshed.
        if (!canGoToPending() || !confirmLeave()) {
            EventDispatcher.getInstance()
                .dispatch(new RefreshTask());
            return;
        }
        EventDispatcher.getInstance()
            .dispatch(new OpenRepertoireTask(null));
    }

    public void showHint() {
        EventDispatcher.getInstance().dispatch(new PracticeActionTask( PracticeActionTask.ActionType.HINT));
    }

    public void setPracticeIndex(int index) {
        EventDispatcher.getInstance().dispatch(new IntTask(index));
    }

    public void continuePractice() {
        EventDispatcher.getInstance().dispatch( new PracticeActionTask(PracticeActionTask.ActionType.CONTINUE));
    }

    public void leavePractice() {
        EventDispatcher.getInstance().dispatch( new PracticeActionTask( PracticeActionTask.ActionType.LEAVE));
    }

    public void backToList() {
        EventDispatcher.getInstance().dispatch( new PracticeActionTask( PracticeActionTask.ActionType.BACK_TO_LIST));
    }

    public void toggleOpponentMoves() {
        EventDispatcher.getInstance().dispatch( NavigationTask
            .of( NavigationTask.NavigationKind.TOGGLE_OPPONENT_MOVES));
    }

    private boolean handleEnter() {
        PracticeState state = trainer.getSession();
        if (state == null) {
            return false;
        }
        // Enter on a summary with a positive count starts practice with the goal MORE, and on a
        // paused card it continues. Otherwise the key is reported as not handled.
        if (state.getKind() == PracticeState.Kind.SUMMARY
                && state.getSummary() != null
                && state.getSummary().getCount() > 0) {
            startPractice(PracticeState.Goal.MORE);
            return true;
        }
        if (state.getKind() == PracticeState.Kind.SESSION
                && state.getCard() != null
                && state.getCard().getStatus()
                == PracticeState.Status.PAUSED) {
            continuePractice();
            return true;
        }
        return false;
    }

    public void startPractice(PracticeState.Goal goal) {
        EventDispatcher.getInstance()
            .dispatch(new StartPracticeTask(goal));
    }

    /** Gestisce i comandi da tastiera del repertorio. */
    @Override
    public boolean onKey(KeyAction key) {
        // In PRACTICE, the arrow, HOME and END keys move through a revealed card's moves using
        // setPracticeIndex.
        if (trainer.getMode()
                == RepertoireTrainer.Mode.PRACTICE) {
            PracticeState.Card card
                = trainer.getSession() == null
                ? null
                : trainer.getSession().getCard();
            if (key == KeyAction.ARROW_LEFT
                    && card != null && card.isRevealed() 
                    && card.getIndex() > 0) {
                setPracticeIndex(card.getIndex() - 1);
            } else if (key == KeyAction.ARROW_RIGHT
                    && card != null && card.isRevealed()
                    && card.canGoForward()) {
                setPracticeIndex(card.getIndex() + 1);
            } else if (key == KeyAction.HOME
                    && card != null && card.isRevealed()
                    && card.getIndex() > 0) {
                setPracticeIndex(0);
            } else if (key == KeyAction.END
                    && card != null && card.isRevealed()
                    && card.canGoForward()) {
                // Sets the index to the number of moves; for example, a card with 5 moves goes to
                // index 5, after the last move.
                setPracticeIndex(card.getMoves().size());
            } else if (key == KeyAction.ARROW_RIGHT) {
                continuePractice();
            } else if (key == KeyAction.ENTER) {
                return handleEnter();
            } else {
                return false;
            }
            return true;
        }
        RepertoireTree tree = trainer.getTree();
        // Outside practice the arrows always navigate; HOME and END need a tree that can move in
        // that direction.
        if (key == KeyAction.ARROW_LEFT) {
            goBack();
        } else if (key == KeyAction.ARROW_RIGHT) {
            goForward();
        } else if (key == KeyAction.HOME && tree != null
                && tree.canGoBack()) {
            goToMove(0);
        } else if (key == KeyAction.END && tree != null
                && tree.canGoForward()) {
            goToMove(tree.getMoves().size());
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    /**
     * Board actions are always ignored here, so moves take effect only through the resolver
     * installed in configure.
     */
    @Override
    protected Action computeAction(Position position, boolean activeBoard) {
        return Action.IGNORE;
    }

    @Override
    protected Action computeActionForIndex(Position position, int boardIndex) {
        return Action.IGNORE;
    }
}
