/*
 * Decisions of the engines dialog that need no window: which engine already uses an executable,
 * the probe of a new executable (a program that is no UCI engine is refused with a warning), the
 * values proposed for a new engine, the name check, the alert for a failed change and the actions
 * allowed on the selected engine.
 */
package com.sytania;

import com.sytania.EngineProbe.ExecutableInfo;

import it.chesslab.uci.EngineException;
import it.chesslab.uci.EngineOption;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Regole del dialogo dei motori. */
public final class Engines {

    /** Values proposed in the form of a new engine; a null threads or hash leaves the engine's own. */
    public record EngineMatch(String name, Integer threads, int maxThreads, Integer hash, int maxHash) {
    }

    public record EngineActions(boolean canEdit, boolean canChangeExecutable, boolean canRemove, boolean canSetDefault) {
    }

    private Engines() {
    }

    /**
     * @return the first engine, hidden ones included, whose executable is the file; null if none
     */
    public static Engine findByExecutable(List<Engine> engines, File file) {
        for (Engine engine : engines) {
            if (engine.getPath() != null && new File(engine.getPath()).getAbsoluteFile().equals(file.getAbsoluteFile())) {
                return engine;
            }
        }
        return null;
    }

    /**
     * Runs the file as a UCI engine; if it is none, tells the user and returns null.
     */
    public static ExecutableInfo probeExecutable(File file) {
        try {
            return EngineProbe.probe(file);
        } catch (EngineException exc) {
            Log.warnWithCause("Il programma " + file + " non è un motore UCI", exc);
            UiHandler.getInstance().showWarning("ENGINES_NOT_UCI", Map.of("FILE", file.getName()));
            return null;
        }
    }

    /**
     * The probed name, numbered if an engine has it already, and the maxima the engine declares
     * within those of the machine (0 for an option it lacks).
     */
    public static EngineMatch matchExecutable(List<Engine> engines, ExecutableInfo info) {
        String name = info.name();
        for (int n = 2; checkName(engines, name) != null; n++) {
            name = info.name() + " (" + n + ")";
        }
        return new EngineMatch(name, null, maximum(info.threads(), EngineLimits.maxThreads()),
                null, maximum(info.hash(), EngineLimits.maxHash()));
    }

    private static int maximum(EngineOption option, int machineMaximum) {
        return option == null || option.getMaxValue() == null ? 0 : Math.min(option.getMaxValue(), machineMaximum);
    }

    /**
     * @return the text telling why the name can't be used, null if it can
     */
    public static String checkName(List<Engine> engines, String name) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            return Messages.get("ENGINES_NAME_EMPTY");
        }
        for (Engine engine : engines) {
            if (engine.getName().equals(trimmed)) {
                return Messages.get("ENGINES_NAME_USED");
            }
        }
        return null;
    }

    public static AlertMessage describeFailure(EngineException2 failure, String name) {
        String key = failure.getKind() == EngineException2.Kind.IN_USE ? "ENGINES_IN_USE" : "ENGINES_SAVE_FAILED";
        return new AlertMessage(key, Map.of("ENGINE", name), failure.getKind() == EngineException2.Kind.IN_USE);
    }

    /**
     * Built-in engines can only be made the default; nothing is allowed without a selection.
     */
    public static EngineActions actionsFor(Engine engine) {
        if (engine == null) {
            return new EngineActions(false, false, false, false);
        }
        return new EngineActions(engine.isEditable(), engine.isEditable(), engine.isEditable(),
                !engine.isDefault() && !engine.isUnavailable());
    }
}
