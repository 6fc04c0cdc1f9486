/*
 * The engine part of the analysis screen: it shows EngineStatus (engine choice, start/stop, the
 * number of lines, arrow and threat toggles, evaluation with White's winning chance, the lines with
 * their depth, the error message) and passes the same status to the board (arrows of the best
 * lines, evaluation bar, threat). Every control sends a task; the status may change on the engine's
 * threads, so refresh always runs on the FX thread.
 */
package com.sytania;

import it.chesslab.uci.EngineAnalysisState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Pannello del motore di analisi. */
final class EnginePanel extends VBox {

    /**
     * Shows an EngineStatus and mirrors it onto the BoardView. Each control dispatches a task
     * through the EventDispatcher instead of changing the status itself, and the panel redraws
     * only when the status notifies its listeners. refresh rebuilds every control from the status
     * each time, so the panel keeps no state of its own beyond the refreshing flag. Notifications
     * may arrive on any thread and are moved onto the FX thread before any node is touched. The
     * combo box's selection listener and refresh share that flag, so rewriting the items is not
     * sent back as an engine choice.
     */
    private final EngineStatus status;
    private final BoardView board;
    private final ComboBox<String> engineCombo = new ComboBox<>();
    private final Button playButton;
    private final Button stopButton;
    private final Button removeLineButton;
    private final Button addLineButton;
    private final Label linesLabel = new Label();
    private final ToggleButton arrowsButton = toggle("M5 12l14 0 M13 6l6 6l-6 6", "BUTTON_ENGINE_PANEL_ARROWS_TOOLTIP");
    private final ToggleButton threatsButton = toggle("M12 9v4 M12 16v.01 M10.363 3.591l-8.106 13.534a1.914 1.914 0 0 0 1.636 2.871h16.214a1.914 1.914 0 0 0 1.636 -2.87l-8.106 -13.536a1.914 1.914 0 0 0 -3.274 0z", "BUTTON_ENGINE_PANEL_THREATS_TOOLTIP");
    private final Label evaluationLabel = new Label();
    private final Label depthLabel = new Label();
    private final VBox linesBox = new VBox();
    private final Label messageLabel = new Label();
    private final Button restartButton;

    /** Set while refresh writes the combo box, so its own changes are not sent as choices. */
    private boolean refreshing;

    EnginePanel(EngineStatus status, BoardView board) {
        this.status = status;
        this.board = board;
        engineCombo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(engineCombo, Priority.ALWAYS);
        // A choice is sent only when it differs from the engine the status already names.
        // Reselecting the current engine sends no task, and neither does the null selection seen
        // while the items are replaced.
        engineCombo.getSelectionModel().selectedItemProperty().addListener((obs, old, name) -> {
            if (!refreshing && name != null && !name.equals(status.getEngineName())) {
                EventDispatcher.getInstance().dispatch(new SelectEngineTask(name));
            }
        });
        playButton = Widgets.iconButton("M7 4v16l13 -8z", "BUTTON_ENGINE_PANEL_PLAY",
                () -> EventDispatcher.getInstance().dispatch(new ToggleAnalysisTask()));
        stopButton = Widgets.iconButton("M6 6h12v12h-12z", "BUTTON_ENGINE_PANEL_STOP",
                () -> EventDispatcher.getInstance().dispatch(new StopAnalysisTask()));
        // The new count is taken from the status at click time: with 3 lines this sends
        // SetLinesTask(2). Whether that count is allowed is left to the disabled state that
        // refresh sets and to the task itself.
        removeLineButton = Widgets.iconButton("M5 12l14 0", "BUTTON_ENGINE_PANEL_REMOVE_LINE",
                () -> EventDispatcher.getInstance().dispatch(new SetLinesTask(status.getNumberOfLines() - 1)));
        addLineButton = Widgets.iconButton("M12 5l0 14 M5 12l14 0", "BUTTON_ENGINE_PANEL_ADD_LINE",
                () -> EventDispatcher.getInstance().dispatch(new SetLinesTask(status.getNumberOfLines() + 1)));
        // The toggles do not keep their own state. refresh overwrites their selection from the
        // status, so a click the status does not reflect is undone on the next refresh.
        arrowsButton.setOnAction(e -> EventDispatcher.getInstance().dispatch(new ShowBestLinesTask()));
        threatsButton.setOnAction(e -> EventDispatcher.getInstance().dispatch(new ShowThreatsTask()));
        restartButton = Widgets.iconButton("M20 11a8.1 8.1 0 0 0 -15.5 -2m-.5 -4v4h4 M4 13a8.1 8.1 0 0 0 15.5 2m.5 4v-4h-4",
                "BUTTON_ENGINE_PANEL_RESTART", () -> EventDispatcher.getInstance().dispatch(new ResetEngineTask()));

        HBox engineRow = new HBox(engineCombo, playButton, stopButton);
        engineRow.getStyleClass().add("panel-header");
        HBox linesRow = new HBox(removeLineButton, linesLabel, addLineButton, Widgets.spacer(), arrowsButton, threatsButton);
        linesRow.getStyleClass().add("panel-header");
        evaluationLabel.getStyleClass().add("engine-evaluation");
        HBox evaluationRow = new HBox(evaluationLabel, Widgets.spacer(), depthLabel);
        messageLabel.setWrapText(true);
        messageLabel.getStyleClass().add("panel-note");
        HBox messageRow = new HBox(messageLabel, restartButton);
        getChildren().setAll(engineRow, linesRow, evaluationRow, linesBox, messageRow);
        getStyleClass().addAll("panel-card", "engine-panel");

        // Listeners may be called from engine threads. runLater queues refresh on the FX thread,
        // while a call already on that thread refreshes at once.
        status.addListener(e -> {
            if (Platform.isFxApplicationThread()) {
                refresh();
            } else {
                Platform.runLater(this::refresh);
            }
        });
        // Draws the current status right away rather than waiting for the first change
        // notification.
        refresh();
    }

    private static ToggleButton toggle(String svgPath, String tooltipKey) {
        ToggleButton button = new ToggleButton(null, Icons.createIcon(svgPath, "panel-icon"));
        button.getStyleClass().add("panel-small-button");
        button.setTooltip(new Tooltip(Messages.get(tooltipKey)));
        return button;
    }

    private void refresh() {
        // setAll and select can each fire the selection listener. The flag keeps those calls from
        // dispatching SelectEngineTask, and it is reset in finally even if a call throws.
        refreshing = true;
        try {
            engineCombo.getItems().setAll(status.getEngineNames());
            engineCombo.getSelectionModel().select(status.getEngineName());
        } finally {
            refreshing = false;
        }
        // Play and stop take turns in one spot: stop is shown while stopping is possible and play
        // otherwise. Play can still appear but disabled.
        Widgets.setShown(playButton, !status.isStopEnabled());
        playButton.setDisable(!status.isPlayEnabled());
        Widgets.setShown(stopButton, status.isStopEnabled());
        removeLineButton.setDisable(!status.isRemoveLineEnabled());
        addLineButton.setDisable(!status.isAddLineEnabled());
        // With zero lines the label stays empty instead of showing a count.
        linesLabel.setText(status.getNumberOfLines() == 0 ? ""
                : Messages.getWithParams("ENGINE_PANEL_LINES", Map.of("LINES", String.valueOf(status.getNumberOfLines()))));
        arrowsButton.setSelected(status.isEngineArrowsShown());
        threatsButton.setSelected(status.isThreatsShown());

        EngineAnalysisState analysis = status.getAnalysis();
        List<Label> lines = new ArrayList<>();
        String evaluation = "";
        // The headline evaluation comes from the first line only. The win percent is rounded to a
        // whole number, so 63.5 shows as 64 because Math.round rounds half up.
        if (analysis != null && analysis.getLines().length > 0) {
            evaluation = FenUtils.formatEngineLine(analysis.getActiveColor(), analysis.getLines()[0]);
            if (status.getWinPercent() != null) {
                evaluation += "  " + Messages.getWithParams("ENGINE_PANEL_WIN_PERCENT",
                        Map.of("PERCENT", String.valueOf(Math.round(status.getWinPercent()))));
            }
            for (EngineAnalysisState.EngineLine line : analysis.getLines()) {
                Label label = new Label(FenUtils.formatEngineLine(analysis.getActiveColor(), line) + "  " + moves(line));
                label.getStyleClass().add("engine-line");
                lines.add(label);
            }
        }
        evaluationLabel.setText(evaluation);
        depthLabel.setText(analysis == null ? "" : Messages.getWithParams("ENGINE_PANEL_DEPTH",
                Map.of("DEPTH", String.valueOf(analysis.getDepth()))) + (status.isAnalyzing() ? " · " + Messages.get("ENGINE_PANEL_TABLEBASE") : ""));
        linesBox.getChildren().setAll(lines);
        messageLabel.setText(status.getMessageKey() == null ? "" : Messages.get(status.getMessageKey()));
        // Hides the whole message row, restart button included, whenever the status has no message
        // key.
        Widgets.setShown(messageLabel.getParent(), status.getMessageKey() != null);

        String fen = status.getAnalyzedPositionKey();
        // The arrows go with the analysed position's key from the status, and the threat goes with
        // its own key. With no threat, both the key and the squares passed are null.
        board.setArrows(fen, status.getBestLines());
        board.setEvaluation(status.getWinPercent());
        ThreatFinder.Threat threat = status.getThreat();
        board.setHighlight(threat == null ? null : threat.getFenKey(), threat == null ? null : threat.getSquares());
    }

    private static String moves(EngineAnalysisState.EngineLine line) {
        StringBuilder text = new StringBuilder();
        EngineAnalysisState.EngineMove[] moves = line.getMoves();
        // Shows at most the first 12 moves of a line. A line whose moves are null or empty gives
        // an empty string.
        for (int i = 0; moves != null && i < moves.length && i < 12; i++) {
            text.append(i == 0 ? "" : " ").append(FenUtils.toFigurine(moves[i].getMove().getNotation()));
        }
        return text.toString();
    }
}
