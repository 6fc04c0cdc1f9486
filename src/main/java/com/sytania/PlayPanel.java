/*
 * The side panel of the GAME screen. Before the first game, and whenever the user asks for a new
 * one, it shows PlaySetupPanel; once a game is loaded it shows the game: both players with their
 * clocks (ClockState, the user at the bottom, the running side marked and its low time warned),
 * the moves, whose move it is, the PlayActions commands, the navigation of the moves and, after the
 * game, where it was saved, its analysis and a new game. The end of the game shows its result in
 * the window's ResultBand under the board and, as it happens, in the BoardNotice over it; both go
 * when the panel leaves the window. The game state and the clock change on other threads, so the
 * panel is refreshed on the FX thread, and only while the GAME screen is the active mode, or the
 * repertoire test, which plays on the same game without the setup and goes back to the repertoire.
 */
package com.sytania;

import com.sytania.Connector.ConnectorStatus;

import it.chesslab.chessboard.ChessClock;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.GameResult;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.StringLib;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Pannello della schermata di gioco: l'impostazione della partita o la partita con gli orologi. */
final class PlayPanel extends VBox {

    private static final PseudoClass RUNNING = PseudoClass.getPseudoClass("running");
    private static final PseudoClass LOW_TIME = PseudoClass.getPseudoClass("low-time");

    private final EboardService state;
    private final ClockState clock;
    private final PlayActions actions;
    private final PlaySetupPanel setup;
    private final ResultBand resultBand;
    private final BoardNotice boardNotice;
    private final VBox gameBox;
    /** 0 la riga in basso (l'utente), 1 quella in alto (l'avversario). */
    private final Label[] nameLabels = {new Label(), new Label()};
    private final Label[] clockLabels = {new Label(), new Label()};
    private final Label movesLabel = new Label();
    private final Label stateLabel = new Label();
    private final Button resignButton;
    private final Button drawButton;
    private final Button stopButton;
    private final HBox navigation;
    private final HBox commands;
    private final HBox afterGame;
    private final Button analyzeButton;
    private final Button againButton;
    private final Button newButton;
    private final Button backButton;
    private final Label saveLabel = new Label();
    /** Vero quando l'utente ha chiesto una nuova partita: l'impostazione resta finché non la avvia o la chiude. */
    private boolean setupWanted = true;

    PlayPanel(EboardService state, ClockState clock, PlayActions actions, ResultBand resultBand, BoardNotice boardNotice) {
        this.state = state;
        this.resultBand = resultBand;
        this.boardNotice = boardNotice;
        this.clock = clock;
        this.actions = actions;
        setup = new PlaySetupPanel(() -> {
            setupWanted = false;
            // After the mode has started or cancelled, which reads the setup first.
            Platform.runLater(this::refresh);
        });

        Label title = new Label(Messages.get("GAME_MODE_game"));
        title.getStyleClass().add("panel-title");
        movesLabel.setWrapText(true);
        stateLabel.setWrapText(true);
        stateLabel.getStyleClass().add("play-state");
        resignButton = Widgets.iconButton("M5 21v-16 M5 5h11l-2 4l2 4h-11", "BUTTON_GAME_PANEL_RESIGN", actions::resign);
        drawButton = Widgets.iconButton("M5 10h14 M5 14h14", "BUTTON_GAME_PANEL_DRAW", actions::offerDraw);
        stopButton = Widgets.iconButton("M6 6h12v12h-12z", "BUTTON_GAME_PANEL_STOP", actions::stop);
        commands = new HBox(resignButton, drawButton, stopButton);
        commands.getStyleClass().add("panel-header");
        navigation = new HBox(
                Widgets.iconButton("M7 5v14 M17 5l-7 7l7 7", "BUTTON_GAME_PANEL_FIRST", () -> onScreen(GameScreenController::goToStart)),
                Widgets.iconButton("M15 6l-6 6l6 6", "BUTTON_GAME_PANEL_PREVIOUS", () -> onScreen(GameScreenController::goToPreviousMove)),
                Widgets.iconButton("M9 6l6 6l-6 6", "BUTTON_GAME_PANEL_NEXT", () -> onScreen(GameScreenController::goToNextMove)),
                Widgets.iconButton("M17 5v14 M7 5l7 7l-7 7", "BUTTON_GAME_PANEL_LAST", () -> onScreen(GameScreenController::goToEnd)));
        navigation.getStyleClass().add("panel-header");
        analyzeButton = Widgets.iconButton("M10 10m-7 0a7 7 0 1 0 14 0a7 7 0 1 0 -14 0 M21 21l-6 -6", "BUTTON_GAME_PANEL_ANALYZE",
                () -> onScreen(GameScreenController::analyzePgnFile));
        againButton = Widgets.iconButton("M7 4v16l13 -8z", "BUTTON_GAME_PANEL_AGAIN", actions::start);
        newButton = Widgets.iconButton("M12 5v14 M5 12h14", "BUTTON_GAME_PANEL_NEW", () -> {
            setupWanted = true;
            refresh();
        });
        backButton = Widgets.iconButton("M15 6l-6 6l6 6", "REPERTOIRE_TEST_BACK", () -> onScreen(GameScreenController::onLeave));
        afterGame = ResultBand.buttonRow(analyzeButton, againButton, newButton, backButton);
        saveLabel.setWrapText(true);
        saveLabel.getStyleClass().add("panel-note");
        gameBox = new VBox(title, playerRow(1), movesLabel, playerRow(0), stateLabel, commands, navigation, afterGame, saveLabel);
        gameBox.getStyleClass().addAll("panel-card", "play-panel");

        getChildren().setAll(setup, gameBox);
        VBox.setVgrow(setup, Priority.ALWAYS);
        state.addListener(e -> Platform.runLater(this::refresh));
        clock.addListener(e -> Platform.runLater(this::refreshClocks));
        // Another screen: the result goes with the panel; back on the GAME screen it comes again.
        sceneProperty().addListener((o, old, scene) -> {
            if (scene == null) {
                Widgets.setShown(resultBand, false);
                boardNotice.update(false, null, null);
            }
        });
        refresh();
    }

    /** Le parti della visita guidata che sono nel pannello d'impostazione. */
    List<Node> nodesFor(HelpActions.ChessBoardPart part) {
        return setup.nodesFor(part);
    }

    private HBox playerRow(int row) {
        clockLabels[row].getStyleClass().add("play-clock");
        HBox box = new HBox(nameLabels[row], Widgets.spacer(), clockLabels[row]);
        box.getStyleClass().add("panel-header");
        return box;
    }

    private static void onScreen(Consumer<GameScreenController> action) {
        Widgets.withService(GameScreenController.class, action);
    }

    /** La schermata di gioco o la verifica del repertorio, se è la modalità attiva. */
    private static GameScreenController shownScreen() {
        GameScreenController screen = Widgets.findService(GameScreenController.class);
        return screen != null && (GameScreenController.GAME_MODE.equals(screen.getName())
                || screen instanceof RepertoireTestMode) ? screen : null;
    }

    private void refresh() {
        GameScreenController screen = shownScreen();
        if (screen == null) {
            return;
        }
        boolean test = screen instanceof RepertoireTestMode;
        GameInfo game;
        ConnectorStatus status;
        GameScoresheet scoresheet;
        GameResult result;
        File file;
        // Lo stato si legge tutto insieme, come il Connector l'ha pubblicato.
        synchronized (state) {
            game = state.getCurrentGame();
            status = state.getStatus();
            scoresheet = state.getScoresheet();
            result = state.getResult();
            file = state.getScoresheetFile();
        }
        boolean showSetup = game == null || !test && setupWanted;
        if (showSetup) {
            setup.open(game != null);
        } else {
            setup.clear();
        }
        Widgets.setShown(setup, showSetup);
        Widgets.setShown(gameBox, !showSetup);
        boolean end = !showSetup && status == ConnectorStatus.END;
        showResult(end, end ? result : null, game);
        if (showSetup) {
            return;
        }

        String user = Settings.getPgnPlayerName();
        String opponent = StringLib.isBlank(game.getDescription()) ? Messages.get("GAME_COMPUTER_NAME")
                : HumanLevels.displayName(game.getDescription());
        nameLabels[0].setText(StringLib.safe(user));
        nameLabels[1].setText(opponent);
        movesLabel.setText(scoresheet == null ? "" : movesText(scoresheet));
        stateLabel.setText(end ? "" : Messages.get("GAME_PANEL_STATUS_" + status));
        Widgets.setShown(stateLabel, !end);
        Widgets.setShown(commands, !end);
        resignButton.setDisable(!actions.canResign());
        drawButton.setDisable(!actions.canOfferDraw());
        stopButton.setDisable(!actions.canStop());
        Widgets.setShown(navigation, scoresheet != null);
        Widgets.setShown(afterGame, end);
        analyzeButton.setDisable(file == null);
        againButton.setDisable(!actions.canStart());
        Widgets.setShown(againButton, !test);
        Widgets.setShown(newButton, !test);
        Widgets.setShown(backButton, test);
        saveLabel.setText(end && file != null ? Messages.getWithParams("GAME_PANEL_SAVED", Map.of("FILE", file.getName())) : "");
        refreshClocks();
    }

    /** "1. e4 e5 2. Cf3", fino all'ultima mossa della partita; la mossa mostrata tra parentesi. */
    private static String movesText(GameScoresheet scoresheet) {
        StringBuilder text = new StringBuilder();
        ScoresheetPosition position = scoresheet.getScoresheet().getRootPosition();
        CompletePosition start = new CompletePosition(position.getFen());
        int number = start.getMoveNumber();
        boolean white = start.getActiveColor() == 0;
        if (!white && !position.isLeaf()) {
            text.append(number).append("... ");
        }
        while (!position.isLeaf()) {
            position = position.getMainChild();
            if (white) {
                text.append(number).append(". ");
            }
            String move = FenUtils.toFigurine(position.getParentMove().getNotation());
            text.append(position == scoresheet.getPosition() ? "[" + move + "]" : move).append(' ');
            if (!white) {
                number++;
            }
            white = !white;
        }
        return text.toString().trim();
    }

    /** L'esito sotto la scacchiera, e sopra quando la partita finisce; una partita interrotta non ne ha. */
    private void showResult(boolean end, GameResult result, GameInfo game) {
        Widgets.setShown(resultBand, end);
        if (!end) {
            boardNotice.update(false, null, null);
            return;
        }
        if (result == null) {
            resultBand.setResult(null, Messages.get("GAME_PANEL_STOPPED"), "");
            return;
        }
        String outcome = result.getResult() == 2 ? "DRAWN" : result.getResult() == game.getColor() ? "WON" : "LOST";
        NoticeTone tone = switch (outcome) {
            case "WON" -> new NoticeTone(NoticeTone.Icon.TROPHY, TacticsState.VerdictKind.SUCCESS, null, false);
            case "LOST" -> new NoticeTone(NoticeTone.Icon.FLAG, TacticsState.VerdictKind.ERROR, null, false);
            default -> new NoticeTone(NoticeTone.Icon.HALF, TacticsState.VerdictKind.INFO, null, false);
        };
        String cause = result.getResult() == 2 && result.getCause() == 4 ? "AGREED" : String.valueOf(result.getCause());
        String title = Messages.getWithParams("GAME_PANEL_RESULT_" + outcome, Map.of("RESULT", result.toString()));
        resultBand.setResult(tone, title, Messages.get("GAME_PANEL_CAUSE_" + cause));
        boardNotice.update(true, tone, title);
    }

    private void refreshClocks() {
        ChessClock times;
        Integer running;
        long threshold;
        synchronized (clock) {
            times = clock.getClock();
            running = clock.getActiveColor();
            threshold = clock.getLowTimeThreshold();
        }
        GameInfo game = state.getCurrentGame();
        int color = game == null ? 0 : game.getColor();
        for (int row = 0; row < 2; row++) {
            int side = row == 0 ? color : 1 - color;
            Label label = clockLabels[row];
            label.setText(times == null ? "" : clockText(times, side, running));
            label.pseudoClassStateChanged(RUNNING, running != null && running == side);
            label.pseudoClassStateChanged(LOW_TIME, times != null
                    && ClockTexts.isSideHighlighted(running, side, times.getTime(side), threshold));
        }
    }

    /** "5:00" o, sotto i venti minuti, "4:59.3"; i due punti lampeggiano per chi sta pensando. */
    private static String clockText(ChessClock times, int side, Integer running) {
        String[] tokens = ClockTexts.getClockTokens(times, side);
        boolean tenths = ":".equals(tokens[3]);
        String separator = running == null || running != side || ClockTexts.isClockBlinkOn(times, side) ? ":" : " ";
        return tenths ? tokens[0] + separator + tokens[1] + "." + tokens[2]
                : tokens[0] + separator + tokens[1] + separator + tokens[2];
    }
}
