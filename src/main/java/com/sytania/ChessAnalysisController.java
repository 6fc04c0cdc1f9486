/*
 * Keeps one UCI engine running an endless search on the current position and mirrors its state in
 * analysisView. startAnalysis turns analysisRunning on and calls requestAnalysis. That stamps each
 * request with a new searchId and queues it on the shared analysisExecutor. The queued task
 * reaches runAnalysis through analyzeIfCurrent only if no later request or stop has changed the
 * id. Engine choice, line count, arrows and threats are read from and written to preferences, and
 * startEngine, changeEngine, analyzeIfCurrent and setPendingLines all hold lock, so engine start,
 * restart and search setup do not overlap.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.uci.EngineAnalysisState;
import it.chesslab.uci.EngineAnalysisStateListener;
import it.chesslab.uci.EngineException;
import it.chesslab.uci.EngineMoveListener;
import it.chesslab.uci.EngineProcessDescription;
import it.chesslab.uci.UciEngineClient;
import it.ghero.commons.StringLib;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Controlla il motore UCI usato per l'analisi infinita della posizione.
 *
 * <p>Ricorda nelle impostazioni il motore scelto, il numero di varianti e la
 * visualizzazione di frecce e minacce. {@link #analysisRunning} dice se
 * l'analisi è attiva, {@link #searchId} identifica l'ultima richiesta e fa
 * scartare quelle superate, {@link #lock} fa passare una alla volta le azioni
 * sul motore. Le ricerche girano su {@link #analysisExecutor}.</p>
 */
public final class ChessAnalysisController extends UciEngineController {

    /**
     * Used as a translation key, not a settings key: defaultEngineName looks up its translated
     * text among the registered engine names.
     */
    public static final String DEFAULT_ENGINE_KEY = "ANALYSIS_DEFAULT_ENGINE";

    @Inject
    private EngineRegistry engineRegistry;

    @Inject
    private EngineStatus analysisView;

    @Inject
    private ThreatEvaluator arrowOverlay;

    /**
     * Settings key for the engine stored by logDebug; startEngine reads it only while engineName
     * is still null.
     */
    private static final String ENGINE_KEY = "ANALYZE_ENGINE";

    /**
     * Settings key for the requested line count, written by changeLineCount and read back through
     * loadLineCount.
     */
    private static final String LINES_KEY = "ANALYZE_ENGINE_LINES";

    /**
     * Stored as the text of a boolean and read once by startEngine, where anything but false shows
     * the arrows.
     */
    private static final String ARROWS_KEY = "ANALYZE_ENGINE_ARROWS";

    /**
     * Stored like the arrows flag but read the other way round: only the text true shows the
     * threats, so a missing value hides them.
     */
    private static final String THREATS_KEY = "ANALYZE_ENGINE_THREATS";

    @Inject
    private ExternalSettings preferences;

    /**
     * Set on the first startEngine call, so the arrow and threat choices are loaded from
     * preferences only once per instance.
     */
    private boolean settingsApplied;

    /**
     * Engine currently chosen; null until startEngine resolves one, and set back to null by
     * changeEngine when the name is no longer registered.
     */
    private String engineName;

    /**
     * Static and built with size 1, so every instance queues its searches, and the delayed stop
     * task, on this same executor.
     */
    private static final ExecutorService analysisExecutor = ConcurrencyUtil.newFixedThreadPool(1, ChessAnalysisController.class.getSimpleName());

    /**
     * True between startAnalysis and stopAnalysis; compareAndSet on it turns a second start or a
     * second stop into a no-op.
     */
    private final AtomicBoolean analysisRunning = new AtomicBoolean(false);

    /**
     * Lines requested for the next search; 3 until startAnalysis replaces it with loadLineCount.
     */
    private int lineCount = 3;

    /**
     * Bumped by every request and every stop; a queued search runs only if the id it captured is
     * still the current one.
     */
    private final AtomicLong searchId = new AtomicLong(0L);

    /**
     * Shared monitor for engine start, restart, search setup and pending-line publication; Java
     * monitors are reentrant, so nested calls such as changeEngine into applyEngine do not block.
     */
    private final Object lock = new Object();

    /**
     * Passed to every infinite search; only failures are acted on.
     */
    private final EngineMoveListener moveListener = new EngineMoveListener() {

        @Override
        public void onEngineMove(String uciMove) {
            // Nell'analisi infinita la mossa scelta dal motore non serve.
        }

        @Override
        public void onEngineFailure(Exception exc) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Motore di analisi interrotto durante l'analisi", exc);
            }
            // The check runs inside the posted task, so a failure reported after stopAnalysis
            // leaves the view untouched.
            postToUiLater(() -> {
                if (analysisRunning.get()) {
                    analysisView.engineFailed();
                }
            });
        }

    };

    /**
     * Line count handed over by applyMultiPv before the engine is shut down; onBeforeClose passes
     * it to analysisView.stopEngine and clears it, and the stop path sets it to 0.
     */
    private final AtomicInteger pendingLines = new AtomicInteger();

    /**
     * Stops any running analysis first, stores the name, then applies it; if storing fails, only a
     * warning is logged and the engine is still applied.
     */
    public void logDebug(String value) {
        stopAnalysis();
        try {
            preferences.setSetting(ENGINE_KEY, value);
        } catch (IOException exc) {
            if (Log.isWarnEnabled()) {
                Log.warn("Motore d'analisi scelto non ricordato: " + exc);
            }
        }
        applyEngine(value);
    }

    /**
     * Takes lock so that engine resolution and start cannot interleave with a restart or a search
     * setup.
     */
    void applyEngine(String requestedEngine) {
        synchronized (lock) {
            startEngine(requestedEngine);
        }
    }

    /**
     * Resolves the name in this order: requestedEngine if non-null, then the current engineName,
     * then the saved setting, then defaultEngineName.
     */
    private void startEngine(String requestedEngine) {
        if (!settingsApplied) {
            settingsApplied = true;
            // A missing or empty setting shows the arrows; only a stored false hides them.
            analysisView.setEngineArrowsShown(!"false".equalsIgnoreCase(StringLib.safe(preferences.getSetting(ARROWS_KEY)).trim()));
            analysisView.setThreatsShown("true".equalsIgnoreCase(StringLib.safe(preferences.getSetting(THREATS_KEY)).trim()));
        }
        if (requestedEngine != null) {
            this.engineName = requestedEngine;
        }
        if (this.engineName == null) {
            String saved = preferences.getSetting(ENGINE_KEY);
            // The saved name is used only if it is non-blank and still registered; a saved engine
            // that was removed from the registry falls back to the default.
            this.engineName = StringLib.isBlank(saved) || !Arrays.asList(engineRegistry.listEngineNames()).contains(saved) ? defaultEngineName() : saved;
        }
        if (this.engineName != null) {
            var description = getProcessDescription();
            // Skips start when a process with this name already runs, so reapplying the current
            // name does not restart it.
            if (description == null || !this.engineName.equals(description.getEngineName())) {
                try {
                    // An EngineException here is swallowed; engineName keeps the requested value
                    // even though no process started.
                    start(engineRegistry.getProcessDescription(this.engineName));
                } catch (EngineException exc) {
                    // che ci possiamo fare noi
                }
            }
        }
    }

    /**
     * Prefers the translated text of DEFAULT_ENGINE_KEY when it names a registered engine;
     * otherwise returns the name of the registry's default, or null when the registry has none,
     * which leaves startEngine without an engine.
     */
    public String defaultEngineName() {
        String setting = TranslationLookup.translate(DEFAULT_ENGINE_KEY);
        if (!StringLib.isBlank(setting) && Arrays.asList(engineRegistry.listEngineNames()).contains(setting)) {
            return setting;
        }
        var chosen = engineRegistry.getDefaultDescription();
        return chosen == null ? null : chosen.getEngineName();
    }

    /**
     * Mostra o nasconde sulla scacchiera le frecce con le linee del motore,
     * ricordando la scelta.
     *
     * @param show {@code true} per mostrare le frecce
     */
    public void setShowArrows(boolean show) {
        analysisView.setEngineArrowsShown(show);
        try {
            // The view keeps the new choice even if storing it fails; only the saved value is
            // lost, with a warning.
            preferences.setSetting(ARROWS_KEY, String.valueOf(show));
        } catch (IOException exc) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Non è stato possibile ricordare la scelta delle frecce del motore", exc);
            }
        }
    }

    /**
     * Mostra o nasconde le minacce, ricordando la scelta. Accesa con analisi
     * in corso le calcola subito, altrimenti annulla il calcolo.
     *
     * @param show {@code true} per mostrarle, {@code false} per nasconderle
     * @param position posizione su cui cercarle, usata solo se {@code show} è true
     */
    public void setShowThreats(boolean show, CompletePosition position) {
        analysisView.setThreatsShown(show);
        // Evaluation needs a live analysis and a position; show true while stopped, or a null
        // position, goes to cancel, and requestAnalysis evaluates the threats again on the next
        // request.
        if (show && analysisRunning.get() && position != null) {
            arrowOverlay.evaluate(position);
        } else {
            arrowOverlay.cancel();
        }
        try {
            preferences.setSetting(THREATS_KEY, String.valueOf(show));
        } catch (IOException exc) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Non è stato possibile ricordare la scelta delle minacce", exc);
            }
        }
    }

    /**
     * False whenever analysis is stopped, even if the named engine's process is up; name must not
     * be null.
     */
    public boolean isEngineRunning(String name) {
        return analysisRunning.get() && name.equals(engineName);
    }

    /**
     * Same lock as applyEngine, which changeEngine may call from inside it.
     */
    public void switchEngine(String selectedEngineName) {
        synchronized (lock) {
            changeEngine(selectedEngineName);
        }
    }

    /**
     * Restarts the current engine through changeEngine's equal-name branch; does nothing before an
     * engine has been resolved.
     */
    public void reloadEngine() {
        synchronized (lock) {
            if (engineName != null) {
                changeEngine(engineName);
            }
        }
    }

    /**
     * Three cases: the current engineName is missing or no longer registered, value equals it, or
     * value names another engine. Only the first two touch the process. For a different registered
     * name only the view's name list is refreshed; storing and applying a new engine goes through
     * logDebug.
     */
    private void changeEngine(String value) {
        String[] names = engineRegistry.listEngineNames();
        if (engineName == null || !Arrays.asList(names).contains(engineName)) {
            // Stops analysis and clears the name so that applyEngine(null) resolves again from
            // settings or from the default.
            stopAnalysis();
            engineName = null;
            applyEngine(null);
            // Still null means no engine could be resolved, so the controller is reset and the
            // view shows an empty configuration with the registered names.
            if (engineName == null) {
                stopEngine();
                analysisView.configure(null, names, false, 1);
            }
        } else if (engineName.equals(value)) {
            // Same name: stops, then calls start directly, bypassing startEngine's same-name
            // check, which is how reloadEngine forces a restart.
            stopAnalysis();
            try {
                start(engineRegistry.getProcessDescription(engineName));
            } catch (EngineException exc) {
                // che ci possiamo fare noi
            }
        } else {
            analysisView.setEngineNames(names);
        }
    }

    @Override
    protected void onStarted(EngineProcessDescription description) {
        String name = description.getEngineName();
        String[] names = engineRegistry.listEngineNames();
        analysisView.configure(name, names, true, 6);
    }

    @Override
    protected void onStartFailed(EngineProcessDescription description) {
        String name = description.getEngineName();
        String[] names = engineRegistry.listEngineNames();
        analysisView.configureError(name, names);
    }

    @Override
    protected UciEngineClient getOrCreateClient() throws EngineException {
        // Each call installs a new state listener on the returned client; every analysis state
        // goes through postToUi to onAnalysisState, which forwards it to analysisView.setAnalysis.
        UciEngineClient client = super.getOrCreateClient();
        client.setEngineAnalysisStateListener(new EngineAnalysisStateListener() {
            @Override
            public void onEngineAnalysisState(EngineAnalysisState state) {
                postToUi(() -> onAnalysisState(state));
            }
        });
        return client;
    }

    /**
     * Repeats the queued task's check, now under lock, so a stop or a newer request between the
     * two checks still cancels this search.
     */
    void analyzeIfCurrent(CompletePosition position, int lines, long expectedId) {
        synchronized (lock) {
            if (analysisRunning.get() && searchId.get() == expectedId) {
                runAnalysis(position, lines);
            }
        }
    }

    /**
     * Runs on the analysis executor under lock. Stops the previous search, aligns the engine's
     * MultiPV with lines, resets the view for the new FEN, then starts an infinite search with
     * moveListener.
     */
    private void runAnalysis(CompletePosition position, int lines) {
        try {
            // If the engine cannot even stop its search, the client is closed and the steps below
            // still go on, reaching getOrCreateClient afterwards.
            stopSearch();
        } catch (EngineException exc) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Motore di analisi non utilizzabile, lo si riavvia", exc);
            }
            closeClient();
        }
        // Example: engine at 3 and a request for 4 gives applyMultiPv(4, 3); equal values skip the
        // call.
        int currentLines = currentMultiPv();
        if (currentLines != lines) {
            applyMultiPv(lines, currentLines);
        }
        analysisView.startAnalysis(lines, position.getFen());
        try {
            UciEngineClient client = getOrCreateClient();
            File tablebaseDir = getTempDirectory();
            // The flag is true only if a temp directory exists and holds a tablebase for this
            // position.
            analysisView.setAnalyzing(tablebaseDir != null && SyzygyTablebase.hasTablebaseFor(tablebaseDir, position));
            client.searchInfiniteMove(position.getFen(), null, moveListener);
        } catch (EngineException exc) {
            if (Log.isWarnEnabled()) {
                Log.warnThrowable(exc);
            }
            // A failed search closes the client; the view's reaction depends on whether analysis
            // was stopped in the meantime.
            closeClient();
            if (analysisRunning.get()) {
                analysisView.engineFailed();
            } else {
                analysisView.stopEngine(0);
            }
        }
    }

    /**
     * Restituisce il valore dell'opzione MultiPV del motore.
     *
     * @return il numero di linee impostato, {@code 1} se l'opzione è vuota,
     *         {@code 0} se non c'è un motore
     */
    private int currentMultiPv() {
        var description = getProcessDescription();
        if (description == null) {
            return 0;
        }
        String multiPv = description.getOption("MultiPV");
        // Example: the option text "4 " gives 4, and a blank option is treated as 1.
        return isBlankOption(multiPv) ? 1 : Integer.parseInt(multiPv.trim());
    }

    private static boolean isBlankOption(String value) {
        return StringLib.isBlank(value);
    }

    /**
     * Imposta sul motore il nuovo numero di linee e registra quello
     * precedente come linee in attesa.
     *
     * @param value numero di linee richieste, da 1 a 6
     * @param previousLines numero di linee impostato finora
     */
    private void applyMultiPv(int value, int previousLines) {
        // Out-of-range values such as 0 or 7 leave both the engine option and pendingLines
        // unchanged.
        if (value <= 0 || value > 6) {
            return;
        }
        // Changes the option on the process description; setPendingLines then shuts the engine
        // down and clears the view before runAnalysis reaches getOrCreateClient.
        getProcessDescription().setOption("MultiPV", String.valueOf(value));
        setPendingLines(previousLines);
    }

    /**
     * Receives the states posted by the listener installed in getOrCreateClient.
     */
    private void onAnalysisState(EngineAnalysisState state) {
        analysisView.setAnalysis(state);
    }

    /**
     * Holds lock so that storing pendingLines, the shutdown and the view reset happen as one step;
     * called from applyMultiPv and from the stop path.
     */
    void setPendingLines(int lines) {
        synchronized (lock) {
            publishPendingLines(lines);
        }
    }

    private void publishPendingLines(int lines) {
        // Written before shutdownEngine; onBeforeClose reads this value and resets it to 0.
        pendingLines.set(lines);
        shutdownEngine();
        refreshUi();
    }

    /**
     * Cancella l'analisi mostrata.
     */
    void refreshUi() {
        analysisView.clearAnalysis();
    }

    /**
     * Avvia l'analisi infinita della posizione, se il motore è pronto e
     * l'analisi non è già attiva. Il numero di varianti viene letto dalle
     * impostazioni.
     *
     * @param position posizione da analizzare
     */
    public void startAnalysis(CompletePosition position) {
        // When the engine is not ready, analysisRunning stays false, so a later call can still
        // start.
        if (!isReady()) {
            return;
        }
        // compareAndSet turns a second call made while running into a no-op, which keeps the
        // current lineCount.
        if (analysisRunning.compareAndSet(false, true)) {
            lineCount = loadLineCount();
            requestAnalysis(position);
        }
    }

    /**
     * Ferma l'analisi infinita, cancella quanto mostrato e annulla il calcolo
     * delle minacce.
     */
    public void stopAnalysis() {
        // Only the call that turns analysisRunning off does the cleanup, so repeated stops are
        // no-ops.
        if (analysisRunning.compareAndSet(true, false)) {
            // Invalida la ricerca in corso.
            searchId.incrementAndGet();
            analysisView.stopEngine(0);
            refreshUi();
            arrowOverlay.cancel();
            // Con l'executor chiuso lo fa subito, altrimenti dopo le ricerche in coda.
            if (analysisExecutor.isShutdown()) {
                setPendingLines(0);
            } else {
                analysisExecutor.execute(() -> {
                    // Rechecked when the task runs: if startAnalysis ran again in the meantime,
                    // the pending lines are left alone.
                    if (!analysisRunning.get()) {
                        setPendingLines(0);
                    }
                });
            }
        }
    }

    /**
     * Accresce il numero di varianti richieste al motore, fino a 6, e rilancia
     * l'analisi della posizione.
     *
     * @param position posizione da ricalcolare col nuovo numero di varianti
     */
    public void increaseLines(CompletePosition position) {
        // Example: at 6 lines the value 7 is rejected by changeLineCount, but the position is
        // still re-requested with 6.
        changeLineCount(lineCount + 1, position);
    }

    /**
     * Diminuisce il numero di varianti richieste al motore, fino a 1, e
     * rilancia l'analisi della posizione.
     *
     * @param position posizione da ricalcolare col nuovo numero di varianti
     */
    public void decreaseLines(CompletePosition position) {
        // At 1 line the value 0 is rejected in the same way.
        changeLineCount(lineCount - 1, position);
    }

    /**
     * Ritorna le linee richieste salvate nelle impostazioni, 3 se mancano.
     *
     * @return il numero di linee, tra uno e sei
     */
    public int loadLineCount() {
        // Passes the trimmed stored text with 3 as fallback and 1 and 6 as bounds.
        return NumberParsing.parseClampedInt(StringLib.safe(preferences.getSetting(LINES_KEY)).trim(), 3, 1, 6);
    }

    private void changeLineCount(int value, CompletePosition position) {
        // While analysis is stopped the change is dropped entirely, so nothing is saved.
        if (!analysisRunning.get()) {
            return;
        }
        if (value > 0 && value <= 6) {
            lineCount = value;
            try {
                preferences.setSetting(LINES_KEY, String.valueOf(value));
            } catch (IOException exc) {
                if (Log.isWarnEnabled()) {
                    Log.warnWithCause("Non è stato possibile ricordare il numero di varianti del motore", exc);
                }
            }
        }
        // Re-requested even when value was out of range, which restarts the search with the
        // unchanged lineCount.
        requestAnalysis(position);
    }

    /**
     * Accoda l'analisi della posizione, se l'analisi è attiva, e ne calcola
     * le minacce. Altrimenti invalida le ricerche in coda e cancella quanto
     * mostrato.
     *
     * @param position posizione da analizzare
     */
    public void requestAnalysis(CompletePosition position) {
        if (analysisRunning.get()) {
            // Line count and id are captured now, so a later change of lineCount does not affect
            // this queued search.
            int lines = lineCount;
            long id = searchId.incrementAndGet();
            analysisExecutor.execute(() -> {
                // Lock-free first check, so stale tasks skip without waiting for lock. Example:
                // requests stamped 5 and 6 are queued; the task for 5 sees 6 and skips.
                if (analysisRunning.get() && searchId.get() == id) {
                    analyzeIfCurrent(position, lines, id);
                }
            });
            arrowOverlay.evaluate(position);
        } else {
            // Bumping the id while stopped invalidates anything still queued.
            searchId.incrementAndGet();
            refreshUi();
            arrowOverlay.cancel();
        }
    }

    @Override
    protected void onBeforeClose() {
        // Hands the pending line count to the view, then clears it so that a later close reports
        // 0.
        analysisView.stopEngine(pendingLines.get());
        pendingLines.set(0);
    }

    /**
     * Same body as postToUiLater: both only call runSafely with the task.
     */
    static void postToUi(Runnable task) {
        runSafely(task);
    }

    static void postToUiLater(Runnable task) {
        runSafely(task);
    }
}
