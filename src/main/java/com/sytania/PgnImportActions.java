/*
 * Drives the import of the user's own games from a PGN file and supplies the text the import
 * dialogs show. importPgn checks the mode and player name, lets the user pick a file and refuses
 * files inside a data folder. It then reads a summary of player names, lets the controller turn
 * that into a result, and writes the fresh games. Reading and writing run as operations through
 * UiHandler. Each operation stores its output in a one-element array, because the anonymous
 * operation cannot assign an enclosing local. The public helpers format headings, name lists and
 * result counts, and load the games for one chosen name.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Import of own games from a PGN file: file choice, reading and writing with progress,
 * and text helpers for the import dialogs.
 */
public final class PgnImportActions {

    private PgnImportActions() { }

    public static void importPgn() {
        // Switch the library to the own-games page first.
        ExerciseNavigation.showInLibrary(LibraryState.LibraryPage.OWN_GAMES);

        var mode = ModeManager.getInstance().getCurrentMode();
        // Stops without any message unless library mode is active and a default player name
        // exists.
        if (!(mode instanceof LibraryMode) || PlayerNames.getDefaultPlayerName() == null) {
            return;
        }
        File file = UiHandler.getInstance().chooseFile("PGN_IMPORT_CHOOSE", null,
                new String[] {"*.pgn"}, new String[] {Messages.get("FILE_FILTER_PGN")});
        if (file == null) {
            return;
        }
        // A file that lies under a data root is refused with a warning that names that folder.
        File libraryRoot = DataFolders.findDataRoot(file);
        if (libraryRoot != null) {
            UiHandler.getInstance().showWarning("PGN_IMPORT_MANAGED",
                    Map.of("FOLDER", libraryRoot.getAbsolutePath()));
            return;
        }
        PgnImporter.MoveRequest request = readPgnSummary(file);
        // Null means reading failed, because request[0] is assigned only when readRequest returns
        // normally.
        if (request == null) {
            return;
        }
        if (request.getNames().isEmpty()) {
            UiHandler.getInstance().showInfo("PGN_IMPORT_NO_NAMES", Map.of("FILE", file.getName()));
            return;
        }
        PgnImporter.MoveResult result = ChessController.getInstance().requestMove(request);
        // A null result from the controller ends the import without writing anything.
        if (result == null) {
            return;
        }
        importGames(result);
    }

    /** Reads the PGN file (background, with progress) and returns the import request. */
    private static PgnImporter.MoveRequest readPgnSummary(File file) {
        PgnImporter.MoveRequest[] request = {null};
        AbstractOperation reading = new AbstractOperation(true, false) {
            @Override
            public OperationResult run(ProgressListener progress) {
                try {
                    request[0] = PgnImporter.readRequest(file, progress);
                    return OperationResult.success();
                } catch (IOException e) {
                    return new OperationResult(OperationResult.Status.ERROR, "PGN_IMPORT_READ_FAILED", e);
                }
            }
        };
        UiHandler.getInstance().runOperation(reading.setLabel("DIALOG_PGN_IMPORT_PROGRESS_TITLE"));
        return request[0];
    }

    /** Writes the games from the result (background, with progress), then dispatches a refresh task. */
    private static void importGames(PgnImporter.MoveResult result) {
        // Holds the write result for use after the operation, and stays null when writeResult
        // throws.
        WriteResult[] written = {null};
        // Whether the import was cancelled before all games were written.
        boolean[] canceled = {false};
        AbstractOperation writing = new AbstractOperation(true, false) {
            @Override
            public OperationResult run(ProgressListener progress) {
                try {
                    written[0] = PgnImporter.writeResult(result, progress);
                    // Read after writing has finished, so it records whether the user cancelled
                    // part-way through.
                    canceled[0] = progress.isCancelled();
                    return new OperationResult(OperationResult.Status.SUCCESS, "PGN_IMPORT_DONE", null,
                            Map.of("N", Messages.getPlural(written[0].getGames().size(), "COUNT_GAMES")));
                } catch (IOException e) {
                    return new OperationResult(OperationResult.Status.ERROR, "PGN_IMPORT_WRITE_FAILED", e);
                }
            }
        };
        UiHandler.getInstance().runOperation(writing.setLabel("DIALOG_PGN_IMPORT_PROGRESS_TITLE").setEnabled(true));
        // The refresh is dispatched whatever the outcome, including after a write error or a
        // cancel.
        EventDispatcher.getInstance().dispatch(new RefreshIndexTask());
        // The partial-import notice appears only when the user cancelled and at least one game was
        // written. For example, 40 written out of 1,200 fresh games reports both counts. A write
        // error leaves written[0] null, so the notice is skipped.
        if (canceled[0] && written[0] != null && !written[0].getGames().isEmpty()) {
            UiHandler.getInstance().showInfo("PGN_IMPORT_CANCELED", Map.of(
                    "GAMES", Messages.getPlural(written[0].getGames().size(), "COUNT_GAMES"),
                    "TOTAL", TextFormat.groupThousands(result.getFreshGames().size())));
        }
    }

    // ---- Player dialog helpers ----

    public static String heading(PgnImporter.MoveRequest request) {
        return Messages.getWithParams("PGN_IMPORT_HEADING", Map.of(
                "FILE", request.getFile().getName(),
                "N", Messages.getPlural(request.getGameCount(), "COUNT_GAMES")));
    }

    public static String[] nameItems(PgnImporter.MoveRequest request) {
        // Items keep the order of getNames, so a position chosen in the dialog can be passed
        // straight to loadGame as the index.
        return request.getNames().stream()
                .map(n -> Messages.getWithParams("PGN_IMPORT_NAME_ITEM",
                        Map.of("NAME", n.getName(), "N", Messages.getPlural(n.getCount(), "COUNT_GAMES"))))
                .toArray(String[]::new);
    }

    /** The name proposed in the player dialog: the one matching the PGN player name of the settings. */
    public static int countGames(PgnImporter.MoveRequest request) {
        return PgnImporter.countNewGames(request, Settings.getPgnPlayerName());
    }

    /** Reads the PGN games for the chosen name (background, with progress). */
    public static PgnImporter.MoveResult loadGame(PgnImporter.MoveRequest request, int index) {
        PgnImporter.MoveResult[] result = {null};
        AbstractOperation reading = new AbstractOperation(true, false) {
            @Override
            public OperationResult run(ProgressListener progress) {
                try {
                    // index must be a valid position in getNames. Only IOException is turned into
                    // an error result.
                    result[0] = PgnImporter.readGame(request, request.getNames().get(index).getName(), progress);
                    return OperationResult.success();
                } catch (IOException e) {
                    return new OperationResult(OperationResult.Status.ERROR, "PGN_IMPORT_READ_FAILED", e);
                }
            }
        };
        UiHandler.getInstance().runOperation(reading.setLabel("DIALOG_PGN_IMPORT_PROGRESS_TITLE"));
        return result[0];
    }

    /** Result statistics for display (only non-zero lines). */
    public static String summarize(PgnImporter.MoveResult result) {
        // Lines follow a fixed order and zero counts are dropped, so a result whose counts are all
        // zero yields an empty string.
        List<String> lines = new ArrayList<>();
        addCountLine(lines, "PGN_IMPORT_MINE", result.getMineCount());
        addCountLine(lines, "PGN_IMPORT_FRESH", result.getFreshGames().size());
        addCountLine(lines, "PGN_IMPORT_SAME", result.getSameCount());
        addCountLine(lines, "PGN_IMPORT_DIFFERENT", result.getDifferentCount());
        addCountLine(lines, "PGN_IMPORT_NO_DATE", result.getNoDateCount());
        addCountLine(lines, "PGN_IMPORT_NO_MOVES", result.getNoMovesCount());
        addCountLine(lines, "PGN_IMPORT_UNREADABLE", result.getUnreadableCount());
        return String.join("\n", lines);
    }

    private static void addCountLine(List<String> lines, String key, int count) {
        if (count > 0) {
            lines.add(Messages.getWithParams(key, Map.of("N", Messages.getPlural(count, "COUNT_GAMES"))));
        }
    }

    public static boolean hasNewGames(PgnImporter.MoveResult result) {
        // Accepts a null result and treats it as having no new games.
        return result != null && !result.getFreshGames().isEmpty();
    }

}
