/*
 * Paints what a BoardView draws over the squares: square markers and arrows in the colour of
 * their mode, the engine's arrows (thinner for each lower line), the threat arrow, and in the
 * square's top-right corner the symbol of a NAG or an emoticon of BoardImageResources.
 */
package com.sytania;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/** Segni, frecce e simboli sulla scacchiera. */
public final class MarkerPainter {

    private final Color[] markerColors = new Color[4];
    private final Color engineColor = color("COLOR_CHESSBOARD_ENGINE_ARROW");
    private final Color threatColor = color("COLOR_CHESSBOARD_THREAT_ARROW");
    private final Map<Integer, Image> emoticons = new HashMap<>();

    public MarkerPainter() {
        for (int i = 0; i < markerColors.length; i++) {
            markerColors[i] = color("COLOR_CHESSBOARD_MARKER_" + i);
        }
    }

    private static Color color(String key) {
        return Color.web("#" + TranslationLookup.translate(key));
    }

    private Color markerColor(int value) {
        return markerColors[Math.floorMod(value, markerColors.length)];
    }

    /** Un anello dentro la casa. */
    public void drawMarker(GraphicsContext gc, double x, double y, double s, int value) {
        double width = Math.max(2.0, s / 12.0);
        gc.setStroke(markerColor(value).deriveColor(0.0, 1.0, 1.0, 0.85));
        gc.setLineWidth(width);
        gc.strokeOval(x + width, y + width, s - 2 * width, s - 2 * width);
        gc.setLineWidth(1.0);
    }

    public void drawThreatArrow(GraphicsContext gc, double x1, double y1, double x2, double y2, double s) {
        drawArrow(gc, x1, y1, x2, y2, s, threatColor.deriveColor(0.0, 1.0, 1.0, 0.7), 0.14);
    }

    /** {@code rank} 0 è la linea migliore. */
    public void drawEngineArrow(GraphicsContext gc, double x1, double y1, double x2, double y2, double s, int rank) {
        drawArrow(gc, x1, y1, x2, y2, s, engineColor.deriveColor(0.0, 1.0, 1.0, 0.8 - 0.2 * rank),
                0.16 - 0.03 * rank);
    }

    public void drawMarkerArrow(GraphicsContext gc, double x1, double y1, double x2, double y2, double s, int value) {
        drawArrow(gc, x1, y1, x2, y2, s, markerColor(value).deriveColor(0.0, 1.0, 1.0, 0.8), 0.15);
    }

    /**
     * A shaft from the centre of the first square to the head, whose tip stops short of the centre
     * of the second; widths are fractions of the square size.
     */
    private static void drawArrow(GraphicsContext gc, double x1, double y1, double x2, double y2, double s,
            Color color, double width) {
        double length = Math.hypot(x2 - x1, y2 - y1);
        if (length == 0.0) {
            return;
        }
        double ux = (x2 - x1) / length;
        double uy = (y2 - y1) / length;
        double tipX = x2 - ux * s * 0.15;
        double tipY = y2 - uy * s * 0.15;
        double head = s * 0.4;
        double baseX = tipX - ux * head;
        double baseY = tipY - uy * head;
        gc.setStroke(color);
        gc.setFill(color);
        gc.setLineWidth(s * width);
        gc.strokeLine(x1, y1, baseX, baseY);
        double half = s * 0.22;
        gc.fillPolygon(new double[] {tipX, baseX - uy * half, baseX + uy * half},
                new double[] {tipY, baseY + ux * half, baseY - ux * half}, 3);
        gc.setLineWidth(1.0);
    }

    /** Il simbolo del NAG in un cerchio nell'angolo della casa. */
    public void drawNagIcon(GraphicsContext gc, double x, double y, double s, int nag, int px) {
        String symbol = FenUtils.symbolForNag(nag) != null ? FenUtils.symbolForNag(nag) : FenUtils.unknownNagLabel(nag);
        if (symbol == null) {
            return;
        }
        double size = s * 0.4;
        gc.setFill(Color.rgb(255, 255, 255, 0.9));
        gc.fillOval(x + s - size, y, size, size);
        gc.setFill(Color.rgb(30, 30, 30));
        gc.setFont(Font.font(null, FontWeight.BOLD, size * 0.55));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.fillText(symbol, x + s - size / 2, y + size / 2);
    }

    /** L'emoticon {@code id} nell'angolo della casa. */
    public void drawEmoticon(GraphicsContext gc, double x, double y, double s, int id, int px) {
        if (id < 0) {
            return;
        }
        int size = Math.max(1, (int) Math.round(px * 0.4));
        Image image = emoticons.computeIfAbsent(size * 24 + id,
                key -> BrushImages.render(BoardImageResources.loadEmoticonImages()[id], size));
        gc.drawImage(image, x + s * 0.6, y, s * 0.4, s * 0.4);
    }
}
