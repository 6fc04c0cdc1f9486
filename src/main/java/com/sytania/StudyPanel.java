/*
 * The STUDY panel, beside the board while an exercise is studied: the exercise and its goal, the
 * step reached (StudyText), the note of the position on show, the other moves played from it (each
 * opens its line), the current line's moves (a click shows the position after the move), the lines
 * of the studied exercises (choosing one starts it from its start position) and the commands: start
 * position, previous step, next step (replayed on the board), end of the line, back to the
 * exercises or the series. It follows StudyState; the commands go to the StudyActivity on show.
 */
package com.sytania;

import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Pannello della modalità studio. */
final class StudyPanel extends VBox {

    private final StudyState state;
    private final Label heading = new Label();
    private final Label step = new Label();
    private final Label note = new Label();
    private final FlowPane alternatives = new FlowPane();
    private final FlowPane moves = new FlowPane();
    private final ListView<String> lines = new ListView<>();
    private final Button backButton;
    private final List<Button> commands;
    /** Vero mentre la lista delle linee viene riempita, così la scelta non torna al modello. */
    private boolean filling;

    StudyPanel(StudyState state) {
        this.state = state;
        heading.getStyleClass().add("panel-note");
        heading.setWrapText(true);
        note.getStyleClass().add("move-comment");
        note.setWrapText(true);
        alternatives.getStyleClass().add("tactics-line");
        moves.getStyleClass().add("tactics-line");
        lines.getSelectionModel().selectedIndexProperty().addListener((value, previous, index) -> {
            if (!filling && index.intValue() >= 0) {
                study(study -> study.selectLine(index.intValue()));
            }
        });
        VBox.setVgrow(lines, Priority.ALWAYS);
        commands = List.of(
                Widgets.iconButton("M4 6v12 M20 6l-10 6l10 6z", "BUTTON_STUDY_HOME", () -> study(StudyActivity::goHome)),
                Widgets.iconButton("M15 6l-6 6l6 6", "BUTTON_STUDY_BACK", () -> study(StudyActivity::stepBack)),
                Widgets.iconButton("M9 6l6 6l-6 6", "BUTTON_STUDY_ADVANCE", () -> study(StudyActivity::advance)),
                Widgets.iconButton("M20 6v12 M4 6l10 6l-10 6z", "BUTTON_STUDY_END", () -> study(StudyActivity::goEnd)));
        HBox commandRow = new HBox(commands.toArray(Button[]::new));
        commandRow.getStyleClass().add("tactics-commands");
        backButton = Widgets.iconButton("M9 14l-4 -4l4 -4 M5 10h11a4 4 0 1 1 0 8h-1", "BUTTON_STUDY_BACK_TO_EXERCISES",
                () -> study(StudyActivity::openTraining));
        VBox position = new VBox(step, note, alternatives, moves);
        position.getStyleClass().add("framed-box");
        getChildren().setAll(heading, position, commandRow, Widgets.formLabel("STUDY_LINES"), lines, backButton);
        getStyleClass().add("study-panel");
        state.addListener(event -> Platform.runLater(this::update));
        update();
    }

    private static void study(Consumer<StudyActivity> action) {
        Widgets.withService(StudyActivity.class, action);
    }

    private void update() {
        Exercise exercise = state.getExercise();
        heading.setText(exercise == null ? Messages.get("STUDY_NO_EXERCISE")
                : (exercise.getDisplayName() != null ? exercise.getDisplayName() : exercise.getTitle())
                        + "\n" + Messages.get(exercise.buildGoalKey()));
        step.setText(exercise == null ? "" : StudyText.stepLabel(state));
        note.setText(state.getNote() == null ? "" : state.getNote());
        Widgets.setShown(note, state.getNote() != null);
        alternatives.getChildren().clear();
        if (!state.getAlternatives().isEmpty()) {
            alternatives.getChildren().add(new Label(Messages.get("STUDY_ALTERNATIVES")));
            for (int index = 0; index < state.getAlternatives().size(); index++) {
                int chosen = index;
                alternatives.getChildren().add(link(state.getAlternatives().get(index), false,
                        () -> study(study -> study.selectMove(chosen))));
            }
        }
        Widgets.setShown(alternatives, !state.getAlternatives().isEmpty());
        moves.getChildren().clear();
        for (int index = 0; index < state.getMoves().size(); index++) {
            int ply = index + 1;
            moves.getChildren().add(link(state.getMoves().get(index), ply == state.getPly(),
                    () -> study(study -> study.jumpToMove(ply))));
        }
        filling = true;
        lines.getItems().setAll(state.getLines());
        lines.getSelectionModel().select(state.getLineIndex());
        filling = false;
        for (Button command : commands) {
            command.setDisable(exercise == null || state.isRunning());
        }
        backButton.setText(Messages.get(StudyText.backButtonKey(state)));
    }

    private static Label link(String text, boolean current, Runnable action) {
        Label label = new Label(FenUtils.toFigurine(text));
        label.getStyleClass().add("move");
        if (current) {
            label.getStyleClass().add("move-current");
        }
        label.setOnMouseClicked(event -> action.run());
        return label;
    }
}
