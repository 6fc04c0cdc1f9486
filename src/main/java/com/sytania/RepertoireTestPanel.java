/*
 * Builds the side panel for a repertoire test and keeps it in step with the state passed to
 * update. The constructor lays out a header, a form with the start note and the engine line combo
 * box, a reason label, a result card that starts hidden, and the start button. Every button and
 * the combo box send their action to RepertoireMode through runOnController. update is the only
 * path by which data reaches the widgets. While it rewrites the combo box it raises
 * suppressListener, so its own selection changes are not sent back as user choices.
 */
package com.sytania;

import java.util.List;
import java.util.function.Consumer;

import javafx.css.PseudoClass;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Side panel for the repertoire test: title and note, start position and engine
 * line choice, start button and a summary of the last finished test.
 */
final class RepertoireTestPanel extends VBox {

    /**
     * Both pseudo classes are set or cleared on the result title on every update, so a verdict
     * from an earlier test never stays on the next one.
     */
    private static final PseudoClass successPseudo = PseudoClass.getPseudoClass("success");
    private static final PseudoClass errorPseudo = PseudoClass.getPseudoClass("error");

    private final Label titleLabel = new Label();
    private final Label noteLabel = new Label();
    private final Label startNoteLabel = new Label();
    private final ComboBox<String> engineCombo = new ComboBox<>();
    private final Label footerNoteLabel = new Label();
    private final Label reasonLabel = new Label();
    private final Button startButton;

    // Summary card of the last test, shown only when a result is available.
    private final VBox lastResultBox;
    private final Label resultTitleLabel = new Label();
    private final Label resultLabel = new Label();
    private final Button analyzeButton;
    private final Button replayButton;

    // Set while the panel itself updates the combo box, so the listener ignores it.
    private boolean suppressListener;

    RepertoireTestPanel() {
        titleLabel.getStyleClass().add("play-setup-title");
        noteLabel.setWrapText(true);
        noteLabel.getStyleClass().add("panel-note");
        VBox header = new VBox(titleLabel, noteLabel);
        header.getStyleClass().add("repertoire-test-title");

        GridPane form = new GridPane();
        form.getStyleClass().add("repertoire-test-choices");
        // The combo box may grow to any width but never below 160 pixels, and it takes the free
        // width of its grid column.
        engineCombo.setMaxWidth(Double.MAX_VALUE);
        engineCombo.setMinWidth(160.0);
        GridPane.setHgrow(engineCombo, Priority.ALWAYS);
        startNoteLabel.setWrapText(true);
        Label startLabel = Widgets.formLabel("REPERTOIRE_TEST_START");
        Label engineLabel = Widgets.formLabel("REPERTOIRE_TEST_ENGINE");
        // Using the preferred size as the minimum keeps the form labels from being shrunk and cut
        // when the panel narrows.
        startLabel.setMinWidth(Region.USE_PREF_SIZE);
        engineLabel.setMinWidth(Region.USE_PREF_SIZE);
        form.addRow(0, startLabel, startNoteLabel);
        form.addRow(1, engineLabel, engineCombo);
        footerNoteLabel.getStyleClass().add("panel-note");
        VBox choices = new VBox(form, footerNoteLabel);
        choices.getStyleClass().add("repertoire-box");

        reasonLabel.setWrapText(true);
        reasonLabel.getStyleClass().add("game-dialog-reason");

        // Start and replay both call openGamesTest; replay is only reachable from the result card.
        startButton = Widgets.iconButton("M7 4v16l13 -8z", "BUTTON_REPERTOIRE_TEST_START",
            () -> runOnController(ctrl -> ctrl.openGamesTest()));
        startButton.getStyleClass().add("play-setup-play");
        startButton.setMinWidth(Region.USE_PREF_SIZE);
        startButton.setMaxWidth(Double.MAX_VALUE);

        Label lastHeader = Widgets.formLabel("REPERTOIRE_TEST_LAST");
        lastHeader.getStyleClass().add("panel-note");
        resultTitleLabel.getStyleClass().add("game-result-title");
        resultTitleLabel.setWrapText(true);
        resultLabel.setWrapText(true);

        analyzeButton = Widgets.iconButton("M17 7l-10 10 M8 7l9 0l0 9",
            "BUTTON_REPERTOIRE_TEST_LAST_ANALYZE",
            () -> runOnController(ctrl -> ctrl.analyzePgnFile()));
        replayButton = Widgets.iconButton(
            "M4 12v-3a3 3 0 0 1 3 -3h13m-3 -3l3 3l-3 3 M20 12v3a3 3 0 0 1 -3 3h-13m3 3l-3 -3l3 -3",
            "BUTTON_REPERTOIRE_TEST_REPLAY",
            () -> runOnController(ctrl -> ctrl.openGamesTest()));
        HBox resultActions = new HBox(analyzeButton, replayButton);
        resultActions.getStyleClass().addAll("panel-header", "repertoire-summary-buttons");

        lastResultBox = new VBox(lastHeader, resultTitleLabel, resultLabel, resultActions);
        lastResultBox.getStyleClass().addAll("repertoire-box", "game-result-box");
        // Hidden until update receives a state that carries a result.
        Widgets.setShown(lastResultBox, false);

        getChildren().setAll(header, choices, reasonLabel, lastResultBox,
            Widgets.verticalSpacer(), startButton);
        getStyleClass().addAll("repertoire-test", "comoda");

        // Index -1 arrives when the selection is cleared and is never forwarded. Any other index
        // reaches selectLine only when the user, not update, changed the selection.
        engineCombo.getSelectionModel().selectedIndexProperty().addListener((obs, oldValue, newValue) -> {
            if (!suppressListener && newValue.intValue() >= 0) {
                runOnController(ctrl -> ctrl.selectLine(newValue.intValue()));
            }
        });
    }

    /**
     * Title and note are written even for a null state, which then returns early and leaves every
     * other widget as the previous call set it. With a state, the footer and reason labels are
     * hidden whenever their text is empty.
     */
    void update(RepertoireState2 state, Side side, RepertoireTrainer.ReviewContext review) {
        titleLabel.setText(MistakeFields.title(side));
        noteLabel.setText(MistakeFields.hint());
        if (state == null) {
            return;
        }
        // The finally block clears the flag even when a lookup throws; otherwise every later user
        // selection would be ignored.
        suppressListener = true;
        try {
            startNoteLabel.setText(MistakeFields.hintFor(review));
            updateComboBox(engineCombo, state.getOptions(), state.getSelectedIndex());
        } finally {
            suppressListener = false;
        }
        String footer = MistakeFields.summary(state);
        footerNoteLabel.setText(footer);
        Widgets.setShown(footerNoteLabel, !footer.isEmpty());

        String reason = MistakeFields.reason(state, side);
        reasonLabel.setText(reason);
        Widgets.setShown(reasonLabel, !reason.isEmpty());
        startButton.setDisable(!state.canStart());

        // A null result hides the whole card and skips the per-result fields, which keep their old
        // text while hidden.
        boolean hasResult = state.getResult() != null;
        Widgets.setShown(lastResultBox, hasResult);
        if (hasResult) {
            ResultDescriber.Description description = ResultDescriber.describe(state.getResult());
            resultTitleLabel.setText(description.getTitle());
            // The verdict is a single value, so at most one of success and error is on, and any
            // other outcome leaves the title with neither.
            resultTitleLabel.pseudoClassStateChanged(successPseudo, description.getVerdict() == OperationResult.Status.SUCCESS);
            resultTitleLabel.pseudoClassStateChanged(errorPseudo, description.getVerdict() == OperationResult.Status.ERROR);
            resultLabel.setText(description.getDetail());
            Widgets.setShown(resultLabel, !description.getDetail().isEmpty());
            // A null analysis disables the analyze button; replay follows canStart just like the
            // start button.
            analyzeButton.setDisable(state.getAnalysis() == null);
            replayButton.setDisable(!state.canStart());
        }
    }

    /**
     * The items are replaced only when they differ from the current list, so an unchanged list is
     * never rebuilt. A negative selectedIndex leaves the selection as it is, and an index that
     * already matches is not selected again, so no needless change event reaches the listener.
     */
    private static void updateComboBox(ComboBox<String> combo, List<String> items, int selectedIndex) {
        if (!combo.getItems().equals(items)) {
            combo.getItems().setAll(items);
        }
        if (selectedIndex >= 0 && combo.getSelectionModel().getSelectedIndex() != selectedIndex) {
            combo.getSelectionModel().select(selectedIndex);
        }
    }

    /**
     * Every button and the combo box listener go through here, handing their action to
     * Widgets.withService together with the RepertoireMode class.
     */
    private void runOnController(Consumer<RepertoireMode> action) {
        Widgets.withService(RepertoireMode.class, action);
    }
}
