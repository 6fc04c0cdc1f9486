/*
 * The bars of the opening positions dialog: a progress bar with its percentage written over it.
 */
package com.sytania;

import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;

/**
 * Barre dei valori.
 */
final class BarFactory {

    private BarFactory() {
    }

    /** Una barra di avanzamento con il valore in percentuale sopra. */
    static final class MasteryBar extends StackPane {

        private final ProgressBar bar = new ProgressBar(0);
        private final Label text = new Label();

        MasteryBar() {
            bar.setMaxWidth(Double.MAX_VALUE);
            getChildren().addAll(bar, text);
        }

        /** Il valore (0..1); {@code showText} scrive anche la percentuale. */
        void setProgress(double fraction, boolean showText) {
            bar.setProgress(fraction);
            text.setText(showText ? OpeningStats.percentText(fraction * 100, 0) : "");
        }
    }
}
