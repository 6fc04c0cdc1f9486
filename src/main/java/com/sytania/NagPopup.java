/*
 * Offers the NAG symbols of a move in a popup: the move's own are shown selected, a click hands the
 * symbol to onChoose (which adds it, or removes it when the move has it) and the clear button runs
 * onClear. With a single choice the popup closes after the click.
 */
package com.sytania;

import java.util.Arrays;
import java.util.function.Consumer;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

/** Finestra dei simboli di valutazione della mossa. */
final class NagPopup {

    /** Valutazioni della mossa, poi della posizione. */
    private static final int[] NAGS = {1, 2, 3, 4, 5, 6, 7, 10, 13, 14, 15, 16, 17, 18, 19};

    private final Popup popup = new Popup();
    private final Consumer<Integer> onChoose;
    private final Runnable onClear;

    NagPopup(Consumer<Integer> onChoose, Runnable onClear) {
        this.onChoose = onChoose;
        this.onClear = onClear;
        popup.setAutoHide(true);
    }

    /** Sotto il nodo indicato. */
    void showBelow(Node anchor, int[] values, boolean single) {
        Bounds bounds = anchor.localToScreen(anchor.getBoundsInLocal());
        if (bounds != null) {
            show(anchor, bounds.getMinX(), bounds.getMaxY() + 4.0, values, single);
        }
    }

    /** Alle coordinate di schermo indicate. */
    void show(Node owner, double screenX, double screenY, int[] values, boolean single) {
        if (owner.getScene() == null || popup.isShowing()) {
            return;
        }
        FlowPane symbols = new FlowPane();
        symbols.getStyleClass().add("nags-symbols");
        symbols.setPrefWrapLength(240);
        for (int nag : NAGS) {
            ToggleButton button = new ToggleButton(FenUtils.symbolForNag(nag));
            button.getStyleClass().add("nag-button");
            button.setSelected(Arrays.stream(values).anyMatch(value -> value == nag));
            button.setOnAction(e -> {
                onChoose.accept(nag);
                if (single) {
                    popup.hide();
                }
            });
            symbols.getChildren().add(button);
        }
        Button clear = Widgets.iconButton(null, "BUTTON_ANALYZE_NAGS_CLEAR", () -> {
            popup.hide();
            onClear.run();
        });
        VBox box = new VBox(symbols, clear);
        box.getStyleClass().addAll("panel-card", "nags-popup");
        box.getStylesheets().setAll(owner.getScene().getStylesheets());
        popup.getContent().setAll(box);
        popup.show(owner, screenX, screenY);
    }
}
