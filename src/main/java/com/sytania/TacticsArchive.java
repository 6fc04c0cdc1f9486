/*
 * Makes the tactics archive available on demand. A pool-availability query decides whether
 * anything must be done. If it must, a labelled progress operation runs the loader service through
 * the UI handler, and then the query is asked again. A load failure becomes an ERROR result of the
 * operation rather than an exception for the caller, so that second query is what gives the
 * answer.
 */
package com.sytania;

/**
 * Availability of the tactics archive: {@link #ensureTacticsArchive} loads it through a progress
 * operation when it is missing, {@link #loadTacticsArchive} does the loading.
 */
public final class TacticsArchive {

    /** Azione scelta alla chiusura di un problema. */
    public enum ExitAction {
        NEXT, QUIT
    }

    private TacticsArchive() {
    }

    /**
     * Makes sure the tactics archive is available, loading it through a progress operation when
     * it is not; answers whether it is available afterwards.
     */
    public static boolean ensureTacticsArchive() {
        if (EventDispatcher.getInstance().query(new PoolAvailabilityTask())) {
            return true;
        }
        AbstractOperation operation = new AbstractOperation(false, false) {
            @Override
            public OperationResult run(ProgressListener listener) {
                try {
                    loadTacticsArchive();
                    return OperationResult.success();
                } catch (ArchiveException failure) {
                    return new OperationResult(OperationResult.Status.ERROR, "TACTICS_ARCHIVE_UNAVAILABLE", failure);
                }
            }
        };
        UiHandler.getInstance().runOperation(operation.setLabel("DIALOG_TACTICS_ARCHIVE_PROGRESS_TITLE"));
        // Asked again instead of reading the operation result, so a failed or incomplete load
        // returns false.
        return EventDispatcher.getInstance().query(new PoolAvailabilityTask());
    }

    /** Loads the tactics archive through its loader service. */
    public static void loadTacticsArchive() throws ArchiveException {
        EventDispatcher.getInstance().getContext().getBean(PuzzleCatalog.class).load();
    }
}
