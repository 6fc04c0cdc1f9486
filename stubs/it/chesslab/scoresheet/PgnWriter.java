// Stand-in for the outside library it.chesslab.scoresheet (not served by any registry): only the members this project calls.
package it.chesslab.scoresheet;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/** Writes games as PGN to a stream, one game per {@link #write} call, separated by a blank line. */
public class PgnWriter implements Closeable {

    private final Writer out;

    public PgnWriter(OutputStream out, String encoding) {
        this.out = new BufferedWriter(new OutputStreamWriter(out, Charset.forName(encoding)));
    }

    public void write(Scoresheet scoresheet) throws IOException {
        out.write(ScoresheetToPgn.getPgn(scoresheet));
        out.write('\n');
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
