/*
 * Coordinates engine configuration between the EngineRegistry, the analysis controller and a
 * preferences store. listEngines rebuilds Engine views from the registry on every call. Each
 * changing method validates its input, refuses engines in use, writes the change and wraps any
 * IOException as SAVE_FAILED. Only on success does it call refreshAfterChange, which reloads the
 * registry, notifies the controller and resets four caches. setDefaultEngine writes only the
 * preference and skips that refresh.
 */
package com.sytania;

import it.chesslab.uci.EngineProcessDescription;
import it.ghero.commons.Validate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class EngineManager {

    @Inject
    private EngineRegistry engineRegistry;
    @Inject
    private ChessAnalysisController engineUsage;
    @Inject
    private InternalEngineAnalysis moveCache;
    @Inject
    private SearchTimeEngine evalCache;
    @Inject
    private ThreatEvaluator statsCache;
    @Inject
    private EntryLimit positionCache;
    @Inject
    private PropertiesConfig preferences;

    public List<Engine> listEngines() {
        List<Engine> engines = new ArrayList<>();
        // Read once, so every engine is compared to the same running engine; null when none is
        // running.
        EngineProcessDescription running = this.engineRegistry.getCurrentEngine();
        String defaultEngine = this.engineUsage.defaultEngineName();
        for (String processName : this.engineRegistry.listEngineNames()) {
            EngineProcessDescription description = this.engineRegistry.getDescription(processName);
            // The command text is the first element of the description's command array; Threads
            // and Hash come from its options and are null when unset.
            engines.add(new Engine(
                    processName,
                    this.engineRegistry.getEngineFile(processName),
                    description.getCommandArray()[0],
                    this.engineRegistry.isBuiltIn(processName),
                    this.engineRegistry.isUnavailable(processName),
                    running != null && processName.equals(running.getEngineName()),
                    processName.equals(defaultEngine),
                    parseOptionalInt(description.getOption("Threads")),
                    parseOptionalInt(description.getOption("Hash")),
                    null,
                    this.engineUsage.isEngineRunning(processName)));
        }
        // Internal engines are appended after the named ones, with constant flags, null thread and
        // hash values, and their details in the slot the named ones leave null.
        for (EngineRegistry.InternalEngine internal : this.engineRegistry.getInternalEngines()) {
            engines.add(new Engine(internal.getName(), internal.getFile(), internal.getCommand(), true, false, false, false, null, null, internal.getDetails(), false));
        }
        return engines;
    }

    public void addEngine(String name, File path, Integer threads, Integer hash) throws EngineException2 {
        // Fails for a blank name or one already used, checked after trimming against every listed
        // engine, internal ones included.
        Validate.isTrue(isNameAvailable(name));
        try {
            EngineDefinitions.createEngine(EngineRegistry.getEnginesDir(), name, path, threads, hash);
        } catch (IOException e) {
            throw createSaveException(name, e);
        }
        // Refreshes under the trimmed name, the same form isNameAvailable compared.
        refreshAfterChange(name.trim());
    }

    public boolean isNameAvailable(String name) {
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        for (Engine engine : listEngines()) {
            // Case-sensitive, so "Stock" and "stock" are both allowed.
            if (engine.getName().equals(trimmed)) {
                return false;
            }
        }
        return true;
    }

    public void updateEngineOptions(String name, Integer threads, Integer hash) throws EngineException2 {
        Validate.isTrue(!this.engineRegistry.isUnavailable(name));
        // Order matters: the availability check and the file lookup fail validation before the
        // in-use check can throw IN_USE.
        File engineFile = findEngineFile(name);
        ensureNotInUse(name);
        boolean packaged = !this.engineRegistry.isBuiltIn(name);
        String optionsKey = EngineDefinitions.optionsKey(engineFile);
        // Captured before any write, so the preference can be put back if the engine file update
        // fails.
        String previousValue = this.preferences.getString(optionsKey);
        try {
            if (packaged) {
                this.preferences.set(optionsKey, EngineDefinitions.formatPair(threads, hash));
            }
            try {
                EngineDefinitions.setThreadsAndHash(engineFile, threads, hash);
            } catch (IOException e) {
                if (packaged) {
                    // Undoes the preference write so the preference and the engine file agree; the
                    // original IOException is rethrown and wrapped below as SAVE_FAILED.
                    restoreEngineSettings(optionsKey, previousValue);
                }
                throw e;
            }
        } catch (IOException e) {
            throw createSaveException(name, e);
        }
        refreshAfterChange(name);
    }

    private void restoreEngineSettings(String optionsKey, String previousValue) {
        try {
            // A failure here is only logged, so the caller still gets the original write error.
            this.preferences.set(optionsKey, previousValue);
        } catch (IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warn("Thread e Memoria di prima non rimessi in " + optionsKey + ": " + e);
            }
        }
    }

    public void replaceEngineFile(Engine engine, File newFile) throws EngineException2 {
        Validate.isTrue(engine.isEditable());
        ensureNotInUse(engine.getName());
        try {
            EngineDefinitions.setProcessPath(engine.getFile(), newFile);
        } catch (IOException e) {
            throw createSaveException(engine.getName(), e);
        }
        refreshAfterChange(engine.getName());
    }

    public void removeEngine(Engine engine) throws EngineException2 {
        Validate.isTrue(engine.isEditable());
        ensureNotInUse(engine.getName());
        try {
            EngineDefinitions.deleteEngine(engine.getFile());
        } catch (IOException e) {
            throw createSaveException(engine.getName(), e);
        }
        // Runs only after a successful delete. If blanking the default-engine preference fails,
        // the error is logged and the refresh still runs.
        if (engine.getName().equals(this.preferences.getString("ANALYSIS_DEFAULT_ENGINE"))) {
            try {
                this.preferences.set("ANALYSIS_DEFAULT_ENGINE", "");
            } catch ( IOException e) {
                if (Log.isWarnEnabled()) {
                    Log.warnWithCause("Azzeramento di ANALYSIS_DEFAULT_ENGINE non riuscito", e);
                }
            }
        }
        refreshAfterChange(engine.getName());
    }

    public void setDefaultEngine(String name) throws EngineException2 {
        // Requires a registry description for the name and an available engine; no refresh
        // follows, because only the preference changes.
        Validate.isTrue(this.engineRegistry.getDescription(name) != null && !this.engineRegistry.isUnavailable(name));
        try {
            this.preferences.set("ANALYSIS_DEFAULT_ENGINE", name);
        } catch (IOException e) {
            throw createSaveException(name, e);
        }
    }

    private File findEngineFile(String name) {
        File engineFile = this.engineRegistry.getEngineFile(name);
        Validate.notNull(engineFile);
        return engineFile;
    }

    private void ensureNotInUse(String engineName) throws EngineException2 {
        if (this.engineUsage.isEngineRunning(engineName)) {
            throw new EngineException2(EngineException2.Kind.IN_USE, "Motore \"" + engineName + "\" in uso", null);
        }
    }

    private static EngineException2 createSaveException(String name, IOException e) {
        return new EngineException2(EngineException2.Kind.SAVE_FAILED, "Salvataggio del motore \"" + name + "\" non riuscito", e);
    }

    private void refreshAfterChange(String engineName) {
        // The registry reload comes first so the controller and later listEngines calls see the
        // changed definitions.
        this.engineRegistry.reload();
        this.engineUsage.switchEngine(engineName);
        this.moveCache.shutdownEngine();
        this.evalCache.reset();
        this.statsCache.reset();
        this.positionCache.reset();
    }

    private static Integer parseOptionalInt(String text) {
        // Trims before parsing, so " 8 " gives 8; non-numeric text throws NumberFormatException.
        return text == null ? null : Integer.valueOf(text.trim());
    }
}
