/*
 * A window's position and size, and the fitting of a window into a screen's visual area.
 */
package com.sytania;

/**
 * Posizione e dimensioni di una finestra.
 */
public record WindowBounds(double x, double y, double width, double height) {

    /**
     * Riduce la finestra alle dimensioni dello schermo e la sposta dentro di esso, cambiando
     * il meno possibile.
     */
    public static WindowBounds fitToScreen(double x, double y, double width, double height,
            double screenX, double screenY, double screenWidth, double screenHeight) {
        double w = Math.min(width, screenWidth);
        double h = Math.min(height, screenHeight);
        double fx = Math.max(screenX, Math.min(x, screenX + screenWidth - w));
        double fy = Math.max(screenY, Math.min(y, screenY + screenHeight - h));
        return new WindowBounds(fx, fy, w, h);
    }
}
