/*
 * Shows a list of messages in a read-only, non-wrapping text area with a single OK button.
 * showMessages only blocks on the dialog that buildMessagesDialog builds from the joined text.
 */
package com.sytania;

import java.util.List;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

/**
 * Dialog presenting a list of detailed messages inside a fixed size, read-only text view.
 */
public final class MessagesDialog {

    private static final double DETAIL_WIDTH = 700;
    private static final double DETAIL_HEIGHT = 500;

    private MessagesDialog() {
    }

    /**
     * Shows the detailed messages (blocking).
     *
     * @param messages        The messages to show
     * @param styleSheets     The style sheets applied to the dialog
     */
    public static void showMessages(List<String> messages, Window owner, List<String> styleSheets) {
        buildMessagesDialog(messages, owner, styleSheets).showAndWait();
    }

    /** Builds the dialog presenting the messages, each prefixed by "> " and separated by a blank line. */
    static Dialog<ButtonType> buildMessagesDialog(List<String> messages, Window owner, List<String> styleSheets) {
        StringBuilder text = new StringBuilder();
        for (String message : messages) {
            // The separator goes only between messages: ["a", "b"] gives "> a\r\n\r\n> b", and an
            // empty list leaves the area blank.
            if (!text.isEmpty()) {
                text.append("\r\n").append("\r\n");
            }
            text.append("> ").append(message);
        }
        TextArea detailArea = new TextArea(text.toString());
        detailArea.setEditable(false);
        // Wrapping is off, so long lines scroll horizontally instead of breaking.
        detailArea.setWrapText(false);
        detailArea.setPrefSize(DETAIL_WIDTH, DETAIL_HEIGHT);
        detailArea.getStyleClass().add("messages-text");

        Dialog<ButtonType> dialog = new Dialog<>();
        DialogScenes.styleDialog(dialog, owner, styleSheets);
        dialog.setTitle(Messages.get("MESSAGES_DETAIL_DIALOG_TITLE"));
        dialog.setResizable(true);
        // The dialog is resizable and the StackPane lets the text area grow with it beyond its 700
        // by 500 preferred size.
        dialog.getDialogPane().setContent(new StackPane(detailArea));
        dialog.getDialogPane().getButtonTypes().setAll(new ButtonType(Messages.get("DIALOG_OK"), ButtonBar.ButtonData.OK_DONE));
        return dialog;
    }
}
