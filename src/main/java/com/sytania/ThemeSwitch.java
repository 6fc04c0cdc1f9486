/*
 * A button whose graphic is a row of a sun icon, a fixed-size track with a sliding knob, and a
 * moon icon. It holds no theme state of its own: setDarkMode moves the knob and marks the matching
 * icon with the active pseudo-class, and the caller decides when to call it. No click action is
 * set here.
 */
package com.sytania;

import javafx.animation.TranslateTransition;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

/**
 * Bottone per alternare il tema chiaro/scuro: pista con un “pomello” scorrevole e, ai lati,
 * un sole (tema chiaro) e una mezza luna (tema scuro); il pomello scivola sulla pista al cambio
 * di tema (v. {@link #setDarkMode}), e l'icona del tema corrente riceve la pseudo-classe
 * {@code active}.
 */
final class ThemeSwitch extends Button {

    private static final double TRACK_WIDTH = 34;
    private static final double TRACK_HEIGHT = 18;
    private static final double KNOB_SIZE = 14;
    private static final double KNOB_INSET = 2;
    /**
     * 34 - 14 - 2*2 = 16. The knob starts at x 2, and at full travel its right edge is at 2 + 16 +
     * 14 = 32, which keeps the same 2 px inset from the track's right end.
     */
    private static final double KNOB_TRAVEL = TRACK_WIDTH - KNOB_SIZE - 2 * KNOB_INSET;

    /** Scala delle icone sole/luna. */
    private static final double ICON_SCALE = 0.6;
    private static final double ICON_SPACING = 6;

    private static final Duration ANIMATION_DURATION = Duration.millis(160);

    private static final PseudoClass ACTIVE_PSEUDO = PseudoClass.getPseudoClass("active");

    private final Region knob = new Region();
    private final SVGPath sunIcon = new SVGPath();
    private final SVGPath moonIcon = new SVGPath();
    /**
     * One transition is reused for every change, and its target is set before each run.
     */
    private final TranslateTransition knobAnimation = new TranslateTransition(ANIMATION_DURATION, knob);

    ThemeSwitch() {
        Region track = new Region();
        track.getStyleClass().add("theme-switch-track");
        track.setPrefSize(TRACK_WIDTH, TRACK_HEIGHT);

        knob.getStyleClass().add("theme-switch-knob");
        knob.setPrefSize(KNOB_SIZE, KNOB_SIZE);
        // relocate sets the layout position. The animation moves only translateX, so the inset
        // stays and the travel is added on top of it.
        knob.relocate(KNOB_INSET, KNOB_INSET);

        // Pista e pomello nello stesso Pane, così il translateX del pomello è in coordinate
        // locali (da 0 a KNOB_TRAVEL) indipendentemente da dove l'HBox genitore colloca il Pane.
        Pane switchPane = new Pane(track, knob);
        // Min, pref and max are all pinned so the HBox cannot resize the Pane, which keeps the
        // knob travel matched to the track.
        switchPane.setMinSize(TRACK_WIDTH, TRACK_HEIGHT);
        switchPane.setPrefSize(TRACK_WIDTH, TRACK_HEIGHT);
        switchPane.setMaxSize(TRACK_WIDTH, TRACK_HEIGHT);

        var content = new HBox(ICON_SPACING,
            styleIcon(sunIcon,
                "M12 12m-4 0a4 4 0 1 0 8 0a4 4 0 1 0 -8 0 "
                    + "M3 12h1m8 -9v1m8 8h1m-9 8v1m-6.4 -15.4l.7 .7m12.1 -.7l-.7 .7m0 11.4l.7 .7m-12.1 -.7l-.7 .7"),
            switchPane,
            styleIcon(moonIcon,
                "M12 3c.132 0 .263 0 .393 0a7.5 7.5 0 0 0 7.92 12.446a9 9 0 1 1 -8.313 -12.454z"));
        content.setAlignment(Pos.CENTER);

        setGraphic(content);
        getStyleClass().add("theme-switch");
        setFocusTraversable(false);
    }

    /**
     * Riflette il tema in vigore: con {@code animate} il pomello scorre fino alla nuova
     * posizione, altrimenti vi si sposta subito.
     */
    void setDarkMode(boolean darkMode, boolean animate) {
        sunIcon.pseudoClassStateChanged(ACTIVE_PSEUDO, !darkMode);
        moonIcon.pseudoClassStateChanged(ACTIVE_PSEUDO, darkMode);

        double targetX = darkMode ? KNOB_TRAVEL : 0;
        // Stopping first keeps a running animation from overwriting the direct translateX set
        // below, or from competing with a new run.
        knobAnimation.stop();
        if (animate) {
            knobAnimation.setToX(targetX);
            // No fromX is set, so each run starts from the knob's current translateX, for example
            // from halfway when a toggle is reversed mid-animation.
            knobAnimation.playFromStart();
        } else {
            knob.setTranslateX(targetX);
        }
    }

    /** Racchiude l'icona rimpicciolita in un {@link Group}. */
    private static Group styleIcon(SVGPath icon, String path) {
        icon.setContent(path);
        icon.getStyleClass().add("theme-switch-icon");
        // Scaling inside a Group makes the layout size shrink too, because a Group's bounds
        // include its children's transforms. The HBox therefore spaces the smaller icons.
        icon.setScaleX(ICON_SCALE);
        icon.setScaleY(ICON_SCALE);
        return new Group(icon);
    }
}
