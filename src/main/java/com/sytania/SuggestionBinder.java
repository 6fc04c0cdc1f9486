/*
 * Offers suggestions under a text field while the user types: a context menu filled from the
 * lookup on every change of the text. Picking one writes its name into the field and then reports
 * it, so a listener on the text sees the picked name already in place.
 */
package com.sytania;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/** Suggerimenti sotto un campo di testo. */
final class SuggestionBinder {

    private SuggestionBinder() {
    }

    /** Mostra i suggerimenti del testo digitato; la scelta di uno va al consumatore. */
    static void bind(TextField field, Function<String, List<Suggestion>> lookup, Consumer<String> onPick) {
        ContextMenu menu = new ContextMenu();
        boolean[] picking = new boolean[1];
        field.textProperty().addListener((obs, oldValue, newValue) -> {
            if (picking[0] || !field.isFocused()) {
                return;
            }
            List<Suggestion> suggestions = lookup.apply(newValue);
            menu.getItems().clear();
            for (Suggestion suggestion : suggestions) {
                Label detail = new Label(suggestion.detail());
                detail.getStyleClass().add("panel-note");
                Region gap = new Region();
                HBox.setHgrow(gap, Priority.ALWAYS);
                HBox row = new HBox(8, new Label(suggestion.name()), gap, detail);
                row.setPrefWidth(field.getWidth());
                CustomMenuItem item = new CustomMenuItem(row, true);
                item.setOnAction(event -> {
                    picking[0] = true;
                    field.setText(suggestion.name());
                    field.positionCaret(suggestion.name().length());
                    picking[0] = false;
                    onPick.accept(suggestion.name());
                });
                menu.getItems().add(item);
            }
            if (suggestions.isEmpty()) {
                menu.hide();
            } else if (!menu.isShowing()) {
                menu.show(field, Side.BOTTOM, 0, 0);
            }
        });
        field.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (!focused) {
                menu.hide();
            }
        });
    }

    /** Un suggerimento: il nome e un dettaglio. */
    record Suggestion(String name, String detail) {
    }
}
