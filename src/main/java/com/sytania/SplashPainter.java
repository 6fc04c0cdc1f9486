/*
 * Paints the 520x300 canvas of the startup window and of the about window: the program name and
 * version on a plain background (there is no artwork), then either the current step with a progress
 * bar or, for the about window, a footer with the link to the third-party notices, whose area
 * getNoticeBounds gives back for the mouse handlers.
 */
package com.sytania;

import java.util.Map;

import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Disegno della finestra di avvio e della finestra "A proposito".
 */
final class SplashPainter {

    private static final double WIDTH = 520;
    private static final double HEIGHT = 300;
    private static final double MARGIN = 32;
    private static final String FONT_FAMILY = "Sytania Sans";
    private static final Color BACKGROUND = Color.web("#1f2a36");
    private static final Color TEXT = Color.web("#f2f4f7");
    private static final Color MUTED = Color.web("#9aa8b8");
    private static final Color ACCENT = Color.web("#5fa8e8");

    /** L'area del collegamento alle note di terze parti, se disegnato. */
    private Rectangle2D noticeBounds;

    static Canvas createCanvas() {
        return new Canvas(WIDTH, HEIGHT);
    }

    /** Nome, versione, il testo del passo e la barra di avanzamento ({@code step} su {@code total}). */
    void paintProgress(Canvas canvas, String text, int step, int total) {
        GraphicsContext g = paintBackground(canvas);
        g.setFill(MUTED);
        g.setFont(Font.font(FONT_FAMILY, 13));
        g.fillText(text, MARGIN, HEIGHT - 58);
        g.setFill(MUTED.deriveColor(0, 1, 1, 0.3));
        g.fillRect(MARGIN, HEIGHT - 40, WIDTH - 2 * MARGIN, 4);
        g.setFill(ACCENT);
        g.fillRect(MARGIN, HEIGHT - 40, (WIDTH - 2 * MARGIN) * Math.min(step, total) / total, 4);
    }

    /** Nome, versione, build e il collegamento alle note di terze parti. */
    void paintFooter(Canvas canvas) {
        GraphicsContext g = paintBackground(canvas);
        Font font = Font.font(FONT_FAMILY, 13);
        g.setFont(font);
        g.setFill(MUTED);
        g.fillText(Messages.getWithParams("ABOUT_BUILD", Map.of("BUILD", BuildInfo.readBuildVersion())),
                MARGIN, HEIGHT - 76);
        String link = Messages.get("ABOUT_NOTICES_LINK");
        Text measure = new Text(link);
        measure.setFont(font);
        double y = HEIGHT - 52;
        noticeBounds = new Rectangle2D(MARGIN, y, measure.getLayoutBounds().getWidth(),
                measure.getLayoutBounds().getHeight());
        g.setFill(ACCENT);
        g.fillText(link, MARGIN, y);
        g.fillRect(MARGIN, y + noticeBounds.getHeight() - 2, noticeBounds.getWidth(), 1);
    }

    Rectangle2D getNoticeBounds() {
        return noticeBounds;
    }

    private static GraphicsContext paintBackground(Canvas canvas) {
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.setTextBaseline(VPos.TOP);
        g.setFill(BACKGROUND);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setFill(TEXT);
        g.setFont(Font.font(FONT_FAMILY, FontWeight.BOLD, 40));
        g.fillText(AppConfig.getInstance().getAppTitle(), MARGIN, 70);
        g.setFill(MUTED);
        g.setFont(Font.font(FONT_FAMILY, 15));
        g.fillText(Messages.getWithParams("SPLASH_VERSION", Map.of("VERSION", AppConstants.VERSION)), MARGIN, 124);
        return g;
    }
}
