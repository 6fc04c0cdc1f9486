/*
 * The opening-tree dialog's decisions: whether a name is free, the build of a new tree from PGN
 * (OpeningBookBuilder in its own process, with progress and cancel, each failure shown with its
 * message), the alert for a failed tree task, and which buttons the selected tree allows.
 */
package com.sytania;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Operazioni del dialogo degli alberi delle aperture.
 */
public final class TreeOps {

    /** Buttons enabled for the selected tree. */
    public record ButtonState(boolean canRemove, boolean canSetDefault) {
    }

    private TreeOps() {
    }

    /** Whether no tree of the list has the name (ignoring case). */
    public static boolean canImport(List<OpeningTree> trees, String name) {
        return trees.stream().noneMatch(tree -> tree.getName().equalsIgnoreCase(name));
    }

    /**
     * Builds the tree {@code target} from the PGN {@code source} in the folder {@code book} with the
     * given limits, showing the progress; a failure is shown with its message.
     *
     * @return {@code true} when the tree was built, {@code false} when it failed or was cancelled
     */
    public static boolean canImport(File source, File target, File book, String name,
            TreeImportDialog.BuildOptions options) {
        boolean[] built = {false};
        AbstractOperation building = new AbstractOperation(AbstractOperation.REQUIRED, true) {
            @Override
            public OperationResult run(ProgressListener progress) {
                if (!book.isDirectory() && !book.mkdirs()) {
                    return new OperationResult(OperationResult.Status.ERROR, "OPENING_TREES_BUILD_READ_FAILED", null,
                        Map.of("BOOK", name, "MESSAGE", book.getAbsolutePath()));
                }
                progress.setTitle(source.getName());
                progress.setMaximum(100);
                try {
                    built[0] = OpeningBookBuilder.buildOpeningBook(source, target, options.maxPly(), options.maxGames(),
                        options.minElo(), new OpeningBookBuilder.BuildListener() {
                            @Override
                            public void onProgress(int percent) {
                                progress.setProgress(percent);
                            }

                            @Override
                            public void onMessage(String message) {
                                progress.setTitle(message);
                            }
                        }, progress::isCancelled);
                    return OperationResult.success();
                } catch (BookBuildException e) {
                    return new OperationResult(OperationResult.Status.ERROR, "OPENING_TREES_BUILD_" + e.getReason(), e,
                        Map.of("BOOK", name, "MESSAGE", String.valueOf(e.getMessage())));
                }
            }
        };
        UiHandler.getInstance().runOperation(building.setLabel("DIALOG_OPENING_TREES_BUILD_TITLE"));
        return built[0];
    }

    /** The alert for a failed task on a new tree built from {@code source} into {@code target}. */
    public static AlertMessage errorMessage(OpeningTreeException2 ex, File source, File target) {
        return errorMessage(ex, OpeningTree2.nameOf(target), target);
    }

    /** The alert for a failed task on the tree {@code name} in {@code file}. */
    public static AlertMessage errorMessage(OpeningTreeException2 ex, String name, File file) {
        return new AlertMessage("OPENING_TREES_ERROR_" + ex.getType(),
            Map.of("BOOK", name, "FILE", file.getAbsolutePath()), ex.getType() != OpeningTreeException2.ErrorType.SAVE_FAILED);
    }

    /** Base trees and the tree in use can't be removed; only a tree without errors can become the default. */
    public static ButtonState buttonState(OpeningTree selected) {
        if (selected == null) {
            return new ButtonState(false, false);
        }
        return new ButtonState(selected.isRemovable() && (selected.hasError() || !selected.isInUse()),
            !selected.hasError() && !selected.isDefault());
    }
}
