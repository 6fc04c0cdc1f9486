/*
 * Shows the comment of the current position above the scoresheet; without a comment it is hidden.
 */
package com.sytania;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/** Commento della posizione corrente. */
final class CommentPane extends VBox {

    private final Label text = new Label();

    CommentPane() {
        text.setWrapText(true);
        text.getStyleClass().add("comment-text");
        getChildren().add(text);
        getStyleClass().add("comment-pane");
        setComment(null);
    }

    void setComment(String comment) {
        text.setText(comment);
        Widgets.setShown(this, comment != null);
    }
}
