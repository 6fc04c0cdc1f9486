/*
 * The guided tour: its steps, one per part of the window that the panels and the board name, and
 * the commands of the Help menu and of the start-up invitation. A step is marked as seen, through
 * MarkTourSeenTask, when it is shown; the invitation appears at start while some step was never
 * seen, and "no" marks them all. The overview lists every step in a dialog.
 */
package com.sytania;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.scene.layout.VBox;

/**
 * La visita guidata: i passi, l'invito all'avvio e i comandi del menu Aiuto.
 */
final class HelpActions {

    /** Le parti della finestra che un passo della visita illumina. */
    enum ChessBoardPart {
        ANALYZE_SCORESHEET,
        ANALYZE_SCORESHEET_COMMANDS,
        ANALYZE_NAVIGATION,
        ANALYZE_REVIEW,
        EVALUATION_BAR,
        PLAY_COMPUTER,
        PLAY_USER,
        PLAY_BOOK,
        PLAY_POSITION,
        PLAY_START
    }

    /** Le risposte all'invito. */
    enum InviteAnswer {
        YES,
        LATER,
        NO
    }

    /** Un passo della visita: la parte illuminata, il titolo e il testo. */
    record Listener(ChessBoardPart target, String title, String text) {
    }

    private HelpActions() {
    }

    /** I passi, nell'ordine delle parti. */
    static List<Listener> steps() {
        return Arrays.stream(ChessBoardPart.values())
                .map(part -> new Listener(part, Messages.get("TOUR_" + part + "_TITLE"), Messages.get("TOUR_" + part)))
                .toList();
    }

    static List<Listener> filterSteps(List<Listener> steps, Predicate<ChessBoardPart> reachable) {
        return steps.stream().filter(step -> reachable.test(step.target())).toList();
    }

    /**
     * Il primo passo mostrabile da {@code start} in avanti, altrimenti {@code current} se
     * mostrabile, altrimenti -1.
     */
    static int resolveStep(List<Listener> steps, int start, int current, Predicate<ChessBoardPart> reachable) {
        for (int i = Math.max(0, start); i < steps.size(); i++) {
            if (reachable.test(steps.get(i).target())) {
                return i;
            }
        }
        return current >= 0 && current < steps.size() && reachable.test(steps.get(current).target()) ? current : -1;
    }

    static void markShown(Listener step) {
        EventDispatcher.getInstance().dispatch(new MarkTourSeenTask(step.target().name()));
    }

    static String formatStep(int index, int count) {
        return Messages.getWithParams("TOUR_STEP", Map.of("N", String.valueOf(index + 1), "TOTAL", String.valueOf(count)));
    }

    /** Il passo seguente, -1 dopo l'ultimo. */
    static int nextStepIndex(int index, int count) {
        return index + 1 < count ? index + 1 : -1;
    }

    /** Il passo precedente; il primo resta se stesso. */
    static int previousStepIndex(int index) {
        return Math.max(0, index - 1);
    }

    static void answerInvite(InviteAnswer answer) {
        TourInvitePopup.hide();
        switch (answer) {
            case YES -> startTour();
            case NO -> steps().forEach(HelpActions::markShown);
            case LATER -> {
            }
        }
    }

    /** Tutti i passi, in un dialogo. */
    static void showOverview() {
        VBox content = new VBox();
        for (Listener step : steps()) {
            content.getChildren().addAll(Controls.createStyledLabel(step.title(), "release-notes-title"),
                    Controls.createStyledLabel(step.text(), "release-notes-paragraph"));
        }
        AppIcons window = AppSettings3.mainWindow();
        OptionDialogs.withModal(() -> Controls.createReleaseNotesDialog(window.getStage(),
                window.getStage().getScene().getStylesheets(), "TOUR_OVERVIEW_TITLE", "BUTTON_TOUR_END", content)
                .showAndWait());
    }

    /** La visita sulle parti ora visibili. */
    static void startTour() {
        AppIcons window = AppSettings3.mainWindow();
        TourOverlay.show(window.getStage(), steps(), window::partBounds);
    }

    /** L'invito all'avvio, finché c'è un passo mai visto. */
    static void showStartupHelp() {
        GuidedTourTracker tracker = EventDispatcher.getInstance().getContext().getBean(GuidedTourTracker.class);
        if (steps().stream().anyMatch(step -> !tracker.hasSeenTour(step.target().name()))) {
            TourInvitePopup.show(AppSettings3.mainWindow().getStage());
        }
    }
}
