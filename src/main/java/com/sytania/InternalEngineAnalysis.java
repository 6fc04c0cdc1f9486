/*
 * Drives the internal UCI engine from the registry's default process description. setLineCount
 * starts the engine, or reuses it, with MultiPV set to the requested number of lines and records
 * that number in lineCount. analyzePlies and analyzeNodes pass a search command to runAnalysis,
 * which installs a listener that copies each complete analysis state into an array of lineCount
 * slots and returns that array. lineCount is the shared state: zero means not prepared, and
 * shutdownEngine or a failed start leaves it at zero, so setLineCount must succeed before any
 * analysis. visit adds a startup warning when no default description exists.
 */
package com.sytania;

import it.chesslab.uci.EngineAnalysisState;
import it.chesslab.uci.EngineAnalysisStateListener;
import it.chesslab.uci.EngineException;
import it.chesslab.uci.EngineProcessDescription;
import it.chesslab.uci.UciEngineClient;

/**
 * Analisi UCI basata sull'engine interno, con ricerca limitata da mezze-mosse o nodi.
 */
public final class InternalEngineAnalysis extends UciEngineController {

    /**
     * Source of the default description; a null result makes isEngineAvailable false and makes
     * setLineCount throw EngineException.
     */
    @Inject
    private EngineRegistry engineProvider;

    /**
     * Segnala nel report di avvio se l'engine interno non e' disponibile.
     */
    @Override
    public void visit(final BeanInitReport report) {
        // Only logs and adds a warning to the report; no exception is thrown, so startup goes on
        // without the engine.
        if (!isEngineAvailable()) {
            final String msg = "Non è possibile caricare alcun engine";
            if (Log.isWarnEnabled()) {
                Log.warn(msg);
            }
            report.addWarning(Messages.get("STARTUP_INTERNAL_ENGINE_UNAVAILABLE"));
        }
    }

    /**
     * @return se e' definita la descrizione di default dell'engine
     */
    public boolean isEngineAvailable() {
        return engineProvider.getDefaultDescription() != null;
    }

    /**
     * Prepara l'engine su un numero di linee (MultiPV).
     *
     * L'engine viene riavviato solo quando non e' pronto o il numero di linee cambia.
     *
     * @param lines numero di linee da chiedere all'engine
     * @throws EngineException se la descrizione di default non e' definita o l'avvio fallisce
     */
    public void setLineCount(final int lines) throws EngineException {
        // Zero or negative counts are rejected before the engine is touched, since the result
        // array needs at least one slot.
        if (lines < 1) {
            throw new IllegalArgumentException("lines=" + lines);
        }
        // Restarts only when needed: if the engine is ready with 3 lines, a request for 3 returns
        // at once, while a request for 4 starts it again.
        if (isReady() && lineCount == lines) {
            return;
        }
        // Cleared before starting, so that if start or the missing description throws, lineCount
        // stays 0 and runAnalysis refuses to run with a stale count.
        lineCount = 0;

        final EngineProcessDescription preset = engineProvider.getDefaultDescription();
        if (preset != null) {
            // Copia difensiva: si imposta MultiPV senza mutare la descrizione di default.
            final EngineProcessDescription configured = SyzygyTablebase.copyDescription(preset);
            // The option is set on the copy only, so later callers still see the unmodified
            // preset.
            configured.setOption("MultiPV", String.valueOf(lines));
            start(configured);
            // Recorded only after start returned without an exception.
            lineCount = lines;
        }
        else {
            throw new EngineException("DefaultEngineProcessDescription non definito");
        }
    }

    @Override
    protected boolean shouldCheckOptions() {
        return false;
    }

    /**
     * Ferma l'engine e azzera il numero di linee configurato.
     */
    public void shutdownEngine() {
        // Resetting lineCount afterwards makes runAnalysis throw IllegalStateException until
        // setLineCount is called again.
        stopEngine();
        lineCount = 0;
    }

    @Override
    protected void onStarted(final EngineProcessDescription configured) {
    }

    @Override
    protected void onStartFailed(final EngineProcessDescription configured) {
    }

    @Override
    protected void onBeforeClose() {
    }

    /**
     * Numero di linee (MultiPV) configurato, aggiornato da {@link #setLineCount}.
     */
    private int lineCount;

    /**
     * Analizza la posizione con un limite di profondita' (mezze-mosse, plies), restituendo le linee.
     *
     * @param moves mosse UCI gia' fatte dalla radice della partita
     * @param plies numero di mezze-mosse da analizzare
     * @return array di {@code EngineLine} forniti dall'analisi, uno per linea
     * @throws EngineException se l'engine fallisce durante l'analisi
     */
    public EngineAnalysisState.EngineLine[] analyzePlies(final String moves, final int plies) throws EngineException {
        // The plies value is the search limit; the second argument of the client call is always
        // null here.
        return runAnalysis(client -> client.searchMovePliesLimit(moves, null, plies));
    }

    /**
     * Analizza la posizione con un limite di nodi.
     *
     * @param moves mosse UCI gia' fatte dalla radice della partita
     * @param nodes numero di nodi da analizzare
     * @return array di {@code EngineLine} forniti dall'analisi, uno per linea
     * @throws EngineException se l'engine fallisce durante l'analisi
     */
    public EngineAnalysisState.EngineLine[] analyzeNodes(final String moves, final long nodes) throws EngineException {
        // Same path as analyzePlies, but the limit is a long node count.
        return runAnalysis(client -> client.searchMoveNodesLimit(moves, null, nodes));
    }

    /**
     * Esegue una ricerca e raccoglie le linee ricevute dall'engine.
     *
     * L'array (indice 0 = prima linea) viene aggiornato in-place a ogni stato completo ricevuto.
     *
     * @return array di {@code EngineLine} forniti dall'analisi, uno per linea
     * @throws EngineException se l'engine fallisce durante l'analisi
     */
    private EngineAnalysisState.EngineLine[] runAnalysis(final EngineCall call) throws EngineException {
        // Both conditions are needed: after shutdownEngine or a failed setLineCount, lineCount is
        // 0 even if the engine reports ready.
        if (isReady() && lineCount >= 1) {
            // One slot per MultiPV line; slots stay null until the listener receives a state it
            // accepts.
            final EngineAnalysisState.EngineLine[] lines = new EngineAnalysisState.EngineLine[lineCount];
            // The listener is replaced on every analysis, so the array of an earlier call no
            // longer receives updates.
            getOrCreateClient().setEngineAnalysisStateListener(new EngineAnalysisStateListener() {
                @Override
                public void onEngineAnalysisState(final EngineAnalysisState analysisState) {
                    // The listener writes into the same array that is returned below, so the
                    // caller sees whatever states have been copied into it.
                    runSafely(() -> copyCompleteLines(analysisState, lines));
                }
            });
            try {
                call.run(getOrCreateClient());
                return lines;
            } catch (final EngineException ex) {
                // In caso di errore si chiude il client prima di rilanciare.
                closeClient();
                throw ex;
            }
        }
        else {
            // Reached when the engine is not ready or lineCount is 0.
            throw new IllegalStateException("Motore interno non preparato con initEngine()");
        }
    }

    /**
     * Copia le linee dello stato solo se tutte hanno un punteggio o un matto.
     */
    private static void copyCompleteLines(final EngineAnalysisState state, final EngineAnalysisState.EngineLine[] lines) {
        // A state is accepted only as a whole: if any line lacks both a score and a mate, the
        // array keeps the previous state's content.
        final EngineAnalysisState.EngineLine[] completeLines = state.getLines();
        // A null or empty line list counts as incomplete, so nothing is copied.
        boolean complete = completeLines != null && completeLines.length > 0;
        if (complete) {
            for (final EngineAnalysisState.EngineLine line : completeLines) {
                if (line.getMateInMoves() == null && line.getScore() == null) {
                    complete = false;
                    break;
                }
            }
        }
        if (complete) {
            // Slots are filled by index. With 3 slots and a state of 2 lines, slots 0 and 1 get
            // the lines and slot 2 is set to null; with a state of 4 lines only the first 3 are
            // kept.
            for (int i = 0; i < lines.length; i++) {
                if (completeLines.length >= i + 1) {
                    lines[i] = completeLines[i];
                }
                else {
                    lines[i] = null;
                }
            }
        }
    }

    /**
     * Comando di ricerca inviato all'engine.
     */
    @FunctionalInterface
    private interface EngineCall {

        /**
         * @param client client a cui inviare il comando
         * @throws EngineException se l'engine fallisce
         */
        void run(UciEngineClient client) throws EngineException;
    }

}
