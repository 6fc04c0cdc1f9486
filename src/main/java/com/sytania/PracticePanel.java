/*
 * The practice side of the repertoire screen, and the tabs that put it beside the repertoire panel
 * and the test panel (Verifica). Before a session it offers today's practice, more cards and the
 * often wrong moves, with the moves due, the streak and the practice settings (read when the
 * practice is shown); during a session it
 * shows the card with hint, continue and leave; after it the summary. It follows RepertoireTrainer
 * and sends every command to the active RepertoireMode; the settings go through ApplyOptionTask.
 */
package com.sytania;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Pannello del ripasso del repertorio.
 */
final class PracticePanel extends VBox {

    /**
     * The model that update reads for the repertoire side, the session and the mode; withTabs also
     * listens to it to keep the tabs and the mode in step.
     */
    private final RepertoireTrainer trainer;

    private final Label titleLabel = new Label();
    private final Label dueLabel = new Label();
    private final Label streakLabel = new Label();
    private final VBox startBox;
    /**
     * Its items are added in the order of PracticeStyle.values(), so an item's index is the
     * style's ordinal; saveSettings and update both rely on that to map between the box and the
     * enum.
     */
    private final ComboBox<String> styleBox = new ComboBox<>();
    /**
     * Limited to 1 through 500, starting at 20, which is the range PracticeSettings.isValidGoal
     * accepts and the goal of PracticeSettings.DEFAULT.
     */
    private final Spinner<Integer> goalSpinner = new Spinner<>(1, 500, 20);
    /**
     * Filled in the order of PauseMode.values(), so a selected index maps straight to a pause
     * ordinal.
     */
    private final ComboBox<String> pauseBox = new ComboBox<>();

    /**
     * Visible only while the session has a current card; update fills its labels and enables its
     * buttons from that card.
     */
    private final VBox cardBox;
    private final Label cardLabel = new Label();
    private final Label statusLabel = new Label();
    private final Label movesLabel = new Label();
    private final Button hintButton;
    private final Button continueButton;

    /**
     * Visible only while the session has a summary; its more button starts another MORE practice.
     */
    private final VBox summaryBox;
    private final Label summaryLabel = new Label();
    private final Button moreButton;

    /** Set while the controls are refilled from the settings, so that nothing is saved. */
    private boolean updating;

    /**
     * All three boxes are built up front and added as children, and update decides which of them
     * is visible. Each command button only hands a call to the active RepertoireMode through
     * withMode, so a click changes the trainer and never this panel directly.
     */
    PracticePanel(RepertoireTrainer trainer) {
        this.trainer = trainer;
        titleLabel.getStyleClass().add("play-setup-title");
        dueLabel.getStyleClass().add("panel-note");
        streakLabel.getStyleClass().add("panel-note");

        Button todayButton = Widgets.iconButton("M7 4v16l13 -8z", "BUTTON_REPERTOIRE_PRACTICE_TODAY",
            () -> withMode(mode -> mode.startPractice(PracticeState.Goal.TODAY)));
        Button moreStart = Widgets.iconButton("M12 5l0 14 M5 12l14 0", "BUTTON_REPERTOIRE_PRACTICE_MORE",
            () -> withMode(mode -> mode.startPractice(PracticeState.Goal.MORE)));
        // Unlike the two buttons above it, this one does not start a practice itself; it calls
        // RepertoireMode.selectFromList.
        Button mistakesButton = Widgets.iconButton("M12 9v4 M12 17h.01 M5 19h14a2 2 0 0 0 1.75 -2.75l-7 -12a2 2 0 0 0 -3.5 0l-7 12a2 2 0 0 0 1.75 2.75",
            "BUTTON_REPERTOIRE_MISTAKES", () -> withMode(RepertoireMode::selectFromList));
        for (Button button : List.of(todayButton, moreStart, mistakesButton)) {
            Widgets.fillWidth(button);
        }
        // The localized labels are looked up by enum name, so the list follows the enum's order
        // and size.
        for (PracticeSettings.PracticeStyle style : PracticeSettings.PracticeStyle.values()) {
            styleBox.getItems().add(Messages.get("REPERTOIRE_PRACTICE_STYLE_" + style.name()));
        }
        for (PracticeSettings.PauseMode pause : PracticeSettings.PauseMode.values()) {
            pauseBox.getItems().add(Messages.get("REPERTOIRE_PRACTICE_PAUSE_" + pause.name()));
        }
        goalSpinner.setEditable(true);
        GridPane settings = new GridPane();
        settings.getStyleClass().add("repertoire-test-choices");
        settings.addRow(0, Widgets.formLabel("REPERTOIRE_PRACTICE_STYLE"), styleBox);
        settings.addRow(1, Widgets.formLabel("REPERTOIRE_PRACTICE_GOAL"), goalSpinner);
        settings.addRow(2, Widgets.formLabel("REPERTOIRE_PRACTICE_PAUSE"), pauseBox);
        // Every change of any of the three controls saves the whole settings at once. When update
        // refills the three values, each one would otherwise trigger a save built from a mix of
        // new and old values, which is why the updating flag is needed.
        styleBox.valueProperty().addListener((obs, oldValue, newValue) -> saveSettings());
        goalSpinner.valueProperty().addListener((obs, oldValue, newValue) -> saveSettings());
        pauseBox.valueProperty().addListener((obs, oldValue, newValue) -> saveSettings());
        startBox = new VBox(dueLabel, streakLabel, todayButton, moreStart, mistakesButton, settings);
        startBox.getStyleClass().add("repertoire-box");

        cardLabel.getStyleClass().add("panel-note");
        statusLabel.setWrapText(true);
        statusLabel.getStyleClass().add("game-result-title");
        movesLabel.setWrapText(true);
        hintButton = Widgets.iconButton("M9 18h6 M10 22h4 M12 2a7 7 0 0 0 -4 12.7v1.3h8v-1.3a7 7 0 0 0 -4 -12.7",
            "BUTTON_REPERTOIRE_PRACTICE_HINT", () -> withMode(RepertoireMode::showHint));
        continueButton = Widgets.iconButton("M9 6l6 6l-6 6", "BUTTON_REPERTOIRE_PRACTICE_CONTINUE",
            () -> withMode(RepertoireMode::continuePractice));
        Button leaveButton = Widgets.iconButton("M18 6l-12 12 M6 6l12 12", "BUTTON_REPERTOIRE_PRACTICE_LEAVE",
            () -> withMode(RepertoireMode::leavePractice));
        HBox cardActions = new HBox(hintButton, continueButton, leaveButton);
        cardActions.getStyleClass().add("form-inline");
        cardBox = new VBox(cardLabel, statusLabel, movesLabel, cardActions);
        cardBox.getStyleClass().add("repertoire-box");

        summaryLabel.setWrapText(true);
        moreButton = Widgets.iconButton("M12 5l0 14 M5 12l14 0", "BUTTON_REPERTOIRE_PRACTICE_MORE",
            () -> withMode(mode -> mode.startPractice(PracticeState.Goal.MORE)));
        Button backButton = Widgets.iconButton("M15 6l-6 6l6 6", "BUTTON_REPERTOIRE_PRACTICE_BACK",
            () -> withMode(RepertoireMode::backToList));
        HBox summaryActions = new HBox(moreButton, backButton);
        summaryActions.getStyleClass().add("form-inline");
        summaryBox = new VBox(summaryLabel, summaryActions);
        summaryBox.getStyleClass().add("repertoire-box");

        // The boxes stay children at all times; Widgets.setShown in update switches them on or
        // off.
        getChildren().setAll(titleLabel, startBox, cardBox, summaryBox);
        getStyleClass().addAll("repertoire-test", "comoda");
        // Sets the first visibility and texts from the trainer's current state, before any trainer
        // event arrives.
        update();
    }

    /**
     * The repertoire panel, the practice and the test as tabs of the repertoire screen. A practice
     * in progress shows its tab; choosing the repertoire tab goes back to building, the test tab
     * recomputes the test's start state.
     */
    static TabPane withTabs(RepertoireTrainer trainer, Node repertoirePanel) {
        // The practice panel and the test panel get fresh instances; only the repertoire panel is
        // passed in.
        PracticePanel practice = new PracticePanel(trainer);
        RepertoireTestPanel test = new RepertoireTestPanel();
        Tab buildTab = new Tab(Messages.get("REPERTOIRE_TAB_BUILD"), repertoirePanel);
        Tab practiceTab = new Tab(Messages.get("REPERTOIRE_TAB_PRACTICE"), practice);
        Tab testTab = new Tab(Messages.get("REPERTOIRE_TAB_TEST"), test);
        TabPane tabs = new TabPane(buildTab, practiceTab, testTab);
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Each trainer event is queued with Platform.runLater, so the controls change on the
        // JavaFX application thread. Practice mode forces the practice tab. Any other mode moves
        // the selection away from the practice tab, back to the build tab.
        trainer.addListener(e -> Platform.runLater(() -> {
            practice.update();
            test.update(trainer.getState(), trainer.getRepertoire(), trainer.getReview());
            if (trainer.getMode() == RepertoireTrainer.Mode.PRACTICE) {
                tabs.getSelectionModel().select(practiceTab);
            } else if (tabs.getSelectionModel().getSelectedItem() == practiceTab) {
                tabs.getSelectionModel().select(buildTab);
            }
        }));
        // Choosing the practice tab switches the mode to PRACTICE. Choosing any other tab while in
        // practice switches it to BUILD. Going from the practice tab to the test tab therefore
        // first sets BUILD and then dispatches StartTestTask.
        tabs.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            if (newTab == practiceTab) {
                withMode(mode -> mode.setMode(RepertoireTrainer.Mode.PRACTICE));
            } else if (trainer.getMode() == RepertoireTrainer.Mode.PRACTICE) {
                withMode(mode -> mode.setMode(RepertoireTrainer.Mode.BUILD));
            }
            if (newTab == testTab) {
                EventDispatcher.getInstance().dispatch(new StartTestTask());
            }
        });
        return tabs;
    }

    /**
     * Shared by every button and tab action; the lookup of the RepertoireMode service is left to
     * Widgets.withService.
     */
    private static void withMode(Consumer<RepertoireMode> action) {
        Widgets.withService(RepertoireMode.class, action);
    }

    /**
     * Skipped while update is refilling the controls, and also while any control has no value yet.
     */
    private void saveSettings() {
        if (updating || styleBox.getValue() == null || pauseBox.getValue() == null || goalSpinner.getValue() == null) {
            return;
        }
        // The selected indexes become enum values by ordinal, which matches the order in which the
        // boxes were filled.
        PracticeSettings settings = new PracticeSettings(
            PracticeSettings.PracticeStyle.values()[styleBox.getSelectionModel().getSelectedIndex()],
            goalSpinner.getValue(), PracticeSettings.PauseMode.values()[pauseBox.getSelectionModel().getSelectedIndex()]);
        try {
            EventDispatcher.getInstance().dispatch(new ApplyOptionTask(settings));
        } catch (RepertoireSaveException e) {
            // A failed save keeps the controls as they are and shows the exception message as the
            // REASON of a warning.
            UiHandler.getInstance().showWarning("REPERTOIRE_PRACTICE_SETTINGS_FAILED", Map.of("REASON", e.getMessage()));
        }
    }

    /** Mostra l'elenco dei ripassi, la carta o il riepilogo secondo il modello. */
    void update() {
        // When there is no repertoire the title falls back to white; only BLACK picks the black
        // label.
        Side side = trainer.getRepertoire() != null ? trainer.getRepertoire() : Side.WHITE;
        titleLabel.setText(Messages.getWithParams("REPERTOIRE_PRACTICE_TITLE",
            Map.of("SIDE", Messages.get(side == Side.BLACK ? "COLOR_BLACK" : "COLOR_WHITE"))));
        PracticeState session = trainer.getSession();
        PracticeState.Card card = session == null ? null : session.getCard();
        PracticeState.Summary summary = session == null ? null : session.getSummary();
        // With no session the start box shows; with a session, its card or its summary decides
        // which box shows.
        Widgets.setShown(startBox, session == null);
        Widgets.setShown(cardBox, card != null);
        Widgets.setShown(summaryBox, summary != null);
        // The due count, the streak and the settings are read from the store only when the start
        // list is about to be seen, that is with no session and in practice mode.
        if (session == null && trainer.getMode() == RepertoireTrainer.Mode.PRACTICE) {
            // L'elenco dei ripassi: mosse in scadenza, serie e impostazioni, letti quando si mostra.
            DataStateStore store = EventDispatcher.getInstance().getContext().getBean(DataStateStore.class);
            PracticeController controller = EventDispatcher.getInstance().getContext().getBean(PracticeController.class);
            dueLabel.setText(Messages.getWithParams("REPERTOIRE_PRACTICE_DUE",
                Map.of("COUNT", String.valueOf(controller.countDue()))));
            StreakRecord streak = RepertoirePreferences.loadStreak(store);
            // A streak counts as running when its last day is today or yesterday. If today is the
            // 10th, a last day of the 9th keeps the current count, while a last day of the 8th
            // shows it as 0. The longest streak is shown either way.
            boolean running = streak.lastDate() != null && !streak.lastDate().isBefore(LocalDate.now().minusDays(1));
            streakLabel.setText(Messages.getWithParams("REPERTOIRE_PRACTICE_STREAK",
                Map.of("CURRENT", String.valueOf(running ? streak.current() : 0), "LONGEST", String.valueOf(streak.longest()))));
            PracticeSettings settings = RepertoirePreferences.loadPractice(store);
            // Set inside try/finally so that the selections below do not save back, and so that
            // the flag is cleared even if a setter throws.
            updating = true;
            try {
                styleBox.getSelectionModel().select(settings.style().ordinal());
                goalSpinner.getValueFactory().setValue(settings.dailyGoal());
                pauseBox.getSelectionModel().select(settings.pause().ordinal());
            } finally {
                updating = false;
            }
        }
        if (card != null) {
            // The card number starts from 0, hence the + 1: card 0 of 12 is shown as "1" of "12".
            cardLabel.setText(Messages.getWithParams("REPERTOIRE_PRACTICE_CARD",
                Map.of("NUMBER", String.valueOf(card.getNumber() + 1), "TOTAL", String.valueOf(card.getTotal()))));
            List<String> moves = card.getMoves();
            // The answer is the last move of the card's line.
            String answer = FenUtils.toFigurine(moves.get(moves.size() - 1));
            // While the card waits for a move only the prompt shows; once answered, the right or
            // wrong message names the expected move.
            statusLabel.setText(card.getStatus() == PracticeState.Status.WAITING
                ? Messages.get("REPERTOIRE_PRACTICE_YOUR_MOVE")
                : Messages.getWithParams(card.isWrong() ? "REPERTOIRE_PRACTICE_WRONG" : "REPERTOIRE_PRACTICE_RIGHT",
                    Map.of("MOVE", answer)));
            List<String> shown = new ArrayList<>();
            // The revealed card brackets the move at position index − 1: with index 3, the third
            // move (i = 2) gets the brackets.
            for (int i = 0; i < moves.size(); i++) {
                String move = FenUtils.toFigurine(moves.get(i));
                // Rivelata la carta, la mossa mostrata sulla scacchiera è tra parentesi.
                shown.add(card.isRevealed() && i + 1 == card.getIndex() ? "[" + move + "]" : move);
            }
            // Until the card is revealed, the last move is hidden behind "?". For example, e4 e5
            // Nf3 shows as "e4 e5 ?", with the moves in figurine form.
            movesLabel.setText(card.isRevealed() ? String.join(" ", shown)
                : String.join(" ", shown.subList(0, shown.size() - 1)) + " ?");
            // With two statuses, exactly one of hint and continue is enabled at a time: hint while
            // waiting, continue while paused. The leave button is never disabled.
            hintButton.setDisable(card.getStatus() != PracticeState.Status.WAITING);
            continueButton.setDisable(card.getStatus() != PracticeState.Status.PAUSED);
        }
        if (summary != null) {
            summaryLabel.setText(Messages.getWithParams("REPERTOIRE_PRACTICE_SUMMARY", Map.of(
                "DONE", String.valueOf(summary.getDone()), "CORRECT", String.valueOf(summary.getCorrect()),
                "COUNT", String.valueOf(summary.getCount()))));
            // With no cards left to review today, asking for more is disabled.
            moreButton.setDisable(summary.getCount() == 0);
        }
    }
}
