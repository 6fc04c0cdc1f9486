/*
 * The repertoire's failures as the user is told them, and Repertoire › Opening positions: the dialog
 * of the opening positions, then the games found opened in the analysis or the chosen position
 * opened in the repertoire.
 */
package com.sytania;

import java.util.HashMap;
import java.util.Map;

/** Segnalazioni del repertorio. */
public final class OpeningPositions {

    private OpeningPositions() {
    }

    /** Mostra le posizioni di apertura e apre le partite trovate o la posizione scelta. */
    public static void show() {
        OpeningSelection selection = ChessController.getInstance().getEngine();
        if (selection == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        if (selection.files() != null) {
            params.put("PGN_FILES", selection.files());
            AnalysisMode.startAnalysis(params);
        } else if (selection.entry() != null) {
            OpeningEntry entry = selection.entry();
            params.put(RepertoireMode.REPERTOIRE_KEY, Side.fromIndex(entry.getLevel() == 0 ? 0 : 1));
            params.put(RepertoireMode.LINE_KEY, entry.getTags());
            if (ModeManager.getInstance().openModeWith(RepertoireMode.REPERTOIRE_NAME, params)) {
                EventDispatcher.getInstance().dispatch(new OpenRepertoireTask(entry.getLabel(), true));
            }
        }
    }

    /** L'errore di salvataggio del repertorio, con il file coinvolto. */
    public static TacticsFailure fromException(RepertoireSaveException e) {
        return new TacticsFailure("REPERTOIRE_SAVE_FAILED", SaveRejectedException.fileDetails(e), true);
    }
}
