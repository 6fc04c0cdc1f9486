// Stand-in for the outside library it.chesslab.scoresheet (not served by any registry): only the members this project calls.
package it.chesslab.scoresheet;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;

/** Reads the first game of a PGN text (null when the text holds none). */
public final class PgnToScoresheet {

    private PgnToScoresheet() {
    }

    public static Scoresheet getScoresheet(String pgn) {
        try (PgnReader reader = new PgnReader(new StringReader(pgn))) {
            return reader.nextScoresheet();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
