/*
 * The game actions of the Play menu and of the game screen's panel, on the game of the active game
 * screen (GameScreenController) as EboardService publishes it: start the next game (the same setup
 * again once a game is over), stop or resign the game under way, offer the computer a draw on the
 * user's turn.
 */
package com.sytania;

import com.sytania.Connector.ConnectorStatus;

/**
 * Azioni del menu Gioca sulla partita della schermata di gioco.
 */
public final class PlayActions {

    private final EboardService state;

    public PlayActions(EboardService state) {
        this.state = state;
    }

    private static GameScreenController screen() {
        return Widgets.findService(GameScreenController.class);
    }

    private boolean isPlaying() {
        ConnectorStatus status = state.getStatus();
        return screen() != null && (status == ConnectorStatus.WAITING_USER_MOVE
                || status == ConnectorStatus.WAITING_COMPUTER_MOVE || status == ConnectorStatus.WRONG_MOVE
                || status == ConnectorStatus.UCI_ANALYZE);
    }

    /** Una partita è pronta o conclusa: se ne può cominciare una. */
    public boolean canStart() {
        return screen() != null && state.canStartGame();
    }

    public void start() {
        Widgets.withService(GameScreenController.class, GameScreenController::nextExerciseOrTheme);
    }

    public boolean canStop() {
        return isPlaying();
    }

    /** Interrompe la partita, senza esito, dopo la conferma. */
    public void stop() {
        Widgets.withService(GameScreenController.class, screen -> screen.resign(false));
    }

    public boolean canResign() {
        return isPlaying();
    }

    /** Abbandona la partita, dopo la conferma. */
    public void resign() {
        Widgets.withService(GameScreenController.class, screen -> screen.resign(true));
    }

    /** Al tratto dell'utente, in una partita contro il computer. */
    public boolean canOfferDraw() {
        GameInfo game = state.getCurrentGame();
        return screen() != null && state.getStatus() == ConnectorStatus.WAITING_USER_MOVE
                && game != null && !(game.getPlayer() instanceof ExerciseGame);
    }

    public void offerDraw() {
        EventDispatcher.getInstance().dispatch(new OfferDrawCommand());
    }
}
