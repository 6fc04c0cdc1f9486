/*
 * Resolves message texts for UCI engine options and engine rows from EngineOption and Engine data.
 */
package com.sytania;

import it.chesslab.uci.EngineOption;
import it.ghero.commons.StringLib;

import java.io.File;
import java.util.Map;

/**
 * Testi dei motori (UCI): intervallo di un'opzione e stato di un motore.
 */
public final class EngineTexts {

    private EngineTexts() { }

    /**
     * La didascalia del campo di modifica di un'opzione UCI: l'intervallo min-max, oppure
     * "non supportata" se l'opzione manca.
     */
    public static String getEditOptionText(EngineOption option) {
        if (option == null) return Messages.get("ENGINE_EDIT_OPTION_NOT_SUPPORTED");
        // Both bounds are turned into strings with String.valueOf before going into the parameter
        // map as MIN and MAX.
        return Messages.getWithParams(
            "ENGINE_EDIT_OPTION_RANGE",
            Map.of("MIN", String.valueOf(option.getMinValue()), "MAX", String.valueOf(option.getMaxValue()))
        );
    }

    /**
     * Lo stato di un motore nel dettaglio: in errore è "non valido" se il file esiste,
     * altrimenti "non trovato"; senza errore, "in uso" oppure "ok".
     */
    public static String getEngineStatusText(Engine engine) {
        if (engine.isUnavailable()) {
            // The blank check comes first, so no File is built from a blank path; a path that
            // names a directory also fails, because isFile is false for it.
            boolean fileExists = !StringLib.isBlank(engine.getPath()) && new File(engine.getPath()).isFile();
            return Messages.get(fileExists ? "ENGINES_STATUS_INVALID" : "ENGINES_STATUS_NOT_FOUND");
        }

        // Reached only when the first branch did not apply.
        if (engine.isInUse()) {
            return Messages.get("ENGINES_STATUS_IN_USE");
        }

        return Messages.get("ENGINES_STATUS_OK");
    }

}
