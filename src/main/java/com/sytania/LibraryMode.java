/*
 * Acts on game records picked in a library list and turns each selection into work done elsewhere:
 * AnalysisMode opens games, GameDataStore reads and writes their files, and long jobs run as
 * AbstractOperation instances passed to UiHandler.runOperation. Every record is resolved to a file
 * in PgnGames.getGamesDirectory(). Most actions first check that those files exist and that none
 * is open in AppSettings. After a change a RefreshIndexTask is dispatched so the grid reads the data
 * again. Batch results are summed up in a single AnalysisMode.DialogBuilder dialog.
 */
package com.sytania;

import it.chesslab.chessboard.Position;
import it.chesslab.scoresheet.Scoresheet;
import it.ghero.commons.Validate;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Biblioteca delle partite. Nessuna scacchiera interattiva:
 * azioni sulle partite selezionate (copia del PGN, apertura, aggiunta
 * all'analisi, modifica dei dati, esportazione, eliminazione,
 * categoria di tempo).
 */
public final class LibraryMode extends BoardController {

    /**
     * Passed to the superclass as this mode's name, and reused by addToLibrary to request a return
     * to this mode.
     */
    public static final String LIBRARY_NAME = "LIBRARY";

    public LibraryMode() {
        super(LIBRARY_NAME);
    }

    /**
     * Reports the board as not interactive; together with the two overrides below that always
     * return IGNORE, board input has no effect in this mode.
     */
    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    protected Action computeAction(Position position, boolean activeBoard) {
        return Action.IGNORE;
    }

    @Override
    protected Action computeActionForIndex(Position position, int boardIndex) {
        return Action.IGNORE;
    }

    /**
     * Checks only that params is non-null and ignores its content. It then sets the shared
     * listener's move resolver to null, which clears any resolver a previous mode installed, and
     * dispatches a RefreshIndexTask.
     */
    @Override
    public void configure(Map<String, Object> params) {
        Validate.notNull(params);
        BoardListener.MoveResolver resolver = null;
        ChessController controller = ChessController.getInstance();
        controller.listener().setMoveResolver(resolver);
        EventDispatcher.getInstance()
            .dispatch(new RefreshIndexTask());
    }

    /**
     * Reloads the game list through ReloadLibraryTask every time the mode is shown, so files
     * changed while it was hidden appear.
     */
    @Override
    protected void onShow() {
        EventDispatcher.getInstance()
            .dispatch(new ReloadLibraryTask());
    }

    /**
     * Se la selezione indica una sola partita la apre nell'analisi;
     * altrimenti aggiunge le partite all'analisi.
     */
    public void placeGames(List<GameRecord2> allGames, 
        List<GameRecord2> selectedGames) {
        // A non-negative result means the selection is a single game, and its index in allGames is
        // passed with allGames to AnalysisMode.openLibraryGame. Otherwise only the selected games
        // go to addToLibrary.
        int singleIndex = GameSelection
            .indexOfSingle(selectedGames, allGames);
        if (singleIndex >= 0) {
            AnalysisMode.openLibraryGame(allGames, singleIndex);
            return;
        }
        addToLibrary(selectedGames);
    }

    /**
     * Aggiunge le partite all'analisi (con controllo dei file mancanti).
     * Se l'analisi è partita ed è la modalità corrente, ma non tutte le
     * partite sono aperte, torna alla biblioteca.
     */
    public void addToLibrary(List<GameRecord2> games) {
        // With an empty list no analysis is started and no missing-file message appears.
        if (games.isEmpty()) {
            return ;
        }
        // checkFilesPresent returns true when at least one file is missing, after it has already
        // warned the user and refreshed, so this method only needs to stop.
        if (checkFilesPresent(games)) {
            return ;
        }
        Map<String, Object> params = new HashMap<>();
        // Analysis receives files rather than records, under the LIBRARY_GAMES key, in the same
        // order as games.
        params.put("LIBRARY_GAMES", toFiles(games));
        boolean started = AnalysisMode.startAnalysis(params);
        ModeManager manager = ModeManager.getInstance();
        // Applies only when startAnalysis reports success and analysis is the current mode. If
        // some of the games are not among the open files, control returns to the library instead
        // of staying in a partial analysis.
        if (started && manager.getCurrentMode() instanceof AnalysisMode
            && !allGamesOpen(games)) {
            manager.requestMode(LIBRARY_NAME);
        }
    }

    /**
     * Aggiunge le partite all'analisi e, se sono aperte tutte,
     * torna alla revisione.
     */
    public void addAndRefresh(List<GameRecord2> games) {
        // Must run first, because addToLibrary may already have switched back to the library; the
        // instanceof test below then fails and no review starts.
        addToLibrary(games);
        ModeManager manager = ModeManager.getInstance();
        if (manager.getCurrentMode() instanceof AnalysisMode openedMode) {
            // The isEmpty guard is needed because allGamesOpen returns true for an empty list, as
            // allMatch does on an empty stream.
            if (!games.isEmpty() && allGamesOpen(games)) {
                openedMode.reviewGames();
            }
        }
    }

    /**
     * Copia il PGN completo della partita singola selezionata.
     */
    public void copyGamePgn(List<GameRecord2> selectedGames) {
        // If more or fewer than one game is selected, nothing happens.
        if (!GameQueries.isSingleGame(selectedGames)) {
            return ;
        }
        if (checkFilesPresent(selectedGames)) {
            return ;
        }
        try {
            UiHandler.getInstance()
                .copyToClipboard(GameDataStore.pgnOf(
                    selectedGames.getFirst()));
        } catch (IOException exception) {
            // A read failure is logged only when warnings are enabled, but the user always gets
            // the OWN_GAMES_COPY_FAILED message.
            if (Log.isWarnEnabled()) {
                Log.warn("PGN della partita non copiato "
                    + selectedGames.getFirst()
                    .name() + ": " + exception);
            }
            UiHandler.getInstance()
                .showErrorDetails("OWN_GAMES_COPY_FAILED", null);
        }
    }

    /**
     * Modifica i dati della partita singola selezionata e li salva.
     */
    public void saveGameData(List<GameRecord2> selectedGames) {
        if (!GameQueries.isSingleGame(selectedGames)) {
            return ;
        }
        GameRecord2 game = selectedGames.getFirst();
        AppSettings settings = EventDispatcher.getInstance().getContext()
            .getBean(AppSettings.class);
        // A game whose file is open in the app is not edited, so the open copy and the saved data
        // cannot diverge.
        if (settings.isFileOpen(game.fileIn(PgnGames.getGamesDirectory()))) {
            UiHandler.getInstance().showMessage("OWN_GAMES_DATA_OPEN");
            return ;
        }
        if (checkFilesPresent(List.of(game))) {
            return ;
        }
        Scoresheet original;
        try {
            // On a read error the method returns before any dialog appears, and no refresh is
            // dispatched.
            original = GameDataStore.readScoresheet(game);
        } catch (IOException exception) {
            if (Log.isWarnEnabled()) {
                Log.warn("Dati della partita non letti " + game.name()
                        + ": " + exception);
            }
            UiHandler.getInstance().showErrorDetails("OWN_GAMES_DATA_FAILED", null);
            return ;
        }
        // scoresheet and original refer to the same object, so edits made by the dialog land on it
        // directly.
        Scoresheet scoresheet = original;

        // An empty configured player name counts as no name, and that turns off the color check
        // below.
        String playerName = Settings.getPgnPlayerName().isEmpty()
            ? null
            : Settings.getPgnPlayerName();
        // True only with a player name and when either no player color is recorded or the name
        // already matches one of the players. For example, with a name set, a color recorded and
        // the name not among the players, the result is false and the loop ends after one dialog.
        boolean ensureColor = playerName != null
                && (PgnGames.getPlayerColorIndex(scoresheet) == null
                || PgnGames.getPlayerIndex(scoresheet, playerName) != null);

        // Snapshot taken before the first dialog; on each pass inheritPlayerColor copies the
        // player color from it onto the edited data.
        Scoresheet previous = scoresheet.getClone();

        // si ripete finché i dati non contengono il nome del giocatore;
        // se l'utente annulla non si salva nulla
        while (true) {
            // Receives the data and an owner name derived from it. A false result is treated as
            // the user cancelling, which leaves the file unchanged and sends no refresh.
            if (!ChessController
                .getInstance().isValidScoresheet(scoresheet,
                AnalysisMode.ownerNameFor(scoresheet, playerName))) {
                return ;
            }
            PgnGames.inheritPlayerColor(scoresheet, previous);
            if (!ensureColor) {
                break;
            }
            // Fills the player names from playerName before checking. If the name is then found,
            // the player's color is set from it and the loop ends.
            AnalysisMode.fillPlayerNames(scoresheet, playerName);
            if (GameDataChecks.hasPlayerName(scoresheet, playerName)) {
                PgnGames.setPlayerColorByName(scoresheet, playerName);
                break;
            }
            // If the name is still missing, the user is told which name is expected and the dialog
            // opens again on the same data.
            UiHandler.getInstance().showMessage(
                "OWN_GAME_DATA_MISSING",
                Map.of("NAME", playerName));
        }
        try {
            // Reached only after a confirmed edit; the RefreshIndexTask below is dispatched whether or
            // not the write succeeds.
            GameDataStore.writeScoresheet(game, scoresheet);
        } catch (IOException exception) {
            if (Log.isWarnEnabled()) {
                Log.warn("Dati della partita non scritti " + game.name()
                        + ": " + exception);
            }
            UiHandler.getInstance().showErrorDetails("OWN_GAMES_DATA_FAILED", null);
        }
        EventDispatcher.getInstance().dispatch(new RefreshIndexTask());
    }

    /**
     * Verifica che ogni partita abbia il proprio file. Se ne manca
     * almeno una avvisa l'utente, aggiorna la griglia e restituisce
     * {@code true}.
     */
    private static boolean checkFilesPresent(List<GameRecord2> games) {
        // A record counts as present only if its path in the games directory is a regular file, so
        // a directory or a missing path fails. For an empty list allMatch is true, so the result
        // is false and no message appears.
        boolean complete = games.stream().allMatch(game ->
            game.fileIn(PgnGames.getGamesDirectory()).isFile());
        if (complete) {
            return false;
        }
        UiHandler.getInstance().showMessage("OWN_GAME_FILE_MISSING");
        EventDispatcher.getInstance()
            .dispatch(new RefreshIndexTask());
        return true;
    }

    /**
     * Esporta le partite selezionate in un file PGN scelto dall'utente,
     * purché non si trovi in una cartella dati gestita.
     */
    public void exportGames(List<GameRecord2> games) {
        // The two arrays pair the pattern *.pgn with its localized label. A null return means the
        // user cancelled.
        File file = UiHandler.getInstance().saveFile(
            "OWN_GAMES_EXPORT_FILE", null, new String[] { "*.pgn" },
            new String[] { Messages.get("FILE_FILTER_PGN") });
        if (file == null) {
            return ;
        }
        // A non-null result is the managed data folder that contains the chosen file. Exporting
        // there is refused, and the folder's absolute path is shown.
        File managed = DataFolders.findDataRoot(file);
        if (managed != null) {
            UiHandler.getInstance().showWarning(
                "OWN_GAMES_EXPORT_MANAGED",
                Map.of("FOLDER", managed.getAbsolutePath()));
            return ;
        }
        AbstractOperation operation = new AbstractOperation(true,
            true) {

            @Override
            public OperationResult run(ProgressListener progress) {
                try {
                    GameDataStore.ExportResult result = GameDataStore
                        .exportPgn(games, file, progress);
                    // A null result is reported as plain success, without the count message.
                    if (result == null) {
                        return OperationResult.success();
                    }
                    // For example, 40 exported and 0 skipped uses OWN_GAMES_EXPORTED. With 40
                    // exported and 3 skipped, the key is the plural form of
                    // OWN_GAMES_EXPORTED_SKIPPED chosen for 3, and N is 3 formatted by
                    // groupThousands.
                    String messageKey = result.skipped() == 0
                        ? "OWN_GAMES_EXPORTED"
                        : ValueText.pluralKey(
                        "OWN_GAMES_EXPORTED_SKIPPED",
                        result.skipped());
                    return new OperationResult(
                        OperationResult.Status.SUCCESS, messageKey,
                        null,
                        Map.of("GAMES", Messages.getPlural(result.exported(),
                            "COUNT_GAMES"),
                            "FILE", file.getName(),
                            "N", TextFormat.groupThousands(result.skipped())));
                } catch (IOException exception) {
                    // An IO error becomes an ERROR result that carries the exception and the file
                    // name, so the operation runner reports the failure instead of the error being
                    // thrown.
                    return new OperationResult(
                        OperationResult.Status.ERROR,
                        "OWN_GAMES_EXPORT_FAILED",
                        exception, Map.of("FILE", file.getName()));
                }
            }
        };
        UiHandler.getInstance().runOperation(
            operation.setLabel("DIALOG_OWN_GAMES_EXPORT_PROGRESS_TITLE")
            .setEnabled(true));
    }

    /**
     * Elimina le partite selezionate. Se anche una sola è aperta nell'
     * app, si ferma subito e non cancella nulla. Altrimenti, dopo
     * conferma, le elimina, aggiorna la griglia e riepiloga annullamenti
     * e fallimenti in un'unica finestra.
     */
    public void deleteGames(List<GameRecord2> games) {
        AppSettings settings = EventDispatcher.getInstance().getContext()
            .getBean(AppSettings.class);
        // Checks every file for being open before asking for confirmation; a single open file
        // stops the whole delete with nothing removed.
        for (File file : toFiles(games)) {
            if (settings.isFileOpen(file)) {
                UiHandler.getInstance()
                    .showMessage("OWN_GAMES_DELETE_OPEN");
                return ;
            }
        }
        Map<String, String> values = Map.of("GAMES",
            Messages.getPlural(games.size(), "COUNT_GAMES"));
        if (!UiHandler.getInstance()
            .askYesNo("OWN_GAMES_DELETE", values, true)) {
            return ;
        }
        // The one-element array lets the anonymous operation store its result where this method
        // can read it after runOperation returns.
        GameDataStore.DeleteResult[] resultHolder = { null };
        AbstractOperation operation = new AbstractOperation(true,
            true) {
            @Override
            public OperationResult run(ProgressListener progress) {
                resultHolder[0] = GameDataStore.deleteGames(games,
                    progress);
                // Returns plain success; the deleted, cancelled and failed counts are reported
                // from resultHolder below, not by the operation.
                return OperationResult.success();
            }
        };
        UiHandler.getInstance().runOperation(
            operation.setLabel("DIALOG_OWN_GAMES_DELETE_PROGRESS_TITLE"));
        // The refresh is sent before the result is read, so the grid updates even when no summary
        // follows.
        EventDispatcher.getInstance()
            .dispatch(new RefreshIndexTask());
        GameDataStore.DeleteResult result = resultHolder[0];
        // If no result was stored, the method ends without a dialog.
        if (result == null) {
            return ;
        }
        AnalysisMode.DialogBuilder dialog = new AnalysisMode.DialogBuilder();
        // The header appears only when a cancel came after some deletions. For example, cancelling
        // after 4 of 10 sets GAMES to the plural text for 4 and TOTAL to 10.
        if (result.cancelled() && result.deleted() > 0) {
            dialog.setHeader("OWN_GAMES_DELETE_CANCELED",
                Map.of("GAMES",
                Messages.getPlural(result.deleted(),
                    "COUNT_GAMES"),
                "TOTAL",
                TextFormat.groupThousands(
                    games.size())));
        }
        if (!result.failed().isEmpty()) {
            dialog.addMessage("OWN_GAMES_DELETE_FAILED",
                Map.of("GAMES",
                Messages.getPlural(result.failed().size(),
                    "COUNT_GAMES")));
        }
        dialog.show();
    }

    /**
     * Imposta la categoria di tempo (Bullet/Blitz/Rapid/Classic, o
     * nessuna) sulle partite OTB selezionate. Le partite non OTB
     * sono ignorate; se nessuna è OTB non fa nulla.
     */
    public void setTimeCategory(List<GameRecord2> games) {
        // The format must equal "OTB" exactly; all other games are dropped before any check or
        // count.
        File directory = PgnGames.getGamesDirectory();
        List<GameRecord2> otb = games.stream()
            .filter(game -> "OTB".equals(game.format()))
            .toList();
        if (otb.isEmpty()) {
            return ;
        }
        AppSettings settings = EventDispatcher.getInstance().getContext()
            .getBean(AppSettings.class);
        for (GameRecord2 game : otb) {
            // Only the OTB files are checked for being open.
            if (settings.isFileOpen(game.fileIn(directory))) {
                UiHandler.getInstance()
                    .showMessage("OWN_GAMES_TIME_CATEGORY_OPEN");
                return ;
            }
        }
        // Index-aligned with the first five choice labels: 0 Bullet, 1 Blitz, 2 Rapid, 3 Classic,
        // and 4 the empty string for no category.
        String[] values = new String[] {
            "Bullet", "Blitz", "Rapid", "Classic", ""
        };
        Map<String, String> valuesMap = Map.of("GAMES",
                Messages.getPlural(otb.size(), "COUNT_GAMES"));
        int choice = UiHandler.getInstance().showChoice(
            "OWN_GAMES_TIME_CATEGORY", valuesMap,
            new String[] { "OWN_GAMES_SPEED_BULLET",
            "OWN_GAMES_SPEED_BLITZ", "OWN_GAMES_SPEED_RAPID",
            "OWN_GAMES_SPEED_CLASSIC",
            "BUTTON_OWN_GAMES_TIME_CATEGORY_NONE",
            "DIALOG_CANCEL"
            });
        // Choice 5 is DIALOG_CANCEL and equals values.length, so it exits here along with any
        // negative result. For example, choice 1 writes "Blitz" and choice 4 writes "".
        if (choice < 0 || choice >= values.length) {
            return ;
        }
        String value = values[choice];
        // Uses the same holder pattern as deleteGames: the result is read after runOperation, and
        // null means there is nothing to summarize.
        GameDataStore.TimeCategoryResult[] holder = { null };
        AbstractOperation operation = new AbstractOperation(true,
            true) {
            @Override
            public OperationResult run(ProgressListener listener) {
                holder[0] = GameDataStore.setTimeCategory(otb, value,
                    listener);
                return OperationResult.success();
            }
        };
        UiHandler.getInstance().runOperation(operation.setLabel(
            "DIALOG_OWN_GAMES_TIME_CATEGORY_PROGRESS_TITLE"));
        EventDispatcher.getInstance()
            .dispatch(new RefreshIndexTask());
        GameDataStore.TimeCategoryResult result = holder[0];
        if (result == null) {
            return ;
        }
        AnalysisMode.DialogBuilder dialog = new AnalysisMode.DialogBuilder();
        // TOTAL counts only the OTB games, not the whole selection.
        if (result.cancelled() && result.changed() > 0) {
            dialog.setHeader("OWN_GAMES_TIME_CATEGORY_CANCELED",
                Map.of("GAMES",
                Messages.getPlural(result.changed(),
                    "COUNT_GAMES"),
                "TOTAL",
                TextFormat.groupThousands(otb.size())));
        }
        if (!result.failed().isEmpty()) {
            dialog.addMessage("OWN_GAMES_TIME_CATEGORY_FAILED",
                Map.of("GAMES",
                Messages.getPlural(result.failed().size(),
                    "COUNT_GAMES")));
        }
        dialog.show();
    }

    /**
     * Vero se ogni partita della lista è tra quelle aperte nell'app.
     */
    private static boolean allGamesOpen(List<GameRecord2> games) {
        AppSettings settings = EventDispatcher.getInstance().getContext()
            .getBean(AppSettings.class);
        // Returns true for an empty list, because allMatch on an empty stream is true.
        return Arrays.stream(toFiles(games))
            .allMatch(settings::isFileOpen);
    }

    /**
     * Keeps the order of games and resolves each record against the games directory as it is at
     * call time.
     */
    private static File[] toFiles(List<GameRecord2> games) {
        File directory = PgnGames.getGamesDirectory();
        return games.stream()
            .map(game -> game.fileIn(directory))
            .toArray(File[]::new);
    }
}
