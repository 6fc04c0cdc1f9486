/*
 * Shows one popup hint at a time above an anchor node, tracked in the static current field. show
 * dismisses any previous balloon, builds a new one, shows it and places it using the popup's
 * measured size. It then attaches listeners to the owner window and starts a 10 second timer.
 * Every way out goes through dismiss, which detaches the listeners and hides the popup: a click on
 * the body, auto-hide, a window move or resize, or the timer running out.
 */
package com.sytania;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Polygon;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Balloon sopra un nodo: si chiude al clic sul corpo (eseguendo l'azione associata), al clic
 * fuori, allo spostamento o ridimensionamento della finestra, o allo scadere di {@link #hideTimer}.
 *
 * <p>La freccia è un {@link Polygon} (triangolo rivolto verso il basso, accostato in fondo al corpo).
 *
 * <p>Un solo esemplare per volta ({@link #current}): una seconda chiamata a {@link #show}
 * mentre è ancora visibile sostituisce il primo.
 */
final class Balloon {

    private static final double GAP = 10;
    private static final double MAX_WIDTH = 280;
    private static final double ARROW_OFFSET = 24; // distanza dal bordo destro del popup
    private static final double ARROW_X = 8;
    private static final double ARROW_HEIGHT = 9;

    private static Balloon current;

    private final Node anchor;
    private final Window owner;
    private final Popup popup = new Popup();
    private final PauseTransition hideTimer = new PauseTransition(Duration.seconds(10));
    /**
     * Any change in window position or size closes the balloon rather than moving it.
     */
    private final ChangeListener<Number> repositionListener = (obs, oldValue, newValue) -> dismiss();

    private Balloon(Node anchor, String message, Runnable action) {
        this.anchor = anchor;
        this.owner = anchor.getScene().getWindow();

        var messageLabel = new Label(message);
        messageLabel.getStyleClass().add("update-balloon-text");
        messageLabel.setWrapText(true);
        messageLabel.setMaxWidth(MAX_WIDTH);

        var body = new VBox(messageLabel);
        body.getStyleClass().add("update-balloon");

        // Points (0,0), (16,0) and (8,9) form a triangle 16 wide and 9 tall with its tip pointing
        // down.
        var triangle = new Polygon(0, 0, ARROW_X * 2, 0, ARROW_X, ARROW_HEIGHT);
        triangle.getStyleClass().add("update-balloon-arrow");
        var arrowRow = new HBox(triangle);
        arrowRow.getStyleClass().add("update-balloon-arrow-row");
        arrowRow.setMaxWidth(Double.MAX_VALUE);

        var root = new VBox(body, arrowRow);
        root.setOnMouseClicked(e -> {
            // Dismissing first means the action runs with no balloon showing, so an action that
            // opens a new balloon is not undone.
            dismiss();
            action.run();
        });

        popup.getContent().add(root);
        popup.setAutoHide(true);
        // A click outside hides the balloon and still reaches the node that was clicked.
        popup.setConsumeAutoHidingEvents(false);
        // La posizione è gestita a mano da reposition().
        popup.setAutoFix(false);
        // Auto-hide also goes through dismiss, so the listeners and the timer are cleaned up as
        // well.
        popup.setOnHidden(e -> dismiss());

        hideTimer.setOnFinished(e -> dismiss());
    }

    /** Mostra {@code message} sopra {@code anchor}; nulla se la finestra non è visibile. */
    static void show(Node anchor, String message, Runnable action) {
        // Runs before the visibility check, so a call made while the window is hidden still
        // removes the old balloon.
        dismiss();
        if (anchor.getScene() == null || anchor.getScene().getWindow() == null
                || !anchor.getScene().getWindow().isShowing()) {
            return;
        }
        // Calcola stili e layout della scena prima di posizionare il popup.
        Parent root = anchor.getScene().getRoot();
        // Forces CSS and layout so that the anchor's screen bounds are current before positioning.
        root.applyCss();
        root.layout();

        var balloon = new Balloon(anchor, message, action);
        current = balloon;
        // Il Popup ha una scena propria: le si danno gli stessi fogli di stile della finestra.
        balloon.popup.getScene().getStylesheets().setAll(anchor.getScene().getStylesheets());
        balloon.popup.show(balloon.owner);
        // Called after show, because the popup's width and height are known only once it is
        // showing.
        balloon.reposition();
        balloon.owner.xProperty().addListener(balloon.repositionListener);
        balloon.owner.yProperty().addListener(balloon.repositionListener);
        balloon.owner.widthProperty().addListener(balloon.repositionListener);
        balloon.owner.heightProperty().addListener(balloon.repositionListener);
        balloon.hideTimer.play();
    }

    static void dismiss() {
        var balloon = current;
        // current is cleared before hiding. hide triggers onHidden, which calls dismiss again, and
        // that call returns at once on the null check.
        current = null;
        if (balloon == null) return;
        balloon.hideTimer.stop();
        balloon.owner.xProperty().removeListener(balloon.repositionListener);
        balloon.owner.yProperty().removeListener(balloon.repositionListener);
        balloon.owner.widthProperty().removeListener(balloon.repositionListener);
        balloon.owner.heightProperty().removeListener(balloon.repositionListener);
        balloon.popup.hide();
    }

    private void reposition() {
        Bounds b = anchor.localToScreen(anchor.getBoundsInLocal());
        // localToScreen returns null when the anchor is not in a window. In that case the popup
        // stays where show put it.
        if (b == null) return;
        double centerX = b.getMinX() + b.getWidth() / 2;
        // Puts the anchor's center ARROW_OFFSET from the popup's right edge. For example, a center
        // of 500 and a width of 200 give x 324 and a right edge of 524. The popup's bottom edge
        // sits on the anchor's top.
        popup.setX(centerX - (popup.getWidth() - ARROW_OFFSET));
        popup.setY(b.getMinY() - popup.getHeight());
    }

}
