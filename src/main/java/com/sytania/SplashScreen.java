/*
 * Shows an undecorated startup window that repaints a progress canvas for every step reported
 * through showStep. When the caller signals completion with runWhenReady, the follow-up action
 * waits until the window has been visible for at least the minimum time. The caller closes the
 * window itself through close.
 */
package com.sytania;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Finestra di avvio con l'avanzamento dei passi. Resta a schermo per almeno
 * {@link #MIN_DISPLAY_MILLIS} a partire dalla prima apparizione.
 */
final class SplashScreen {

    private static final long MIN_DISPLAY_MILLIS = 1500L;

    private final Stage stage = new Stage(StageStyle.UNDECORATED);
    private final SplashPainter renderer = new SplashPainter();
    private final Canvas canvas = SplashPainter.createCanvas();
    private final long startTime;
    /** Passi totali dell'avvio, aggiornati da ogni {@link #showStep}. */
    private int step = 1;

    SplashScreen(int current, int total, String key) {
        stage.setTitle(Messages.get("WINDOW_TITLE"));
        stage.getIcons().setAll(AppIcons.mainIcons());
        stage.setScene(new Scene(new StackPane(canvas)));

        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // Centers a 520 by 300 box on the primary screen's visual bounds, so areas such as
        // taskbars are left out.
        stage.setX(bounds.getMinX() + (bounds.getWidth() - 520.0) / 2);
        stage.setY(bounds.getMinY() + (bounds.getHeight() - 300.0) / 2);

        showStep(current, total, key);
        stage.show();
        // Read after show, so the minimum display time counts from when the window actually
        // appears.
        startTime = System.currentTimeMillis();
    }

    void showStep(int index, int total, String key) {
        // A total of zero or less is clamped to 1, so the painter never gets a zero total.
        step = Math.max(1, total);
        renderer.paintProgress(canvas, Messages.get(key), index, step);
    }

    void runWhenReady(Runnable action) {
        // Segna l'avvio come completo prima di passare oltre.
        showStep(step, step, "SPLASH_STEP_READY");
        // Example: after 400 ms the remaining 1100 ms are waited. Past 1500 ms the action runs at
        // once, synchronously on the calling thread.
        long remaining = MIN_DISPLAY_MILLIS - (System.currentTimeMillis() - startTime);
        if (remaining <= 0) {
            action.run();
            return;
        }
        PauseTransition pause = new PauseTransition(Duration.millis(remaining));
        pause.setOnFinished(e -> Platform.runLater(action));
        pause.play();
    }

    Window getWindow() {
        return stage;
    }

    void close() {
        stage.close();
    }
}
