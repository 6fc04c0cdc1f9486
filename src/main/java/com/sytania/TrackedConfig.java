/*
 * Base for configs that keep a list of keys found in their sources and, while tracking is on, a
 * list of keys read. Subclasses call addKnownKey while loading and recordUsedKey on each read.
 * usedKeys starts as null, and while it is null recordUsedKey and saveUsedKeys do nothing.
 */
package com.sytania;

import it.ghero.commons.ArrayLib;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Un config che tiene traccia delle chiavi note e, se attivo, di quelle lette;
 * l'elenco delle chiavi lette si salva su {@code <nome>UsedKeys}.
 */
public abstract class TrackedConfig {

    private final String name;
    /**
     * This is a list, not a set, so a key registered by several sources or by repeated reloads
     * appears once per registration.
     */
    private final List<String> knownKeys = new ArrayList<>();
    private List<String> usedKeys;

    protected TrackedConfig(String name) {
        this.name = name;
        usedKeys = null;
    }

    private File usedKeysFile() {
        // The file name is the config name plus "UsedKeys", for example propertiesUsedKeys for
        // PropertiesConfig, resolved against the install folder.
        return AppPaths.resolveInstallFile(name + "UsedKeys");
    }

    public final String getName() {
        return name;
    }

    /** Registra una chiave presente nelle fonti. */
    protected final void addKnownKey(String key) {
        knownKeys.add(key);
    }

    String[] getKnownKeys() {
        return ArrayLib.getStringArray(knownKeys);
    }

    /** Registra una chiave letta, se il tracciamento e' attivo. */
    protected final void recordUsedKey(String key) {
        if (usedKeys != null) {
            usedKeys.add(key);
        }
    }

    List<String> getUsedKeys() {
        return usedKeys;
    }

    public void saveUsedKeys() {
        if (usedKeys != null) {
            File file = usedKeysFile();
            try {
                // The list is written with Java serialization through AtomicFiles. An IOException
                // is only logged, so a failed save never stops the caller.
                AtomicFiles.writeAtomically(file, "usedKeys-", out -> {
                    try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
                        oos.writeObject(usedKeys);
                    }
                });
            } catch (IOException e) {
                if (Log.isWarnEnabled()) {
                    Log.warn("Impossibile salvare " + file.getAbsolutePath() + ": " + e);
                }
            }
        }
    }

}
