/*
 * Registers the fixed set of modes with ModeManager and installs a listener that tracks a
 * PositionBuilder cursor for each mode name. The cursor is saved when a mode closes and restored
 * through SetSideTask when the same mode opens again. registerModes must run before analyzeArgs,
 * which switches to ANALYZE using parameters built from the first command-line argument.
 */
package com.sytania;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Registra le modalità dell'applicazione e apre l'analisi con gli
 * argomenti di avvio.
 */
public final class Startup {
    // indice salvato per modalità, ripristinato a ogni apertura
    private static final Map<String, Integer> savedOrientations = new HashMap<>();

    private Startup() {
        //non istanziata
    }

    public static void registerModes() {
        ModeManager modes = ModeManager.getInstance();
        modes.register(new AnalysisMode());
        modes.register(new GameScreenController());
        modes.register(new TrainingActivity());
        modes.register(new StudyActivity());
        modes.register(new RepertoireMode());
        modes.register(new RepertoireTestMode());
        modes.register(new ReviewMode());
        modes.register(new LibraryMode());
        // The guard yields false while tests are running.
        modes.setCloseGuard(() -> !Environment.isRunningTests());
        // Cleared here so that a second registerModes call does not restore cursors saved under
        // the previous listener.
        savedOrientations.clear();
        modes.setListener(new ModeListener() {
            @Override
            public void onModeClosing(String name) {
                ChessController.getInstance().listener().saveModeListeners(name);
                // Keyed by mode name, so a later close of the same mode overwrites the stored
                // value.
                savedOrientations.put(name,
                    EventDispatcher.getInstance().getContext()
                    .getBean(PositionBuilder.class).getOrientation());
            }

            @Override
            public void onModeOpening(String name) {
                ChessController.getInstance().listener().restoreModeListeners(name);
                Integer saved = savedOrientations.get(name);
                // A mode opened for the first time has no entry and keeps its current side.
                if (saved != null) {
                    EventDispatcher.getInstance().dispatch(
                        new SetSideTask(saved));
                }
            }
        });
    }

    /**
     * Apre l'analisi con il file PGN eventualmente passato come primo
     * argomento; se il file sta in una cartella dati gestita, la cartella
     * è passata invece ad {@link AppStartup}.
     */
    public static void analyzeArgs(String[] args) {
        Map<String, Object> params = new HashMap<>();
        File file = pgnFileFromArgs(args);
        // A file inside a managed folder puts nothing in params; the folder goes to AppStartup
        // instead, and analysis opens with no PGN files. Without a valid argument, analysis still
        // opens.
        if (file != null) {
            File managed = DataFolders.findDataRoot(file);
            if (managed == null) {
                params.put("PGN_FILES", new File[] { file });
            } else {
                AppStartup.setPendingFolder(managed);
            }
        }
        ModeManager.getInstance().switchMode("ANALYZE", params);
    }

    /**
     * Estrae da {@code args} il file {@code .pgn} da aprire all'avvio, o
     * {@code null} se non ve n'è uno. Considera solo il primo argomento,
     * richiede l'estensione {@code .pgn} (confrontata senza distinzione di
     * maiuscole, indipendente dal locale) e un file esistente.
     *
     * @param args gli argomenti di avvio, oppure {@code null}
     * @return il file da aprire all'avvio, o {@code null} se non ve n'è uno
     */
    public static File pgnFileFromArgs(String[] args) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, so "GAME.PGN"
        // matches on every system. Only args[0] is examined.
        if (args == null || args.length == 0
            || args[0] == null
            || !args[0].toLowerCase(Locale.ROOT)
                .endsWith(".pgn")) {
            return null;
        }
        // A relative path is resolved against the working directory. A directory named x.pgn fails
        // isFile, so the result is null.
        File file = new File(args[0]).getAbsoluteFile();
        return file.isFile() ? file : null;
    }
}
