/*
 * Base of the beans that drive one UCI engine process (analysis, review, play). start keeps the
 * description and starts its client, calling onStarted or onStartFailed; getOrCreateClient starts a
 * new client from the kept description whenever the previous one was closed or died, so a
 * shutdownEngine (which keeps the description) only ends the process, while stopEngine also forgets
 * the description. When shouldCheckOptions is true and the engine declares SyzygyPath, the
 * tablebase folder found by SyzygyTablebase is passed to it. finish closes the process at shutdown.
 */
package com.sytania;

import it.chesslab.uci.EngineException;
import it.chesslab.uci.EngineProcessDescription;
import it.chesslab.uci.UciEngineClient;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Ciclo di vita di un motore UCI: avvio da una descrizione, client ricreato a richiesta,
 * arresto della ricerca, chiusura del processo.
 */
public abstract class UciEngineController implements Visitor {

    /**
     * Ends searches that run past the time set with setSearchTime.
     */
    private static final ScheduledExecutorService SEARCH_TIMER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, UciEngineController.class.getSimpleName());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Description of the engine started last; null before start and after stopEngine or a failed
     * start.
     */
    private volatile EngineProcessDescription description;

    private volatile UciEngineClient client;

    /**
     * The SyzygyPath folder passed to the engine, null if none.
     */
    private volatile File tablebaseDirectory;

    /**
     * Bumped by every setSearchTime, so only the timer of the latest search stops the engine.
     */
    private volatile long searchTimeId;

    protected abstract void onStarted(EngineProcessDescription description);

    protected abstract void onStartFailed(EngineProcessDescription description);

    protected abstract void onBeforeClose();

    /**
     * @return true to read the options the engine declares and pass it the tablebase folder
     */
    protected boolean shouldCheckOptions() {
        return true;
    }

    /**
     * Avvia il motore della descrizione, chiudendo quello in funzione.
     *
     * @throws EngineException se il motore non parte
     */
    public synchronized void start(EngineProcessDescription description) throws EngineException {
        shutdownEngine();
        this.description = description;
        tablebaseDirectory = null;
        try {
            UciEngineClient started = getOrCreateClient();
            File directory = SyzygyTablebase.findTablebaseDirectory();
            if (shouldCheckOptions() && directory != null && description.getOption("SyzygyPath") == null
                    && SyzygyTablebase.hasSyzygyOption(started.getOptions())) {
                // Options are sent at start, so the engine starts again with the folder set.
                closeClient();
                this.description = SyzygyTablebase.withSyzygyPath(description, directory);
                getOrCreateClient();
                tablebaseDirectory = directory;
            }
        } catch (EngineException exc) {
            closeClient();
            this.description = null;
            onStartFailed(description);
            throw exc;
        }
        onStarted(this.description);
    }

    /**
     * @return true once an engine started and until stopEngine
     */
    public boolean isReady() {
        return description != null;
    }

    /**
     * @return the description of the started engine, null if none
     */
    public EngineProcessDescription getProcessDescription() {
        return description;
    }

    /**
     * @return the tablebase folder passed to the engine as SyzygyPath, null if none
     */
    public File getTempDirectory() {
        return tablebaseDirectory;
    }

    /**
     * The running client, started again from the description when it was closed or ended.
     */
    protected synchronized UciEngineClient getOrCreateClient() throws EngineException {
        UciEngineClient current = client;
        if (current != null && current.isAlive()) {
            return current;
        }
        closeClient();
        EngineProcessDescription started = description;
        if (started == null) {
            throw new EngineException("Nessun motore avviato");
        }
        current = new UciEngineClient(started);
        current.start();
        client = current;
        return current;
    }

    public synchronized void closeClient() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /**
     * Ends the running search, if any, and waits for the engine's move.
     */
    public void stopSearch() throws EngineException {
        UciEngineClient current = client;
        if (current != null && current.isAlive()) {
            current.stop();
        }
    }

    /**
     * Ends the process but keeps the description, so the next getOrCreateClient starts it again.
     */
    public synchronized void shutdownEngine() {
        onBeforeClose();
        closeClient();
    }

    /**
     * Ends the process and forgets the engine.
     */
    public synchronized void stopEngine() {
        onBeforeClose();
        closeClient();
        description = null;
        tablebaseDirectory = null;
    }

    /**
     * Stops the search of the current client after the given time; Integer.MAX_VALUE sets no limit.
     */
    protected void setSearchTime(int millis) {
        long id = ++searchTimeId;
        if (millis == Integer.MAX_VALUE) {
            return;
        }
        SEARCH_TIMER.schedule(() -> {
            if (searchTimeId == id) {
                try {
                    stopSearch();
                } catch (EngineException exc) {
                    Log.warnWithCause("Ricerca del motore non fermata", exc);
                }
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task at once; an exception is only logged.
     */
    static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException exc) {
            Log.warnWithCause("Errore nella gestione del motore", exc);
        }
    }

    @Override
    public void visit(BeanInitReport report) {
    }

    @Override
    public void finish() {
        stopEngine();
    }
}
