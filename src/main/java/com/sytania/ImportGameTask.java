/*
 * Carries every input of a game import and passes them unchanged to the injected settings: request
 * id, tree mode, start FEN, PGN text, discard string, branch moves, start index and checksum.
 */
package com.sytania;

import com.sytania.OpeningTreeState.OpeningTreeMode;

public final class ImportGameTask extends SimpleEvent {

    @Inject
    private AppSettings settings;
    private final long i;
    private final OpeningTreeMode m;
    private final String fen;
    private final String text;
    private final String hide;
    private final OpeningMove2[] variant;
    private final Integer from;
    private final String ch;

    public ImportGameTask(long requestId, OpeningTreeMode mode, String startFen, String pgnText, String discard,
                          OpeningMove2[] branch, Integer fromIndex, String gameChecksum) {
        i = requestId;
        m = mode;
        fen = startFen;
        text = pgnText;
        hide = discard;
        variant = branch;
        from = fromIndex;
        ch = gameChecksum;
    }

    public Void run() {
        settings.importGame(i, m, fen, text, hide, variant, from, ch);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // Only the PGN text is reported as a parameter; the other seven fields are left out.
        return new String[]{text};
    }

    @Override
    public Object execute() throws Exception {
        return run();
    }
}
