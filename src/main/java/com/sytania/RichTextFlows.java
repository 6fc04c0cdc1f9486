/*
 * Turns a RichText buffer into Text nodes inside a TextFlow whose look comes only from CSS
 * classes. createFlow makes the styled container, and fillFlow rebuilds its children from the
 * buffer's spans.
 */
package com.sytania;

import java.util.Locale;

import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/** Copies a {@link RichText} buffer into a styled {@link TextFlow}. */
final class RichTextFlows {

    private RichTextFlows() { }

    /**
     * Creates a TextFlow styled through CSS classes.
     *
     * @param muted {@code true} to add the muted style class
     */
    static TextFlow createFlow(boolean muted) {
        TextFlow flow = new TextFlow();
        flow.getStyleClass().add("rt-flow");
        if (muted) {
            flow.getStyleClass().add("rt-muted");
        }
        return flow;
    }

    static void fillFlow(TextFlow flow, RichText buffer) {
        // Clearing first makes each fill a full replacement, so one flow can be refilled for every
        // new buffer.
        flow.getChildren().clear();
        for (RichText.RichTextSpan span : buffer.getSpans()) {
            Text node = new Text(span.getText());
            node.getStyleClass().add("rt-text");
            if (span.getStyle() != null) {
                // Locale.ROOT keeps the lower-casing of the style name independent of the default
                // locale. A null style leaves only rt-text.
                node.getStyleClass().add("rt-" + span.getStyle().name().toLowerCase(Locale.ROOT));
            }
            flow.getChildren().add(node);
        }
    }
}
