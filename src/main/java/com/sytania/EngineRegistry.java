/*
 * The engines the program knows, read from their definition files (EngineDefinitions): first the
 * built-in ones shipped under /engines/ in the program, whose executable is a setting
 * (INTERNAL_ENGINE_PATH), then one file per engine added by the user in getEnginesDir. A built-in
 * definition with a details key is an internal engine: not offered by name, listed apart. The
 * definitions are read on first use and again by reload; a definition that names no executable is
 * left out, one whose executable is missing is listed as unavailable.
 */
package com.sytania;

import it.chesslab.uci.EngineException;
import it.chesslab.uci.EngineProcessDescription;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Elenco dei motori UCI: quelli compresi nel programma e quelli aggiunti dall'utente.
 */
public final class EngineRegistry {

    /**
     * Built-in definitions, read from /engines/NAME.engine; the first is the default engine, the
     * others the human levels (HumanLevels), internal engines.
     */
    private static final String[] BUILT_IN = { "internal", "human-1", "human-2", "human-3", "human-4" };

    /**
     * One engine of the registry; file is null for a built-in one.
     */
    private record Entry(File file, EngineProcessDescription description, boolean builtIn, String details) {
    }

    /**
     * An engine the program uses on its own, not chosen by name.
     */
    public record InternalEngine(String getName, File getFile, String getCommand, String getDetails) {
    }

    @Inject
    private ChessAnalysisController analysis;

    /**
     * By engine name, built-in ones first; null until first read.
     */
    private Map<String, Entry> entries;

    /**
     * @return the folder of the definitions of the engines added by the user
     */
    public static File getEnginesDir() {
        return AppPaths.resolveInstallFile("engines");
    }

    public synchronized void reload() {
        Map<String, Entry> read = new LinkedHashMap<>();
        for (String name : BUILT_IN) {
            try (InputStream in = EngineRegistry.class.getResourceAsStream("/engines/" + name + EngineDefinitions.EXTENSION)) {
                Properties definition = EngineDefinitions.load(in);
                EngineProcessDescription description = EngineDefinitions.toDescription(definition);
                if (description != null) {
                    read.put(description.getEngineName(), new Entry(null, description, true, definition.getProperty("details")));
                }
            } catch (IOException | RuntimeException exc) {
                Log.warnWithCause("Motore compreso nel programma non letto: " + name, exc);
            }
        }
        File[] files = getEnginesDir().listFiles((dir, name) -> name.endsWith(EngineDefinitions.EXTENSION));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                try {
                    EngineProcessDescription description = EngineDefinitions.toDescription(EngineDefinitions.load(file));
                    if (description != null) {
                        read.putIfAbsent(description.getEngineName(), new Entry(file, description, false, null));
                    }
                } catch (IOException | RuntimeException exc) {
                    Log.warnWithCause("Definizione del motore non letta: " + file, exc);
                }
            }
        }
        entries = read;
    }

    private synchronized Map<String, Entry> entries() {
        if (entries == null) {
            reload();
        }
        return entries;
    }

    private Entry entry(String name) {
        return name == null ? null : entries().get(name);
    }

    /**
     * @return the names of the engines that can be chosen, built-in ones first
     */
    public String[] listEngineNames() {
        return entries().entrySet().stream().filter(e -> e.getValue().details() == null).map(Map.Entry::getKey).toArray(String[]::new);
    }

    public List<InternalEngine> getInternalEngines() {
        List<InternalEngine> internal = new ArrayList<>();
        entries().forEach((name, entry) -> {
            if (entry.details() != null) {
                internal.add(new InternalEngine(name, entry.file(), entry.description().getCommandArray()[0], entry.details()));
            }
        });
        return internal;
    }

    /**
     * @return the description of the engine, null if there is none with that name
     */
    public EngineProcessDescription getDescription(String name) {
        Entry entry = entry(name);
        return entry == null ? null : entry.description();
    }

    /**
     * @throws EngineException if there is no engine with that name
     */
    public EngineProcessDescription getProcessDescription(String name) throws EngineException {
        EngineProcessDescription description = getDescription(name);
        if (description == null) {
            throw new EngineException("Motore \"" + name + "\" non definito");
        }
        return description;
    }

    /**
     * @return the first built-in engine when its executable is there, else null
     */
    public EngineProcessDescription getDefaultDescription() {
        String[] names = listEngineNames();
        return names.length > 0 && isBuiltIn(names[0]) && !isUnavailable(names[0]) ? getDescription(names[0]) : null;
    }

    /**
     * @return the description of the engine the analysis has started, null if none
     */
    public EngineProcessDescription getCurrentEngine() {
        return analysis.getProcessDescription();
    }

    /**
     * @return the definition file of an engine added by the user, null for a built-in one
     */
    public File getEngineFile(String name) {
        Entry entry = entry(name);
        return entry == null ? null : entry.file();
    }

    public boolean isBuiltIn(String name) {
        Entry entry = entry(name);
        return entry != null && entry.builtIn();
    }

    /**
     * @return true if the executable of the engine is missing
     */
    public boolean isUnavailable(String name) {
        Entry entry = entry(name);
        return entry == null || !new File(entry.description().getCommandArray()[0]).isFile();
    }
}
