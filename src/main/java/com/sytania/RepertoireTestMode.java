/*
 * Opens a repertoire test on one game as a separate mode, then returns to RepertoireMode when the
 * test is done. startTest opens the mode with the game, resets the board and starts the test. Both
 * exit paths reopen the repertoire mode before acting on it.
 */
package com.sytania;

import java.util.HashMap;
import java.util.Map;

/**
 * Modalità di prova del repertorio su una partita.
 */
public final class RepertoireTestMode extends GameScreenController {

    public static final String TEST_MODE_NAME = "REPERTOIRE_TEST";

    public RepertoireTestMode() {
        super(TEST_MODE_NAME);
    }

    /** Apre la modalità di prova con la partita indicata e la avvia. */
    static void startTest(GameInfo game) {
        Map<String, Object> params = new HashMap<>();
        // The game goes into a one-element array under GAMES; if openModeWith refuses, no reset or
        // start happens.
        params.put("GAMES", new GameInfo[] { game });
        if (!ModeManager.getInstance().openModeWith(TEST_MODE_NAME, params)) {
            return;
        }
        EventDispatcher.getInstance()
            .dispatch(new ResetBoardCommand());
        // The game starts only if the current mode really is a test mode.
        if (ModeManager.getInstance().getCurrentMode()
                instanceof RepertoireTestMode mode) {
            mode.syncGameState();
        }
    }

    @Override
    public String getTitle() {
        // Returns a string different from TEST_MODE_NAME, which is still the key used with
        // openModeWith.
        return "REPERTOIRE_TEST_BACK";
    }

    /** Torna al repertorio e avvia una nuova prova. */
    public void returnToRepertoire() {
        ModeManager.getInstance().openMode(RepertoireMode.REPERTOIRE_NAME);
        if (ModeManager.getInstance().getCurrentMode()
                instanceof RepertoireMode mode) {
            // openGamesTest builds a new test and does nothing without a default player name.
            mode.openGamesTest();
        }
    }

    @Override
    public void onLeave() {
        ModeManager.getInstance().openMode(RepertoireMode.REPERTOIRE_NAME);
        if (ModeManager.getInstance().getCurrentMode()
                instanceof RepertoireMode) {
            // Unlike returnToRepertoire, this dispatches StartTestTask once the repertoire mode is
            // current.
            EventDispatcher.getInstance()
                .dispatch(new StartTestTask());
        }
    }
}
