/*
 * The TRAINING panel while a puzzle is played: a heading with the theme, the puzzle's place in the
 * run and the rating, and the TacticsPanel driven by the game state (EboardService) and the
 * puzzle's snapshot (ExerciseGame.createSnapshot). The move line shows the moves played; the move
 * to play once the solution is revealed (after a rejected move, the one to play instead) and, at a
 * missed puzzle's end, the rest of the solution, both muted. The verdict is the puzzle's message, or at the end whether it was solved. The
 * commands follow the status: the solution and a hint while the user is to move, the solution and
 * continue after a judged wrong move, at the end the next puzzle or, when the run has none left,
 * the end of the run, with the analysis of the game a missed tactic comes from; none while the
 * engine judges. An exercise played against the engine
 * (ExerciseVariant) shows its name and goal, the moves and at the end whether the goal was reached,
 * with give up, then the next exercise (or the end of the series) and its study.
 */
package com.sytania;

import com.sytania.Connector.ConnectorStatus;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.GameResult;
import it.chesslab.chessboard.Move;
import it.chesslab.scoresheet.ScoresheetPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Pannello della tattica durante un problema. */
final class TacticsView extends VBox {

    private final EboardService game;
    private final Label heading = new Label();
    private final Button solutionButton;
    private final Button secondButton;
    private final TacticsPanel panel;
    private final Runnable hint;
    private final Runnable dismiss;
    private final Runnable next;
    private final Runnable quit;
    private final Runnable study;
    private final Runnable analyze;

    /**
     * @param solution rivela la soluzione (abbandono del problema)
     * @param hint mostra la mossa da giocare
     * @param dismiss ritira la mossa errata giudicata
     * @param next passa al problema seguente
     * @param quit chiude la sessione finita
     * @param study studia l'esercizio concluso
     * @param analyze analizza la partita da cui viene il problema concluso
     */
    TacticsView(EboardService game, Runnable solution, Runnable hint, Runnable dismiss, Runnable next, Runnable quit,
            Runnable study, Runnable analyze) {
        this.game = game;
        this.study = study;
        this.analyze = analyze;
        this.hint = hint;
        this.dismiss = dismiss;
        this.next = next;
        this.quit = quit;
        solutionButton = Widgets.iconButton(null, "BUTTON_TACTICS_SOLUTION", () -> {
            if (game.getStatus() != ConnectorStatus.END) {
                solution.run();
            } else if (game.getCurrentGame().getPlayer() instanceof ExerciseGame tactic
                    ? tactic.createSnapshot().getNextAction() == TacticsArchive.ExitAction.NEXT
                    : EventDispatcher.getInstance().getContext().getBean(Connector.class).hasNextGame()) {
                this.next.run();
            } else {
                this.quit.run();
            }
        });
        secondButton = Widgets.iconButton(null, "BUTTON_TACTICS_HINT", () -> {
            if (game.getCurrentGame().getPlayer() instanceof ExerciseVariant) {
                this.study.run();
            } else if (game.getStatus() == ConnectorStatus.END) {
                this.analyze.run();
            } else if (game.getStatus() == ConnectorStatus.WRONG_MOVE) {
                this.dismiss.run();
            } else {
                this.hint.run();
            }
        });
        panel = new TacticsPanel(index -> { }, solutionButton, secondButton);
        heading.getStyleClass().add("panel-note");
        heading.setWrapText(true);
        VBox.setVgrow(panel, Priority.ALWAYS);
        getChildren().setAll(heading, panel);
        getStyleClass().add("tactics-view");
        game.addListener(event -> Platform.runLater(this::update));
        update();
    }

    private void update() {
        GameInfo info;
        GameScoresheet scoresheet;
        ConnectorStatus status;
        // Lo stato si legge tutto insieme, come il Connector l'ha pubblicato.
        synchronized (game) {
            info = game.getCurrentGame();
            scoresheet = game.getScoresheet();
            status = game.getStatus();
        }
        if (info != null && info.getPlayer() instanceof ExerciseVariant && scoresheet != null) {
            showExercise(info, scoresheet, status);
            return;
        }
        if (info == null || !(info.getPlayer() instanceof ExerciseGame tactic) || scoresheet == null) {
            heading.setText("");
            panel.setMoves(List.of());
            panel.setVerdict(null);
            panel.setJudging(false);
            panel.setCommandsEnabled(false, false);
            return;
        }
        TacticsState state = tactic.createSnapshot();
        TacticsState.Counters counters = state.getCounters();
        heading.setText(Messages.getWithParams("TACTICS_HEADING", Map.of(
                "THEME", state.getTheme() == null ? Messages.get("TACTICS_ALL_THEMES") : state.getTheme().getLabel(),
                "NUMBER", String.valueOf(counters.attempts() + (status == ConnectorStatus.END ? 0 : 1)),
                "COUNT", String.valueOf(counters.remaining()),
                "RATING", String.valueOf(state.getSummary().rating()))));

        List<MoveLine.Move2> moves = playedMoves(scoresheet);
        CompletePosition current = new CompletePosition(scoresheet.getPosition().getFen());
        List<Move> shown = status == ConnectorStatus.WAITING_USER_MOVE && tactic.isRevealed()
                ? List.of(tactic.expectedMove(current))
                : status == ConnectorStatus.WRONG_MOVE && tactic.isHinting()
                ? List.of(tactic.expectedMove(new CompletePosition(scoresheet.getPosition().getParentPosition().getFen())))
                : status == ConnectorStatus.END && !tactic.isSolvedWithoutHelp() ? tactic.remainingSolution(current) : List.of();
        for (Move move : shown) {
            moves.add(new MoveLine.Move2(FenUtils.toFigurine(move.getNotation()), moves.size(), false, true));
        }
        panel.setMoves(moves);

        boolean end = status == ConnectorStatus.END;
        String rating = Messages.getWithParams("TACTICS_RATING", Map.of("RATING", String.valueOf(state.getSummary().rating())));
        panel.setVerdict(!end || state.getSolved() == null ? state.getVerdict()
                : new TacticsState.Verdict(Messages.get(state.getSolved() ? "TACTICS_SOLVED" : "TACTICS_MISSED"),
                        state.getOutcome() == null ? rating : Messages.get("TACTICS_OUTCOME_" + state.getOutcome()) + "\n" + rating,
                        state.getSolved() ? TacticsState.VerdictKind.SUCCESS : TacticsState.VerdictKind.ERROR));
        panel.setJudging(state.isJudging());
        solutionButton.setText(Messages.get(!end ? "BUTTON_TACTICS_SOLUTION"
                : state.getNextAction() == TacticsArchive.ExitAction.NEXT ? "BUTTON_TACTICS_NEXT" : "BUTTON_TACTICS_QUIT"));
        secondButton.setText(Messages.get(end ? "BUTTON_TACTICS_GAME"
                : status == ConnectorStatus.WRONG_MOVE ? "BUTTON_TACTICS_CONTINUE" : "BUTTON_TACTICS_HINT"));
        boolean playing = status == ConnectorStatus.WAITING_USER_MOVE || status == ConnectorStatus.WRONG_MOVE && !state.isJudging();
        panel.setCommandsEnabled(playing || end, playing && !(status == ConnectorStatus.WAITING_USER_MOVE && tactic.isRevealed())
                || end && tactic.getFile() != null);
    }

    /** Le mosse giocate fino a quella mostrata. */
    private static List<MoveLine.Move2> playedMoves(GameScoresheet scoresheet) {
        List<MoveLine.Move2> moves = new ArrayList<>();
        ScoresheetPosition position = scoresheet.getScoresheet().getRootPosition();
        while (position != scoresheet.getPosition() && !position.isLeaf()) {
            position = position.getMainChild();
            moves.add(new MoveLine.Move2(FenUtils.toFigurine(position.getParentMove().getNotation()), moves.size(),
                    position == scoresheet.getPosition(), false));
        }
        return moves;
    }

    /**
     * Un esercizio giocato contro il motore: il nome e l'obiettivo, le mosse, alla fine se
     * l'obiettivo è raggiunto; i comandi abbandonano, poi passano all'esercizio seguente (o chiudono
     * la serie) e studiano l'esercizio.
     */
    private void showExercise(GameInfo info, GameScoresheet scoresheet, ConnectorStatus status) {
        Exercise exercise = EventDispatcher.getInstance().getContext().getBean(ExerciseLibrary.class).findExercise(info.getTag());
        heading.setText(exercise == null ? "" : Objects.toString(exercise.getDisplayName(), exercise.getTitle())
                + "\n" + Messages.get(exercise.buildGoalKey()));
        panel.setMoves(playedMoves(scoresheet));
        GameResult result = game.getResult();
        boolean end = status == ConnectorStatus.END;
        boolean reached = result != null && (result.getResult() == info.getColor()
                || result.getResult() == 2 && exercise != null && exercise.getGoalResult() == 1);
        panel.setVerdict(!end || result == null ? null : new TacticsState.Verdict(
                Messages.get(reached ? "TRAINING_EXERCISE_REACHED" : "TRAINING_EXERCISE_MISSED"), "",
                reached ? TacticsState.VerdictKind.SUCCESS : TacticsState.VerdictKind.ERROR));
        panel.setJudging(false);
        solutionButton.setText(Messages.get(!end ? "BUTTON_TRAINING_EXERCISE_GIVE_UP"
                : EventDispatcher.getInstance().getContext().getBean(Connector.class).hasNextGame()
                        ? "BUTTON_TRAINING_EXERCISE_NEXT" : "BUTTON_TACTICS_QUIT"));
        secondButton.setText(Messages.get("BUTTON_EXERCISES_STUDY"));
        panel.setCommandsEnabled(status == ConnectorStatus.WAITING_USER_MOVE || end, end && exercise != null);
    }
}
