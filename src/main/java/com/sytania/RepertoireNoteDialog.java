/*
 * Shows a modal text editor prefilled with a node's note and returns the edited text, or null when
 * cancelled. An event filter on OK runs CommentValidator through ErrorTracker and can keep the
 * dialog open on invalid input. The result converter normalizes whitespace in accepted text.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Modal editor for one repertoire node comment.
 */
public final class RepertoireNoteDialog {
    private RepertoireNoteDialog() {}

    public static String editNote(final String move, final String note, final Window owner, final List<String> sourcePaths) {
        final Dialog<String> dialog = new Dialog<>();
        DialogScenes.styleDialog(dialog, owner, sourcePaths);
        dialog.setTitle(Messages.getWithParams("DIALOG_REPERTOIRE_NOTE_TITLE", Map.of("MOVE", move)));
        final Label hint = new Label(Messages.get("REPERTOIRE_NOTE_HINT"));
        hint.setWrapText(true);
        hint.setMaxWidth(500);
        final TextArea area = new TextArea(StringLib.safe(note));
        area.setWrapText(true);
        area.setPrefSize(500, 200);
        dialog.getDialogPane().setContent(new VBox(8, hint, area));
        final ButtonType ok = new ButtonType(Messages.get("DIALOG_OK"), ButtonBar.ButtonData.OK_DONE);
        final ButtonType cancel = new ButtonType(Messages.get("DIALOG_CANCEL"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(ok, cancel);
        // The filter runs before the dialog's own OK handling. Consuming the event when showErrors
        // returns false stops the dialog from closing and keeps the typed text for correction.
        dialog.getDialogPane().lookupButton(ok).addEventFilter(ActionEvent.ACTION, event -> {
            if (!new ErrorTracker().addError(area, CommentValidator.isValid(area.getText()), "REPERTOIRE_NOTE_INVALID_CHARACTER", null).showErrors(dialog.getDialogPane().getScene().getWindow(), dialog.getDialogPane().getStylesheets())) {
                event.consume();
            }
        });
        // Cancel and closing the window both yield null, which orElse passes on to the caller
        // unchanged.
        dialog.setResultConverter(button -> button == ok ? PgnGames.normalizeWhitespace(area.getText()) : null);
        // Focus is requested only after the window is shown, and end then moves the caret past the
        // existing text.
        DialogScenes.runAfterShown(dialog, () -> {
            area.requestFocus();
            area.end();
        });
        return dialog.showAndWait().orElse(null);
    }
}
