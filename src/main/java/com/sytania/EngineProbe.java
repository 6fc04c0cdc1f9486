/*
 * Runs an executable as a UCI engine just long enough to read the options it declares; a program
 * that does not answer the uci handshake fails with EngineException.
 */
package com.sytania;

import it.chesslab.uci.EngineException;
import it.chesslab.uci.EngineOption;
import it.chesslab.uci.EngineProcessDescription;
import it.chesslab.uci.UciEngineClient;

import java.io.File;

/** Prova di un programma come motore UCI. */
public final class EngineProbe {

    /**
     * What the probe found: a name for the engine (from the file) and its Threads and Hash options,
     * null when it does not declare them.
     */
    public record ExecutableInfo(String name, EngineOption threads, EngineOption hash) {
    }

    private EngineProbe() {
    }

    public static ExecutableInfo probe(File executable) throws EngineException {
        String name = executable.getName().replaceFirst("\\.[^.]*$", "");
        UciEngineClient client = new UciEngineClient(new EngineProcessDescription(name,
                new String[] { executable.getAbsolutePath() }, null, null));
        try {
            client.start();
            EngineOption threads = null;
            EngineOption hash = null;
            for (EngineOption option : client.getOptions()) {
                if (option.getName().equalsIgnoreCase("Threads")) {
                    threads = option;
                } else if (option.getName().equalsIgnoreCase("Hash")) {
                    hash = option;
                }
            }
            return new ExecutableInfo(name, threads, hash);
        } finally {
            client.close();
        }
    }
}
