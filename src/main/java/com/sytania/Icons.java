/*
 * Makes the vector icons of the interface from SVG path data; their look (stroke, fill, size)
 * comes from the style class.
 */
package com.sytania;

import javafx.scene.shape.SVGPath;

/**
 * Icone vettoriali da percorsi SVG.
 */
public final class Icons {

    private Icons() {
    }

    /** Un'icona con il percorso SVG e la classe di stile indicati. */
    public static SVGPath createIcon(String path, String styleClass) {
        SVGPath icon = new SVGPath();
        icon.setContent(path);
        icon.getStyleClass().add(styleClass);
        return icon;
    }
}
