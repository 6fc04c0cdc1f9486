/*
 * The Today page of the training screen: today's figures as StatisticsUpdater publishes them in
 * SessionState (the exercises due, the tactics of the day with the weakest theme, the tactics
 * rating, the streak of training days) and the daily puzzle, each with the command that trains it.
 * refresh shows the latest figures.
 */
package com.sytania;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** Pagina di oggi. */
final class TodayPage extends VBox {

    private final SessionState session;
    private final Label exercisesLabel = new Label();
    private final Label tacticsLabel = new Label();
    private final Label ratingLabel = new Label();
    private final Label streakLabel = new Label();
    private final Label dailyLabel = new Label();

    /**
     * @param startExercises allena gli esercizi di oggi
     * @param startTactics allena la tattica di oggi
     * @param redo avvia i problemi dati
     */
    TodayPage(SessionState session, Runnable startExercises, Runnable startTactics, Consumer<List<String>> redo) {
        this.session = session;
        Button dailyButton = Widgets.iconButton("M7 4v16l13 -8z", "BUTTON_TODAY_DAILY_PUZZLE", () -> {
            // Il problema del giorno si sceglie fra i problemi caricati.
            if (TacticsArchive.ensureTacticsArchive()) {
                DailyPuzzle daily = EventDispatcher.getInstance().query(new TimedPuzzleTask());
                redo.accept(List.of(daily.puzzle().getId()));
            }
        });
        getChildren().setAll(
                section("TODAY_EXERCISES", exercisesLabel, Widgets.iconButton("M7 4v16l13 -8z", "BUTTON_TODAY_EXERCISES", startExercises)),
                section("TODAY_TACTICS", tacticsLabel, Widgets.iconButton("M7 4v16l13 -8z", "BUTTON_TODAY_TACTICS", startTactics)),
                section("TODAY_RATING", ratingLabel, null),
                section("TODAY_STREAK", streakLabel, null),
                section("TODAY_DAILY_PUZZLE", dailyLabel, dailyButton));
        getStyleClass().addAll("own-games-page", "today-page");
    }

    private static VBox section(String key, Label text, Button command) {
        text.setWrapText(true);
        HBox row = command == null ? new HBox(text) : new HBox(text, Widgets.spacer(), command);
        VBox box = new VBox(Widgets.formLabel(key), row);
        box.getStyleClass().add("framed-box");
        return box;
    }

    /** Mostra i numeri di oggi. */
    void refresh() {
        StatisticsSnapshot today = session.getToday();
        if (today == null) {
            return;
        }
        StatisticsSnapshot.Exercises exercises = today.exercises();
        exercisesLabel.setText(Messages.getWithParams("TODAY_EXERCISES_TEXT", Map.of("NEW", String.valueOf(exercises.newCount()),
                "REVIEW", String.valueOf(exercises.reviewCount()), "ACTIVE", String.valueOf(exercises.activeCount()))));
        StatisticsSnapshot.Calendar calendar = today.calendar();
        String tactics = Messages.getWithParams("TODAY_TACTICS_TEXT", Map.of("DONE", String.valueOf(calendar.todayDone()),
                "PLANNED", String.valueOf(calendar.todayPlanned()), "SOLVED", String.valueOf(calendar.done()),
                "TRIED", String.valueOf(calendar.total())));
        tacticsLabel.setText(calendar.weakestName() == null ? tactics : tactics + "\n" + Messages.getWithParams(
                "TODAY_TACTICS_WEAKEST", Map.of("THEME", Theme.valueOf(calendar.weakestName()).getLabel(),
                        "SCORE", String.valueOf(calendar.weakestScore()))));
        RatingHistory.Rating overall = today.tactics().overall();
        ratingLabel.setText(Messages.getWithParams("TODAY_RATING_TEXT", Map.of("RATING", String.valueOf(overall.value()),
                "ATTEMPTS", String.valueOf(overall.reviews()))));
        streakLabel.setText(Messages.getWithParams("TODAY_STREAK_TEXT", Map.of("DAYS", String.valueOf(today.streak()),
                "BEST", String.valueOf(today.best()))));
        DailyPuzzle daily = EventDispatcher.getInstance().getContext().getBean(PuzzleSource.class)
                .getDailyPuzzle(LocalDateTime.now());
        dailyLabel.setText(daily == null ? Messages.get("TODAY_DAILY_PUZZLE_TEXT")
                : Messages.getWithParams("TODAY_DAILY_PUZZLE_THEMES", Map.of("RATING", String.valueOf(daily.puzzle().getRating()),
                        "THEMES", daily.puzzle().getThemeTypes().stream().map(Theme::getLabel).collect(Collectors.joining(", ")))));
    }
}
