// Stand-in for the outside library it.chesslab.uci (not served by any registry): only the members this project calls,
// plus the plain life cycle (start, stop, close, isAlive, getOptions) through which the project's controller drives it.
package it.chesslab.uci;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.PromotionUndefinedException;
import it.chesslab.chessboard.Resolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One running UCI engine process. {@link #start} launches it from the description, runs the
 * {@code uci}/{@code isready} handshake and sets the description's options; a reader thread then turns
 * {@code info ... pv} lines into {@link EngineAnalysisState}s for the listener and {@code bestmove} into the
 * end of the running search. One search runs at a time: a new search first stops the previous one.
 */
public class UciEngineClient {

    private final EngineProcessDescription description;
    private final List<EngineOption> options = new ArrayList<>();
    private Process process;
    private Writer input;
    private volatile boolean alive;
    private volatile EngineAnalysisStateListener analysisListener;

    // State of the running search, guarded by this.
    private boolean searching;
    private String bestMove;
    private EngineMoveListener moveListener;
    private CompletePosition searchPosition;
    private EngineAnalysisState.EngineLine[] lines;

    public UciEngineClient(EngineProcessDescription description) {
        this.description = description;
    }

    /**
     * Launches the engine, reads the options it declares and applies those of the description.
     */
    public synchronized void start() throws EngineException {
        ProcessBuilder builder = new ProcessBuilder(description.getCommandArray())
                .directory(description.getWorkingDir())
                .redirectErrorStream(true);
        if (description.getEnvironment() != null) {
            Map<String, String> environment = builder.environment();
            environment.clear();
            for (String entry : description.getEnvironment()) {
                int equals = entry.indexOf('=');
                environment.put(entry.substring(0, equals), entry.substring(equals + 1));
            }
        }
        try {
            process = builder.start();
        } catch (IOException ex) {
            throw new EngineException(ex);
        }
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        alive = true;
        try {
            send("uci");
            for (String line = readLine(output); !line.equals("uciok"); line = readLine(output)) {
                if (line.startsWith("option ")) {
                    options.add(new EngineOption(line));
                }
            }
            for (Map.Entry<String, String> option : description.getOptions().entrySet()) {
                send("setoption name " + option.getKey() + " value " + option.getValue());
            }
            send("isready");
            while (!readLine(output).equals("readyok")) {
                // output of the options just set
            }
        } catch (EngineException ex) {
            close();
            throw ex;
        }
        Thread reader = new Thread(() -> readOutput(output), "uci-" + description.getEngineName());
        reader.setDaemon(true);
        reader.start();
    }

    private String readLine(BufferedReader output) throws EngineException {
        try {
            String line = output.readLine();
            if (line == null) {
                throw new EngineException("Engine " + description.getEngineName() + " ended during start");
            }
            return line.trim();
        } catch (IOException ex) {
            throw new EngineException(ex);
        }
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * @return the options the engine declared after {@code uci}
     */
    public EngineOption[] getOptions() {
        return options.toArray(new EngineOption[0]);
    }

    public void setEngineAnalysisStateListener(EngineAnalysisStateListener listener) {
        this.analysisListener = listener;
    }

    /**
     * Starts {@code go infinite} and returns at once; the listener gets the bestmove after {@link #stop},
     * or the failure if the engine ends first.
     */
    public synchronized void searchInfiniteMove(String fen, String moves, EngineMoveListener listener) throws EngineException {
        go(fen, moves, "infinite", listener);
    }

    public synchronized String searchMovePliesLimit(String fen, String moves, int plies) throws EngineException {
        go(fen, moves, "depth " + plies, null);
        return awaitBestMove();
    }

    public synchronized String searchMoveNodesLimit(String fen, String moves, long nodes) throws EngineException {
        go(fen, moves, "nodes " + nodes, null);
        return awaitBestMove();
    }

    public synchronized String searchMoveTimeLimit(String fen, String moves, int moveTimeMs) throws EngineException {
        go(fen, moves, "movetime " + moveTimeMs, null);
        return awaitBestMove();
    }

    public synchronized String searchMove(String fen, int wtime, int btime, int winc, int binc, int movesToGo) throws EngineException {
        go(fen, null, "wtime " + wtime + " btime " + btime + " winc " + winc + " binc " + binc
                + (movesToGo > 0 ? " movestogo " + movesToGo : ""), null);
        return awaitBestMove();
    }

    /**
     * Ends the running search, if any, and waits for its bestmove.
     */
    public synchronized void stop() throws EngineException {
        if (searching) {
            send("stop");
            awaitBestMove();
        }
    }

    /**
     * Sends {@code quit} and ends the process; a blocking search still waiting fails with EngineException,
     * an infinite one ends without a call to its listener.
     */
    public synchronized void close() {
        if (process == null) {
            return;
        }
        moveListener = null;
        try {
            send("quit");
            process.waitFor(1, TimeUnit.SECONDS);
        } catch (EngineException ex) {
            // already ended
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        process.destroy();
        alive = false;
    }

    /**
     * {@code position fen F [moves ...]} then {@code go <limits> [nodes N]}.
     */
    private void go(String fen, String moves, String limits, EngineMoveListener listener) throws EngineException {
        stop();
        CompletePosition position = new CompletePosition(fen);
        if (moves != null) {
            for (String move : moves.trim().split("\\s+")) {
                try {
                    Resolver.executeMove(position, Resolver.getMoveFromShortNotation(position, move));
                } catch (IllegalNotationException | PromotionUndefinedException ex) {
                    throw new EngineException(ex);
                }
            }
        }
        searchPosition = position;
        lines = new EngineAnalysisState.EngineLine[0];
        bestMove = null;
        moveListener = listener;
        send("position fen " + fen + (moves == null ? "" : " moves " + moves));
        Long maxNodes = description.getGoCommandMaxNodes();
        send("go " + limits + (maxNodes == null ? "" : " nodes " + maxNodes));
        searching = true;
    }

    private String awaitBestMove() throws EngineException {
        try {
            while (searching) {
                wait();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new EngineException(ex);
        }
        if (bestMove == null) {
            throw new EngineException("Engine " + description.getEngineName() + " ended during the search");
        }
        return bestMove;
    }

    private synchronized void send(String command) throws EngineException {
        if (!alive) {
            throw new EngineException("Engine " + description.getEngineName() + " is not running");
        }
        try {
            input.write(command + "\n");
            input.flush();
        } catch (IOException ex) {
            throw new EngineException(ex);
        }
    }

    /**
     * Reader thread: lines after the handshake, until the process ends.
     */
    private void readOutput(BufferedReader output) {
        try {
            for (String line = output.readLine(); line != null; line = output.readLine()) {
                line = line.trim();
                if (line.startsWith("info ")) {
                    EngineAnalysisState state = onInfo(line.split("\\s+"));
                    EngineAnalysisStateListener listener = analysisListener;
                    if (state != null && listener != null) {
                        listener.onEngineAnalysisState(state);
                    }
                } else if (line.startsWith("bestmove")) {
                    onBestMove(line.split("\\s+")[1]);
                }
            }
        } catch (IOException ex) {
            // the process ended
        }
        EngineMoveListener listener;
        synchronized (this) {
            alive = false;
            searching = false;
            listener = moveListener;
            moveListener = null;
            notifyAll();
        }
        if (listener != null) {
            listener.onEngineFailure(new EngineException("Engine " + description.getEngineName() + " ended during the search"));
        }
    }

    private void onBestMove(String move) {
        EngineMoveListener listener;
        synchronized (this) {
            bestMove = move;
            searching = false;
            listener = moveListener;
            moveListener = null;
            notifyAll();
        }
        if (listener != null) {
            listener.onEngineMove(move);
        }
    }

    /**
     * Stores the line of an {@code info} that carries a score and a pv, with the pv replayed on a copy of
     * the analysed position.
     *
     * @return the lines received so far for this search, null if the info has no line
     */
    private synchronized EngineAnalysisState onInfo(String[] tokens) {
        int depth = 0;
        int multiPv = 1;
        Integer score = null;
        Integer mateInMoves = null;
        int pv = -1;
        for (int i = 1; i < tokens.length - 1 && pv < 0; i++) {
            switch (tokens[i]) {
                case "depth" -> depth = Integer.parseInt(tokens[++i]);
                case "multipv" -> multiPv = Integer.parseInt(tokens[++i]);
                case "score" -> {
                    String kind = tokens[++i];
                    int value = Integer.parseInt(tokens[++i]);
                    if (kind.equals("cp")) {
                        score = value;
                    } else if (kind.equals("mate")) {
                        mateInMoves = value;
                    }
                }
                case "pv" -> pv = i + 1;
                case "string" -> i = tokens.length;
                default -> { }
            }
        }
        if (pv < 0 || (score == null && mateInMoves == null) || searchPosition == null) {
            return null;
        }
        CompletePosition position = new CompletePosition(searchPosition);
        List<EngineAnalysisState.EngineMove> moves = new ArrayList<>();
        for (int i = pv; i < tokens.length; i++) {
            try {
                Move move = Resolver.getMoveFromShortNotation(position, tokens[i]);
                Resolver.executeMove(position, move);
                moves.add(new EngineAnalysisState.EngineMove(tokens[i], move));
            } catch (IllegalNotationException | PromotionUndefinedException ex) {
                break;
            }
        }
        if (multiPv > lines.length) {
            lines = Arrays.copyOf(lines, multiPv);
        }
        lines[multiPv - 1] = new EngineAnalysisState.EngineLine(score, mateInMoves,
                moves.toArray(new EngineAnalysisState.EngineMove[0]));
        int received = 0;
        while (received < lines.length && lines[received] != null) {
            received++;
        }
        return new EngineAnalysisState(searchPosition.getActiveColor(), depth, Arrays.copyOf(lines, received));
    }
}
