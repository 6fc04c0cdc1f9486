/*
 * Static entry points that move the application into library or analysis mode and announce screens
 * through EventDispatcher, without touching panels. The mode-switching methods call
 * ModeManager.requestMode and then check getCurrentMode. They act only if the switch actually
 * happened, so a refused mode change makes the call do nothing.
 */
package com.sytania;

import java.util.List;
import java.util.Map;

/**
 * Le azioni da cui si entra negli esercizi. L'apertura di uno schermo è annunciata come
 * evento ({@link SetPageTask}); questa classe non tocca alcun pannello.
 */
public final class ExerciseNavigation {

    private ExerciseNavigation() {
    }

    /** Annuncia l'apertura dello schermo richiesto, senza cambiare modalità. */
    public static void showScreen(LibraryState.LibraryPage request) {
        EventDispatcher.getInstance().dispatch(new SetPageTask(request));
    }

    /** Passa alla modalità libreria e, se ci si arriva, apre lo schermo richiesto. */
    public static void showInLibrary(LibraryState.LibraryPage request) {
        ModeManager rightManager = ModeManager.getInstance();
        // The instanceof check that follows keeps the screen from opening when the requested mode
        // did not become current.
        rightManager.requestMode("LIBRARY");
        if (rightManager.getCurrentMode() instanceof LibraryMode) {
            showScreen(request);
        }
    }

    /**
     * Apre in analisi una nuova partita contro l'avversario predefinito; senza avversario
     * predefinito non fa nulla.
     */
    public static void openAnalysisForSelection() {
        String opponent = PlayerNames.getDefaultPlayerName();
        if (opponent == null) {
            return;
        }
        // Si entra in analisi solo se la modalità ci arriva.
        ModeManager rightManager = ModeManager.getInstance();
        rightManager.requestMode("ANALYZE");
        if (rightManager.getCurrentMode() instanceof AnalysisMode analysisMode) {
            // The pattern match both checks and casts, so newOtbGame runs only on an AnalysisMode
            // that is current.
            analysisMode.newOtbGame(opponent);
        }
    }

    /** Le voci proposte: una sola, quella predefinita del registro. */
    public static List<String> getEntries() {
        return List.of(ExerciseRegistry.defaultId());
    }

    /** Se una voce è disponibile: serve la funzione interattiva e che il registro la conosca. */
    public static boolean isSupported(String entryId) {
        // Both conditions must hold: with the interactive feature off, every entry is unsupported
        // even when the registry knows it.
        return FeatureFlags.isInteractive() && ExerciseRegistry.contains(entryId);
    }

    /**
     * Passa alla modalità libreria e, se ci si arriva, passa la voce alla modalità analisi
     * e annuncia un aggiornamento.
     */
    public static void showAnalysis(String entryId) {
        ModeManager manager = ModeManager.getInstance();
        manager.requestMode("LIBRARY");
        if (!(manager.getCurrentMode() instanceof LibraryMode)) {
            return;
        }
        ((AnalysisMode) manager.getMode("ANALYZE")).importOnlineGames(entryId);
        EventDispatcher.getInstance().dispatch(new RefreshIndexTask());
    }

    /**
     * Passa a {@link UiHandler} il messaggio {@code field} con il parametro {@code value}
     * (valore {@code equation}) e il parametro {@code MAX}.
     */
    public static void persistValue(String field, String value, String equation) {
        UiHandler.getInstance().logInfo(field, Map.of(
                value, equation,
                "MAX", TextFormat.groupThousands(10000L)));
    }
}
