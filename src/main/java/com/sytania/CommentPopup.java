/*
 * Edits a comment in a popup placed at screen coordinates, built anew for each opening and styled
 * with the owner scene's stylesheets. While it is open, a mouse-press filter on the owner scene
 * tries to save on any click, and key filters handle save and cancel. commit() validates the text
 * with CommentValidator, hides the popup, and calls onSave only if the text changed. Any hide,
 * from any path, removes the scene filter through the onHidden handler, so scene, mouseFilter and
 * ownerNode are set only while the popup is showing.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.util.function.Consumer;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

/**
 * Popup per modificare un commento: il testo salvato, se cambiato, viene passato al consumer
 * ricevuto alla costruzione.
 */
final class CommentPopup {
	private final Popup popup = new Popup();
	private final Consumer<String> onSave;
	private TextArea textArea;
	private Label errorLabel;
	private String originalComment;
	private Node ownerNode;
	private EventHandler<MouseEvent> mouseFilter;
	private Scene scene;

	CommentPopup(final Consumer<String> onSave) {
		this.onSave = onSave;
		// Built-in auto-hide and Escape handling are off because outside clicks and Esc are
		// handled by the filters, and an outside click saves first.
		popup.setAutoHide(false);
		popup.setHideOnEscape(false);
		popup.setOnHidden(e -> removeMouseFilter());
	}

	boolean isShowing() {
		return popup.isShowing();
	}

	/**
	 * Apre l'editor appoggiato al margine sinistro del riquadro {@code anchor}, appena sotto di esso. Se il
	 * nodo non è sullo schermo non fa nulla.
	 */
	void show(final Node anchor, final String comment, final String title) {
		// localToScreen returns null when the node is not in a window, in which case nothing
		// opens.
		final Bounds bounds = anchor.localToScreen(anchor.getBoundsInLocal());
		if (bounds != null) {
			// Il margine sinistro del riquadro, appena sotto di esso.
			show(anchor, bounds.getMinX(), bounds.getMaxY() + 4.0, comment, title, anchor);
		}
	}

	/**
	 * Apre l'editor alle coordinate di schermo indicate.
	 */
	void show(final Node relative, final double screenX, final double screenY,
	          final String comment, final String title) {
		show(relative, screenX, screenY, comment, title, null);
	}

	private void show(final Node relative, final double screenX, final double screenY,
	                  final String comment, final String title, final Node anchor) {
		final Scene currentScene = relative.getScene();
		// A second show while the popup is open is ignored, which keeps the first editor and its
		// filter.
		if (currentScene == null || popup.isShowing()) {
			return;
		}
		final VBox content = buildContent(comment, title);
		// The popup has its own scene, so the owner's stylesheets and the "root" class are copied
		// to style it the same way.
		content.getStylesheets().setAll(currentScene.getStylesheets());
		content.getStyleClass().add("root");
		popup.getContent().setAll(content);
		scene = currentScene;
		ownerNode = anchor;
		// Runs on every mouse press in the owner scene while the popup is open. A valid text is
		// saved and the popup hides; an invalid text keeps the popup and swallows the click; a
		// click on the anchor is swallowed even after a save.
		mouseFilter = e -> {
			// Chiudere cliccando fuori salva il testo: un commento appena scritto non si perde nemmeno così.
			if (!commit() || isInside(e, anchor)) {
				e.consume(); // Il clic si ferma se il testo non è valido o se cade sul nodo d'ancoraggio.
			}
		};
		currentScene.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
		popup.show(relative, screenX, screenY);
		textArea.requestFocus();
		textArea.end();
	}

	private VBox buildContent(final String comment, final String title) {
		// originalComment is the starting text that commit() compares against to decide whether
		// onSave is called.
		originalComment = StringLib.safe(comment);

		textArea = new TextArea(originalComment);
		textArea.setWrapText(true);
		textArea.setPrefRowCount(6);
		textArea.getStyleClass().add("comment-text");

		errorLabel = new Label(Messages.get("DIALOG_COMMENT_INVALID_CHARACTER"));
		errorLabel.setWrapText(true);
		errorLabel.getStyleClass().add("form-error");
		Widgets.setShown(errorLabel, false);

		final Button save = Widgets.iconButton(null, "BUTTON_COMMENT_SAVE", this::commit);
		final Button cancel = Widgets.iconButton(null, "DIALOG_CANCEL", popup::hide);
		final HBox buttons = new HBox(save, cancel);
		buttons.getStyleClass().add("nags-buttons");

		final Label note = new Label(title);
		note.getStyleClass().add("panel-note");

		final VBox box = new VBox(note, textArea, errorLabel, buttons);
		box.getStyleClass().addAll("panel-card", "filter-popup", "comment-popup");

		// Ctrl/Cmd+Invio salva, Esc annulla; gli altri tasti premuti non escono dal popup.
		box.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.ENTER && e.isShortcutDown()) {
				e.consume();
				commit();
			} else if (e.getCode() == KeyCode.ESCAPE) {
				e.consume();
				popup.hide();
			}
		});
		// This handler runs after the children, so it consumes every key press that bubbles up and
		// none reaches the owner scene.
		box.addEventHandler(KeyEvent.KEY_PRESSED, KeyEvent::consume);
		return box;
	}

	private boolean commit() {
		// On a popup that is already hidden, commit reports success and does nothing.
		if (!popup.isShowing()) {
			return true;
		}
		final String current = StringLib.safe(textArea.getText());
		if (!CommentValidator.isValid(current)) {
			Widgets.setShown(errorLabel, true);
			textArea.requestFocus();
			return false;
		}
		popup.hide();
		// onSave runs after the popup hides, and only for a changed text.
		if (!current.equals(originalComment)) {
			onSave.accept(current);
		}
		return true;
	}

	/**
	 * Walks up the parent chain from the picked node, so a press on the owner or any of its
	 * descendants counts as inside.
	 */
	private static boolean isInside(final MouseEvent e, final Node owner) {
		if (owner == null) {
			return false;
		}
		Node node = e.getPickResult().getIntersectedNode();
		while (node != null) {
			if (node == owner) {
				return true;
			}
			node = node.getParent();
		}
		return false;
	}

	private void removeMouseFilter() {
		// The null check makes repeated hides harmless; the filter is removed only once.
		if (scene != null) {
			scene.removeEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
			scene = null;
			mouseFilter = null;
			ownerNode = null;
		}
	}
}
