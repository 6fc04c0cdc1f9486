/*
 * The LICHESS mode, opened by the View menu, Lichess > Search and the game sources that analysis
 * returns to: a game on Lichess played on the main board. Opening it checks the token and opens the
 * account's event stream through LichessActions (again each time it is shown, until that works);
 * the board's moves go to LichessActions, which plays them or keeps them as the premove, and the
 * arrows, Home and End move along the game's moves.
 */
package com.sytania;

import java.util.Map;

/**
 * La modalità delle partite su Lichess.
 */
public final class ReviewMode extends BaseComponent implements KeyHandler {

    public static final String LICHESS_MODE = "LICHESS";

    public ReviewMode() {
        super(LICHESS_MODE);
    }

    private static LichessActions actions() {
        return EventDispatcher.getInstance().getContext().getBean(LichessActions.class);
    }

    @Override
    public void configure(Map<String, Object> rawArguments) {
        LichessActions actions = actions();
        ChessController.getInstance().listener().setMoveResolver(actions::moveOnBoard);
        actions.connect();
    }

    @Override
    protected void onShow() {
        actions().connect();
    }

    @Override
    public boolean onKey(KeyAction action) {
        LichessGameController.HistoryStep step = switch (action) {
            case ARROW_LEFT -> LichessGameController.HistoryStep.PARENT;
            case ARROW_RIGHT -> LichessGameController.HistoryStep.CHILD;
            case HOME -> LichessGameController.HistoryStep.ROOT;
            case END -> LichessGameController.HistoryStep.LAST;
            default -> null;
        };
        if (step == null) {
            return false;
        }
        actions().navigate(step);
        return true;
    }
}
