/*
 * Builds and wires small JavaFX pieces shared across panels. These are labels and buttons whose
 * text comes from Messages, formatters that filter field input, column sizing, spacers and
 * show/hide, empty-state tiles, and key and mouse bindings that fire a button. Several methods add
 * style classes that the stylesheet must define, and every binding routes activation through
 * fireIfEnabled. findService and withService look up the current mode through ModeManager and act
 * only when it has the wanted type.
 */
package com.sytania;

import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Small JavaFX UI helpers.
 */
public final class Widgets {

	/** Font size used to measure a column's header text. */
	private static final double HEADER_FONT_SIZE = 15.0;

	/** Extra width added to a column's measured header text. */
	private static final double COLUMN_PADDING = 40.0;

	private Widgets() {
	}

	/**
	 * The message with every ampersand replaced by an underscore.
	 */
	public static String labelWithoutMnemonic(String key) {
		// Example: the message "&Open" becomes "_Open".
		return Messages.get(key).replace('&', '_');
	}

	/** A label with the {@code form-label} style. */
	public static Label formLabel(String translationKey) {
		Label label = new Label(Messages.get(translationKey));
		label.getStyleClass().add("form-label");
		return label;
	}

	/**
	 * A {@code panel-small-button} command with an optional icon, and a tooltip when one exists.
	 */
	public static Button iconButton(String svgIconPath, String labelKey, Runnable action) {
		// A null icon path gives a text-only button.
		Button button = svgIconPath != null
				? new Button(Messages.get(labelKey), Icons.createIcon(svgIconPath, "panel-icon"))
				: new Button(Messages.get(labelKey));
		button.getStyleClass().add("panel-small-button");
		// Called with the raw path, which may be null; equals on the constant string then returns
		// false.
		markDanger(button, svgIconPath);
		// Only keys with a tooltip message get a tooltip.
		if (Messages.hasMessage(labelKey + "_TOOLTIP")) {
			button.setTooltip(new Tooltip(Messages.get(labelKey + "_TOOLTIP")));
		}
		// The event is ignored; action must not be null, or pressing the button throws.
		button.setOnAction(event -> action.run());
		return button;
	}

	/**
	 * Marks a button with the trash icon as a destructive command.
	 */
	public static void markDanger(Button button, String svgIconPath) {
		// Only this exact path string marks the button; any other spelling of the same drawing
		// does not.
		if ("M4 7l16 0 M10 11l0 6 M14 11l0 6 M5 7l1 12a2 2 0 0 0 2 2h8a2 2 0 0 0 2 -2l1 -12 M9 7v-3a1 1 0 0 1 1 -1h4a1 1 0 0 1 1 1v3"
				.equals(svgIconPath)) {
			button.getStyleClass().add("danger-command");
		}
	}

	/**
	 * Marks the button as the command to heed now, or takes the mark away.
	 */
	public static void markDanger(Button button, boolean marked) {
		button.getStyleClass().remove("danger-command");
		if (marked) {
			button.getStyleClass().add("danger-command");
		}
	}

	/** A white or black color chip. */
	public static Region colorChip(boolean white) {
		Region chip = new Region();
		// Both the shared class and one of the two color classes are added, so styles can target
		// either.
		chip.getStyleClass().addAll("color-chip", white ? "color-chip-white" : "color-chip-black");
		return chip;
	}

	/** The {@code @2x} image resource named by the translated key, scaled to the given height. */
	public static ImageView iconImage(String baseName, double fitHeight) {
		// The key is looked up as IMG_ plus the base name, and the translated value forms the file
		// name, so each locale can point at its own image.
		String localized = TranslationLookup.translate("IMG_" + baseName);
		ImageView view = new ImageView(new Image(Widgets.class
				.getResourceAsStream("/com/sytania/application/resources/images/" + localized + "@2x.png")));
		// The double-resolution file is scaled by height with the ratio kept, so the width follows
		// the image's aspect.
		view.setFitHeight(fitHeight);
		view.setPreserveRatio(true);
		view.setSmooth(true);
		return view;
	}

	/**
	 * Lets a button grow to any width.
	 *
	 * @param button the command button to widen
	 * @return the same button, for fluent use
	 */
	public static Button fillWidth(Button button) {
		// Double.MAX_VALUE removes the cap, so the parent layout may stretch the button.
		button.setMaxWidth(Double.MAX_VALUE);
		return button;
	}

	/**
	 * Sets the minimum width of each region child to its preferred width.
	 *
	 * @param commandColumn the pane whose children are adjusted
	 */
	public static void releaseMinWidths(Pane commandColumn) {
		for (Node child : commandColumn.getChildren()) {
			// Only direct Region children change; other nodes and nested children are left alone.
			// With USE_PREF_SIZE, a child is not shrunk below its preferred width.
			if (child instanceof Region region) {
				region.setMinWidth(Region.USE_PREF_SIZE);
			}
		}
	}

	/**
	 * Caps a field's length at {@code max} characters: inserted text that would exceed it is
	 * trimmed to what fits.
	 */
	public static TextFormatter<String> maxLengthFormatter(int max) {
		return new TextFormatter<>(change -> {
			// Example: with max 10, 8 characters present and 5 inserted, excess is 3, so only the
			// first 2 inserted characters stay.
			int excess = change.getControlNewText().length() - max;
			// Deletions and caret moves pass through untouched, since their inserted text is empty
			// or they are not content changes.
			if (change.isContentChange() && excess > 0 && !change.getText().isEmpty()) {
				String text = change.getText();
				// Cut from the end, but never between the two units of one surrogate pair
				int cut = Math.max(0, text.length() - excess);
				// Stepping back one unit keeps a supplementary character out entirely, rather than
				// leaving half of it.
				if (cut > 0 && Character.isHighSurrogate(text.charAt(cut - 1))) {
					cut--;
				}
				change.setText(text.substring(0, cut));
			}
			return change;
		});
	}

	/**
	 * Sets a field's text with its formatter detached, then reattaches the formatter.
	 */
	public static void setTextSkippingFormatter(TextInputControl field, String value) {
		TextFormatter<?> formatter = field.getTextFormatter();
		// Detaching is what lets a value that the formatter would trim or reject be set as is; the
		// same formatter object is reattached afterwards.
		field.setTextFormatter(null);
		field.setText(value);
		field.setTextFormatter(formatter);
	}

	/** A formatter rejecting any non-digit entry; {@code maxDigits} bounds the length. */
	public static TextFormatter<String> digitsOnlyFormatter(int maxDigits) {
		return new TextFormatter<>(change -> {
			// Returning null rejects the whole change. Deletions insert empty text, which matches
			// the digit rule. A paste with any non-digit is refused outright, not filtered.
			return change.isContentChange()
					&& (!change.getText().matches("\\d*") || change.getControlNewText().length() > maxDigits) ? null
							: change;
		});
	}

	/**
	 * A formatter accepting digits and signs up to {@code maxChars} characters.
	 */
	private static TextFormatter<String> signedNumberFormatter(int maxChars) {
		return new TextFormatter<>(change -> {
			// Signs are accepted anywhere in the text, not only first; the character rule and the
			// length check work as in digitsOnlyFormatter.
			return change.isContentChange()
					&& (!change.getText().matches("[0-9+-]*") || change.getControlNewText().length() > maxChars) ? null
							: change;
		});
	}

	/**
	 * A compact field for signed numbers.
	 */
	public static TextField signedField(int maxChars) {
		TextField field = new TextField();
		field.setTextFormatter(signedNumberFormatter(maxChars));
		field.setPrefColumnCount(maxChars);
		// Capping at the preferred width keeps the field from stretching in a growing layout.
		field.setMaxWidth(Region.USE_PREF_SIZE);
		return field;
	}

	/**
	 * A narrow digits-only field.
	 */
	public static TextField digitField(int maxDigits) {
		TextField field = new TextField();
		field.setTextFormatter(digitsOnlyFormatter(maxDigits));
		// One extra column gives the digits a little room beyond the maximum count.
		field.setPrefColumnCount(maxDigits + 1);
		field.setMaxWidth(Region.USE_PREF_SIZE);
		return field;
	}

	/**
	 * Widens a column so its header text fits: the measured text width plus padding becomes
	 * a lower bound of its minimum, preferred and maximum widths.
	 */
	public static <S, T> TableColumn<S, T> sizeColumnToLabel(TableColumn<S, T> column) {
		Text header = new Text(column.getText());
		// The measuring font must match the header font for the width to be right. Example: text
		// measuring 63.2 rounds up to 64, and adding 40 padding gives 104.
		header.setFont(Font.font("Sytania Sans", HEADER_FONT_SIZE));
		double width = Math.ceil(header.getLayoutBounds().getWidth()) + COLUMN_PADDING;
		// Each bound is only raised, never lowered, so wider widths set earlier are kept.
		column.setMinWidth(Math.max(column.getMinWidth(), width));
		column.setPrefWidth(Math.max(column.getPrefWidth(), width));
		column.setMaxWidth(Math.max(column.getMaxWidth(), width));
		return column;
	}

	/**
	 * The palette color stored as hex digits under the {@code COLOR_} key.
	 */
	public static Color colorFrom(String paletteKey) {
		// The translated value is trimmed and prefixed with #, so it must hold bare hex digits;
		// Color.web throws IllegalArgumentException when the value does not parse.
		return Color.web("#" + TranslationLookup.translate("COLOR_" + paletteKey).trim());
	}

	/** The active mode's component when it is of the given type, else {@code null}. */
	public static <C> C findService(Class<C> serviceType) {
		BaseComponent mode = ModeManager.getInstance().getCurrentMode();
		// isInstance also returns false for a null mode, so having no mode gives null rather than
		// an exception.
		return serviceType.isInstance(mode) ? serviceType.cast(mode) : null;
	}

	/**
	 * Runs an action on the active mode's component when it is of the given type.
	 */
	public static <C> void withService(Class<C> serviceType, Consumer<C> action) {
		C service = findService(serviceType);
		// Nothing runs when the current mode is of another type.
		if (service != null) {
			action.accept(service);
		}
	}

	/**
	 * A region that grows horizontally in an HBox.
	 */
	public static Region spacer() {
		Region spacer = new Region();
		// Priority.ALWAYS makes the spacer take the free width in the HBox, pushing later siblings
		// to the far end.
		HBox.setHgrow(spacer, Priority.ALWAYS);
		return spacer;
	}

	/** A region that grows vertically in a VBox. */
	public static Region verticalSpacer() {
		Region spacer = new Region();
		VBox.setVgrow(spacer, Priority.ALWAYS);
		return spacer;
	}

	/** Shows or hides a node completely, without leaving a gap. */
	public static void setShown(Node node, boolean shown) {
		node.setVisible(shown);
		// Setting managed to false removes the node from layout; visibility alone would leave an
		// empty gap.
		node.setManaged(shown);
	}

	/** As {@link #setShown(Node, boolean)}, for several nodes. */
	public static void setShownAll(Node[] nodes, boolean shown) {
		for (Node node : nodes) {
			setShown(node, shown);
		}
	}

	/**
	 * Fires the button on row activation:
	 * <ul>
	 * <li>Double-click: on a non-empty row, not on a check box.</li>
	 * <li>Enter: without shortcut or Alt.</li>
	 * </ul>
	 */
	public static void bindRowActivation(TableView<?> table, Button button) {
		// Handlers are added, not set, so binding the same table twice fires the button twice per
		// activation.
		table.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			// Only a click count of exactly 2 with the primary button counts. isRowClick filters
			// out clicks on check boxes, headers and empty rows.
			if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && isRowClick(event)) {
				fireIfEnabled(button);
			}
		});
		table.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			// Only plain Enter fires, so shortcut or Alt combinations stay free for other
			// bindings.
			if (event.getCode() == KeyCode.ENTER && !event.isShortcutDown() && !event.isAltDown()) {
				fireIfEnabled(button);
			}
		});
	}

	/** Binds the {@link KeyCode DELETE} key to the given delete button. */
	public static void bindDeleteKey(TableView<?> table, Button button) {
		table.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.DELETE && !event.isShortcutDown() && !event.isAltDown()) {
				fireIfEnabled(button);
			}
		});
	}

	/** An empty state like {@link #emptyState} with an action button that fires the target. */
	public static VBox emptyStateWithAction(String iconPath, String titleKey, String actionIconPath,
			String actionKey, Button target) {
		// The action button fires the target only while the target is enabled.
		Button action = Widgets.iconButton(actionIconPath, actionKey, () -> Widgets.fireIfEnabled(target));
		action.getStyleClass().addAll("training-start", "empty-table-button");
		return buildEmptyState(iconPath, titleKey, action);
	}

	/** A pictured empty state with a title and a text. */
	public static VBox emptyState(String iconPath, String titleKey) {
		return buildEmptyState(iconPath, titleKey, null);
	}

	/** Builds the empty-state tile; a null action omits the trailing button. */
	private static VBox buildEmptyState(String iconPath, String titleKey, Button action) {
		// titleKey is a stem: the messages titleKey_TITLE and titleKey_TEXT must both exist.
		Label title = new Label(Messages.get(titleKey + "_TITLE"));
		title.getStyleClass().add("empty-table-title");
		Label text = new Label(Messages.get(titleKey + "_TEXT"));
		text.setWrapText(true);
		text.getStyleClass().add("empty-table-text");

		VBox content = new VBox(Icons.createIcon(iconPath, "empty-table-icon"), title, text);
		if (action != null) {
			content.getChildren().add(action);
		}
		content.getStyleClass().add("empty-table");
		// Keep the tile at its preferred size.
		content.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		return content;
	}

	private static void fireIfEnabled(Button button) {
		// Button.fire runs the button's own action handlers, just as a real press would.
		if (!button.isDisabled()) {
			button.fire();
		}
	}

	private static boolean isRowClick(MouseEvent event) {
		Node node = event.getPickResult().getIntersectedNode();
		// Walks up from the picked node to its row; a check box met on the way means the click
		// does not count.
		while (node != null && !(node instanceof TableRow<?>)) {
			if (node instanceof CheckBox) {
				return false;
			}
			node = node.getParent();
		}
		// Reaching null means the click was outside any row, such as on a header, and gives false;
		// an empty filler row also gives false.
		return node instanceof TableRow<?> row && !row.isEmpty();
	}
}
