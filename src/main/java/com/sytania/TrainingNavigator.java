/*
 * Routes navigation to the TrainingActivity registered as the TRAINING mode, fetching it from
 * ModeManager and casting it on each call. The show methods hand it a page without requesting the
 * mode. finishTraining first requests the mode and resumes the repertoire only when the current
 * mode has really become a TrainingActivity.
 */
package com.sytania;

/**
 * Entry points to the training page ({@link TrainingActivity}): {@link #showToday},
 * {@link #showExercises} and {@link #showTactics} open one of its pages, {@link #finishTraining}
 * lets it resume the repertoire.
 */
public final class TrainingNavigator {

    private TrainingNavigator() {
    }

    /** Opens the today page. */
    public static void showToday() {
        trainingPage().openPage(SessionState.Page.TODAY);
    }

    /** Switches to the training mode and, if it is then current, resumes the repertoire. */
    public static void finishTraining() {
        if (!isTrainingActive()) {
            return;
        }
        trainingPage().resumeRepertoire();
    }

    /** Opens the exercises page. */
    public static void showExercises() {
        trainingPage().openPage(SessionState.Page.EXERCISES);
    }

    /** Opens the tactics page. */
    public static void showTactics() {
        trainingPage().openPage(SessionState.Page.TACTICS);
    }

    /** Requests the training mode and answers whether the training page is now current. */
    private static boolean isTrainingActive() {
        ModeManager.getInstance().requestMode("TRAINING");
        // The request may not take effect, so the current mode is checked rather than assumed.
        return ModeManager.getInstance().getCurrentMode() instanceof TrainingActivity;
    }

    /** The training page. */
    private static TrainingActivity trainingPage() {
        // Assumes the TRAINING mode is a TrainingActivity; any other type would raise
        // ClassCastException at this cast.
        return (TrainingActivity) ModeManager.getInstance().getMode("TRAINING");
    }
}
