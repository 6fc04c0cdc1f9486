/*
 * Hands a finished opening-tree request back to the injected settings: the request id, the
 * position it was for, and either a result node or an error.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.openingtree.OpeningNode;
import it.chesslab.openingtree.OpeningTreeException;

public final class OpeningTreeTask extends SimpleEvent<Void> {

    @Inject
    private AppSettings settings;
    private final long i;
    private final CompletePosition pos;
    private final OpeningNode res;
    private final OpeningTreeException error;

    public OpeningTreeTask(long requestId, CompletePosition position, OpeningNode result, OpeningTreeException err) {
        i = requestId;
        pos = position;
        res = result;
        error = err;
    }

    public Void run() {
        settings.onOpeningTreeResult(i, pos, res, error);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // The second entry is "OK" when there is no error, else the cause's message, else the
        // error's own string form; pos must be non-null here.
        return new String[]{pos.getFen(), error == null ? "OK"
                : (error.getCause() != null ? error.getCause().getMessage() : String.valueOf(error))};
    }

    @Override
    public Void execute() {
        return run();
    }
}
