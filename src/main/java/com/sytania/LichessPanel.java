/*
 * The side panel of the LICHESS screen. It shows GameSession: the account of the token or why it
 * was refused; before a game the time control and the rated flag with the search command; during
 * the search its time control and the cancel command; during and after a game the players with
 * their clocks (ClockState2, ticked here while it runs), whose move it is or the result, the
 * commands of LichessActions, the moves to go through, and whether the finished game was saved among
 * the user's own games. The session and the clock change on other threads, so refresh always runs
 * on the FX thread.
 */
package com.sytania;

import it.chesslab.chessboard.ChessClock;

import java.util.Locale;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/** Pannello delle partite su Lichess. */
final class LichessPanel extends VBox {

    private final GameSession session;
    private final ClockState2 clock;
    private final LichessActions actions;
    private final Label accountLabel = new Label();
    private final ComboBox<TimeControl2> timeControlCombo = new ComboBox<>();
    private final CheckBox ratedBox = new CheckBox(Messages.get("LICHESS_PANEL_RATED"));
    private final VBox setupBox;
    private final Label searchLabel = new Label();
    private final VBox searchBox;
    private final Label[] nameLabels = {new Label(), new Label()};
    private final Label[] clockLabels = {new Label(), new Label()};
    private final Label stateLabel = new Label();
    private final Button resignButton;
    private final Button abortButton;
    private final Button drawButton;
    private final Label saveLabel = new Label();
    private final VBox gameBox;
    private final Label problemLabel = new Label();

    /** Set while refresh writes the controls, so their own changes are not sent as choices. */
    private boolean refreshing;

    LichessPanel(GameSession session, ClockState2 clock, LichessActions actions) {
        this.session = session;
        this.clock = clock;
        this.actions = actions;
        Label title = new Label(Messages.get("MODE_LICHESS"));
        title.getStyleClass().add("panel-title");
        accountLabel.setWrapText(true);

        timeControlCombo.getItems().setAll(TimeControl2.PRESETS);
        timeControlCombo.setMaxWidth(Double.MAX_VALUE);
        // Selections made by refresh are skipped through the refreshing flag, so only the user's
        // own picks reach actions; a cleared selection (null) is never sent.
        timeControlCombo.getSelectionModel().selectedItemProperty().addListener((obs, old, chosen) -> {
            if (!refreshing && chosen != null) {
                actions.update(c -> c.setTimeControl(chosen, false));
            }
        });
        ratedBox.selectedProperty().addListener((obs, old, rated) -> {
            if (!refreshing) {
                actions.update(c -> c.setRated(rated));
            }
        });
        // The search uses the value shown in the combo at the moment of the click, not the time
        // control kept in the session.
        Button searchButton = Widgets.fillWidth(Widgets.iconButton("M10 10m-7 0a7 7 0 1 0 14 0a7 7 0 1 0 -14 0 M21 21l-6 -6",
                "BUTTON_LICHESS_PANEL_SEARCH", () -> actions.search(timeControlCombo.getValue())));
        setupBox = new VBox(Widgets.formLabel("LICHESS_PANEL_TIME_CONTROL"), timeControlCombo, ratedBox, searchButton);

        searchLabel.setWrapText(true);
        Button cancelButton = Widgets.iconButton("M18 6l-12 12 M6 6l12 12", "BUTTON_LICHESS_PANEL_CANCEL", actions::cancelSearch);
        searchBox = new VBox(searchLabel, cancelButton);

        HBox navigation = new HBox(
                Widgets.iconButton("M7 5v14 M17 5l-7 7l7 7", "BUTTON_LICHESS_PANEL_FIRST",
                        () -> actions.navigate(LichessGameController.HistoryStep.ROOT)),
                Widgets.iconButton("M15 6l-6 6l6 6", "BUTTON_LICHESS_PANEL_PREVIOUS",
                        () -> actions.navigate(LichessGameController.HistoryStep.PARENT)),
                Widgets.iconButton("M9 6l6 6l-6 6", "BUTTON_LICHESS_PANEL_NEXT",
                        () -> actions.navigate(LichessGameController.HistoryStep.CHILD)),
                Widgets.iconButton("M17 5v14 M7 5l7 7l-7 7", "BUTTON_LICHESS_PANEL_LAST",
                        () -> actions.navigate(LichessGameController.HistoryStep.LAST)));
        navigation.getStyleClass().add("panel-header");
        resignButton = Widgets.iconButton("M5 21v-16 M5 5h11l-2 4l2 4h-11", "BUTTON_LICHESS_PANEL_RESIGN", actions::resign);
        abortButton = Widgets.iconButton("M18 6l-12 12 M6 6l12 12", "BUTTON_LICHESS_PANEL_ABORT", actions::abort);
        drawButton = Widgets.iconButton("M5 12h14 M5 8h14 M5 16h14", "BUTTON_LICHESS_PANEL_DRAW", actions::offerDraw);
        HBox commands = new HBox(resignButton, abortButton, drawButton);
        commands.getStyleClass().add("panel-header");
        stateLabel.setWrapText(true);
        saveLabel.setWrapText(true);
        saveLabel.getStyleClass().add("panel-note");
        // playerRow(1) is added first, so the opponent's row sits on top and the user's row below
        // it. The state line, the move navigation, the commands and the save note follow.
        gameBox = new VBox(playerRow(1), playerRow(0), stateLabel, navigation, commands, saveLabel);

        problemLabel.setWrapText(true);
        problemLabel.getStyleClass().add("panel-note");
        getChildren().setAll(title, accountLabel, setupBox, searchBox, gameBox, problemLabel);
        getStyleClass().addAll("panel-card", "lichess-panel");

        // Listeners may fire on other threads, so both only queue work on the FX thread. A clock
        // change redraws just the two clock labels; a session change redraws the whole panel,
        // clocks included.
        session.addListener(e -> Platform.runLater(this::refresh));
        clock.addListener(e -> Platform.runLater(this::refreshClocks));
        // The Timeline runs on the FX thread every 200 ms and advances the clock with the wall
        // time only while it runs. The clock's own listener then updates the labels, so the
        // display follows at most about 200 ms behind.
        Timeline ticks = new Timeline(new KeyFrame(Duration.millis(200), e -> {
            if (clock.isRunning()) {
                clock.tick(System.currentTimeMillis());
            }
        }));
        ticks.setCycleCount(Timeline.INDEFINITE);
        ticks.play();
        // Draws the initial state at once, without waiting for the first session event.
        refresh();
    }

    /** Riga di un giocatore: 0 quello in basso (l'utente), 1 quello in alto. */
    private HBox playerRow(int row) {
        clockLabels[row].getStyleClass().add("engine-evaluation");
        HBox box = new HBox(nameLabels[row], Widgets.spacer(), clockLabels[row]);
        box.getStyleClass().add("panel-header");
        return box;
    }

    private void refresh() {
        GameSession.GamePhase phase = session.getPhase();
        Account account = session.getAccount();
        // The account name wins. Without an account, an account error is shown through the key
        // built from its value (for example LICHESS_ERROR_ plus the error). Otherwise the panel
        // still shows it is connecting.
        accountLabel.setText(account != null
                ? Messages.getWithParams("LICHESS_PANEL_ACCOUNT", Map.of("NAME", account.getName()))
                : session.getAccountError() != null ? Messages.get("LICHESS_ERROR_" + session.getAccountError())
                : Messages.get("LICHESS_PANEL_CONNECTING"));
        // While the combo and checkbox are set from the session, their listeners see refreshing as
        // true and do not echo the values back. The finally block clears the flag even if a select
        // throws, so later user choices are not silently dropped.
        refreshing = true;
        try {
            timeControlCombo.getSelectionModel().select(session.getPresetTimeControl());
            ratedBox.setSelected(session.isRated());
        } finally {
            refreshing = false;
        }
        // The setup controls appear only with an account, and only before a game or after one has
        // ended. During a search, searchBox takes their place.
        Widgets.setShown(setupBox, account != null
                && (phase == GameSession.GamePhase.IDLE || phase == GameSession.GamePhase.ENDED));
        Widgets.setShown(searchBox, phase == GameSession.GamePhase.SEARCHING);
        searchLabel.setText(Messages.getWithParams("LICHESS_PANEL_SEARCHING",
                Map.of("TIME", String.valueOf(session.getSearchTimeControl()))));

        GameFull game = session.getGame();
        GameOutcome state = session.getMoveHistory();
        // The game area needs both the game and its move state. If either is null, the block is
        // hidden and its labels keep their last text.
        Widgets.setShown(gameBox, game != null && state != null);
        if (game != null && state != null) {
            // Colour 0 is White here. Row 0 always gets the user's player and row 1 the opponent,
            // matching the rows in refreshClocks.
            int color = session.getPlayerColor();
            nameLabels[0].setText(playerText(color == 0 ? game.getWhite() : game.getBlack()));
            nameLabels[1].setText(playerText(color == 0 ? game.getBlack() : game.getWhite()));
            stateLabel.setText(stateText(state, color));
            resignButton.setDisable(!actions.canResign());
            abortButton.setDisable(!actions.canAbort());
            drawButton.setDisable(!actions.canOfferDraw());
            // The note stays empty until the game has ended, and also for aborted games. A save
            // error is shown with the user name from the settings; otherwise a non-null saved file
            // means it was saved now, and a null one means it was already among the user's games.
            saveLabel.setText(phase != GameSession.GamePhase.ENDED || state.isAborted() ? ""
                    : session.getSaveError() != null ? Messages.getWithParams("LICHESS_PANEL_SAVE_" + session.getSaveError(),
                            Map.of("NAME", Settings.getSetting(LichessActions.USER_KEY)))
                    : Messages.get(session.getSavedFile() != null ? "LICHESS_PANEL_SAVED" : "LICHESS_PANEL_ALREADY_SAVED"));
        }
        // A pending problem takes precedence over a search error. Both are hidden when there is no
        // account, since the account line already explains that case.
        LichessException.ErrorKind problem = session.getPendingProblem() != null ? session.getPendingProblem()
                : session.getSearchError();
        problemLabel.setText(problem == null || account == null ? "" : Messages.get("LICHESS_ERROR_" + problem));
        // Clocks are redrawn here too, because the player colour that picks each row's side may
        // have changed.
        refreshClocks();
    }

    private static String playerText(GameFull.LichessPlayer player) {
        // A missing name shows as "?", and a known rating is appended, for example "name (1500)".
        String name = player.getName() == null ? "?" : player.getName();
        return player.getRating() == null ? name : name + " (" + player.getRating() + ")";
    }

    /** Di chi e' la mossa, la patta proposta o il risultato. */
    private String stateText(GameOutcome state, int color) {
        // An aborted game shows the aborted result. A null winner means a draw; otherwise the
        // winner string is compared with "white" for colour 0 or "black" for colour 1, giving WON
        // or LOST.
        if (state.isFinished()) {
            String result = state.isAborted() ? "ABORTED" : state.getWinner() == null ? "DRAW"
                    : state.getWinner().equals(color == 0 ? "white" : "black") ? "WON" : "LOST";
            // The status is upper-cased with Locale.ROOT, so "mate" gives
            // LICHESS_PANEL_STATUS_MATE in any locale. It is appended in parentheses only when
            // that key has a message.
            String status = "LICHESS_PANEL_STATUS_" + state.getStatus().toUpperCase(Locale.ROOT);
            return Messages.get("LICHESS_PANEL_RESULT_" + result) + (Messages.hasMessage(status) ? " (" + Messages.get(status) + ")" : "");
        }
        // A draw offer from the opponent (side 1 - color) takes precedence over saying whose move
        // it is.
        if (state.hasDrawOffer(1 - color)) {
            return Messages.get("LICHESS_PANEL_DRAW_OFFERED");
        }
        // The board being enabled is what tells the user it is their move.
        return Messages.get(session.isBoardEnabled() ? "LICHESS_PANEL_YOUR_MOVE" : "LICHESS_PANEL_OPPONENT_MOVE");
    }

    private void refreshClocks() {
        // With no clock yet, both labels are blanked.
        ChessClock times = clock.getClock();
        int color = session.getPlayerColor();
        for (int row = 0; row < 2; row++) {
            // Row 0 shows the user's side and row 1 the other side. For example, with colour 1
            // (Black), row 0 reads side 1 and row 1 reads side 0.
            int side = row == 0 ? color : 1 - color;
            clockLabels[row].setText(times == null ? "" : times.getClockString(side, 1, ":"));
        }
    }
}
