/*
 * Lists the board models; the simulated ones are offered only when SimulatedEboard reports that
 * simulation is enabled. Each model derives its resource keys from its constant name, so renaming
 * a constant changes its keys.
 */
package com.sytania;

import java.util.Arrays;
import java.util.List;

/**
 * Le scacchiere riconosciute dall'applicazione.
 */
public enum EboardModel
{
    DGT,
    SIMULATED,
    SIMULATED_NO_LIGHTS;

    /**
     * I modelli simulati sono disponibili solo se la simulazione è abilitata.
     */
    public boolean isAvailable()
    {
        return ! isSimulated() || SimulatedEboard.isSimulationEnabled();
    }

    public boolean isSimulated()
    {
        return this == SIMULATED || this == SIMULATED_NO_LIGHTS;
    }

    /**
     * Chiavi delle risorse testuali del modello, ricavate dal nome della costante.
     */
    public String getDialogKey()
    {
        // For example, SIMULATED gives "EBOARDS_DIALOG_MODEL_SIMULATED", and its description key
        // adds "_DESC".
        return "EBOARDS_DIALOG_MODEL_" + name();
    }

    public String getDescriptionKey()
    {
        return getDialogKey() + "_DESC";
    }

    public String getModelKey()
    {
        return "EBOARD_MODEL_" + name();
    }

    public static List<EboardModel> availableModels()
    {
        return Arrays.stream(values()).filter(EboardModel::isAvailable).toList();
    }

    /**
     * Il modello corrispondente al nome, senza distinzione tra maiuscole e
     * minuscole, se è tra quelli disponibili; altrimenti {@code null}.
     */
    public static EboardModel fromName(String name)
    {
        for (EboardModel model : values()) {
            // A null name is compared as an empty string and matches nothing. A known name whose
            // model is unavailable returns null.
            if (model.name().equalsIgnoreCase(name == null ? "" : name.trim()))
                return model.isAvailable() ? model : null;
        }

        return null;
    }
}
