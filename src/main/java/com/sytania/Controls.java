/*
 * Builds and configures the JavaFX controls that the application's panels and dialogs share: table
 * columns, tables, the layout that puts a table beside its command buttons, dialogs, labels,
 * buttons, tooltips and settings editors. Most visible text is looked up through Messages by key,
 * but createStyledLabel and createSettingsLabel show their argument as given. Settings editors
 * take their starting value from Settings and write each change back through Settings.set.
 * When that call returns false, the control is put back to match the store. Every method is static
 * and keeps no state between calls.
 */
package com.sytania;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public final class Controls {

    static final double SIDE_PANEL_WIDTH = 230;
    /**
     * Used together with TABLE_PREF_WIDTH in configureTable as the table's preferred size.
     */
    static final double TABLE_PREF_HEIGHT = 300;
    private static final double RELEASE_NOTES_WIDTH = 640;
    private static final double RELEASE_NOTES_HEIGHT = 520;
    private static final double TOOLTIP_MAX_WIDTH = 420;
    private static final double RELEASE_NOTES_MIN_HEIGHT = 240;
    private static final double RELEASE_NOTES_MIN_WIDTH = 420;
    private static final double TABLE_PREF_WIDTH = 1000;
    private static final double DEFAULT_PREF_HEIGHT = 300;

    private Controls() {
    }

    /**
     * The header text comes from Messages.get(key), and each cell's text comes from applying value
     * to its row item. Sorting and reordering are turned off, so rows and columns stay in the
     * order of the backing list and the column list. A width of zero or less keeps the default
     * preferred width. The returned column is whatever Widgets.sizeColumnToText hands back.
     */
    public static <T> TableColumn<T, String> createTableColumn(String key,
            Function<T, String> value,
            boolean center,
            double width) {
        TableColumn<T, String> column = new TableColumn<>(Messages.get(key));
        // The read-only wrapper holds the string computed when the cell asks for it. Later changes
        // to the row item show only once the cell is updated again.
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(value.apply(data.getValue())));
        column.setSortable(false);
        column.setReorderable(false);
        if (width > 0) {
            column.setPrefWidth(width);
        }
        if (center) {
            // Centering comes from the stylesheet rule for this class, not from code.
            column.getStyleClass().add("column-center");
        }
        return Widgets.sizeColumnToLabel(column);
    }

    /**
     * Setting the preferred, minimum and maximum width to one value and turning off resizing pins
     * this column. Under the constrained policy set in configureTable, the other columns take up
     * any spare or missing width.
     */
    public static <T> TableColumn<T, String> fixColumnWidth(TableColumn<T, String> column, double width) {
        column.setPrefWidth(width);
        column.setMinWidth(width);
        column.setMaxWidth(width);
        column.setResizable(false);
        return Widgets.sizeColumnToLabel(column);
    }

    /**
     * The selection callback runs on every change of the selected item, including a change to null
     * when the selection is cleared. Callers must therefore handle the case where nothing is
     * selected. The empty label replaces the default placeholder text that an empty TableView
     * shows.
     */
    static <T> void configureTable(TableView<T> table, Runnable selection) {
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        table.setPrefSize(TABLE_PREF_WIDTH, TABLE_PREF_HEIGHT);
        table.setPlaceholder(new Label(""));
        table.getSelectionModel().selectedItemProperty().addListener((obs, old, value) -> selection.run());
        HBox.setHgrow(table, Priority.ALWAYS);
    }

    /**
     * The table sits above its path label in a left column that grows both ways, and the buttons
     * are stacked in their given order in a right column. Extra height goes to the table only, so
     * the path label keeps its natural height.
     */
    static HBox buildManagementLayout(TableView<?> table, Label pathLabel, Node... buttons) {
        VBox commands = new VBox(buttons);
        commands.getStyleClass().add("management-commands");
        pathLabel.getStyleClass().add("table-path");
        VBox tablePane = new VBox(table, pathLabel);
        tablePane.getStyleClass().add("table-with-path");
        HBox.setHgrow(tablePane, Priority.ALWAYS);
        VBox.setVgrow(table, Priority.ALWAYS);
        HBox panel = new HBox(tablePane, commands);
        panel.getStyleClass().add("management-content");
        return panel;
    }

    /**
     * sceneSetup is called twice: once right away with parent, which may be null, and once after
     * showing with the dialog's own window. A callback must cope with both calls. The only button
     * has CANCEL_CLOSE data, so every normal way of closing yields that ButtonType.
     */
    static Dialog<ButtonType> createDialog(Window parent,
            List<String> stylesheets,
            String titleKey,
            String closeKey,
            Node content,
            Consumer<Window> sceneSetup) {
        Dialog<ButtonType> dialog = new Dialog<>();
        DialogScenes.styleDialog(dialog, parent, stylesheets);
        dialog.setTitle(Messages.get(titleKey));
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().setAll(
                new ButtonType(Messages.get(closeKey), ButtonBar.ButtonData.CANCEL_CLOSE));
        sceneSetup.accept(parent);
        // The dialog's window exists only once it is shown, which is why the second call waits for
        // onShown. Setting this replaces any onShown handler assigned earlier, but not the
        // DIALOG_SHOWN handlers that DialogScenes adds.
        dialog.setOnShown(event -> sceneSetup.accept(dialog.getDialogPane().getScene().getWindow()));
        return dialog;
    }

    /**
     * The scroll pane fits the notes to its width and never scrolls sideways, so long lines wrap
     * to the dialog width. Its minimum size stops a resize from collapsing the dialog. Focus is
     * requested only after showing, through DialogScenes.runAfterShown, because the scroll pane is
     * not in a window before then.
     */
    static Dialog<ButtonType> createReleaseNotesDialog(Window parent,
            List<String> stylesheets,
            String titleKey,
            String closeKey,
            VBox notes) {
        notes.getStyleClass().add("release-notes");
        ScrollPane scrollPane = new ScrollPane(notes);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setPrefSize(RELEASE_NOTES_WIDTH, RELEASE_NOTES_HEIGHT);
        scrollPane.setMinSize(RELEASE_NOTES_MIN_WIDTH, RELEASE_NOTES_MIN_HEIGHT);
        scrollPane.getStyleClass().add("release-notes-scroll");
        Dialog<ButtonType> dialog = createDialog(parent,
                stylesheets,
                titleKey,
                closeKey,
                new StackPane(scrollPane),
                window -> {
                });
        DialogScenes.runAfterShown(dialog, scrollPane::requestFocus);
        return dialog;
    }

    /**
     * Wrapping, together with a minimum height equal to the preferred height, makes the label grow
     * to fit its wrapped lines instead of being squeezed. CLIP cuts off any text that still does
     * not fit, without adding an ellipsis.
     */
    static Label createStyledLabel(String text, String styleClass) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setTextOverrun(OverrunStyle.CLIP);
        label.setMinHeight(Region.USE_PREF_SIZE);
        label.getStyleClass().add(styleClass);
        return label;
    }

    /**
     * A negative index leaves the table untouched. The view scrolls to three rows above the
     * selection so the selected row is not pinned to the top: index 10 scrolls to 7, and index 1
     * scrolls to max(0, -2) = 0.
     */
    static void selectAndScrollTo(TableView<?> table, int selected) {
        if (selected >= 0) {
            table.getSelectionModel().clearAndSelect(selected);
            table.scrollTo(Math.max(0, selected - 3));
        }
    }

    /**
     * Setting all three sizes stops any layout from stretching or shrinking the region away from
     * size by size.
     */
    static void setSquareSize(Region region, double size) {
        region.setPrefSize(size, size);
        region.setMinSize(size, size);
        region.setMaxSize(size, size);
    }

    /**
     * Wraps long text at TOOLTIP_MAX_WIDTH instead of drawing one wide line.
     */
    public static Tooltip createTooltip(String key) {
        Tooltip tooltip = new Tooltip(Messages.get(key));
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(TOOLTIP_MAX_WIDTH);
        return tooltip;
    }

    /**
     * The minimum width equals the preferred width, so the label is never cut off in a narrow
     * panel. A tooltip is added only when a message exists under the key with "_TOOLTIP" appended,
     * so key K looks for K_TOOLTIP.
     */
    public static Button createButton(String key, Runnable action) {
        Button button = new Button(Messages.get(key));
        button.getStyleClass().add("panel-small-button");
        button.setMinWidth(Region.USE_PREF_SIZE);
        if (Messages.hasMessage(key + "_TOOLTIP")) {
            button.setTooltip(new Tooltip(Messages.get(key + "_TOOLTIP")));
        }
        button.setOnAction(event -> action.run());
        return button;
    }

    /**
     * The argument is used as the label text directly and is not looked up in Messages.
     */
    static Label createSettingsLabel(String key) {
        Label label = new Label(key);
        label.getStyleClass().add("settings-description");
        label.setWrapText(true);
        label.setMinHeight(Region.USE_PREF_SIZE);
        return label;
    }

    /**
     * The stored values from SettingsRegistry.values and the labels shown from
     * SettingsRegistry.labels are matched by index, so both lists must have the same order and
     * length. With no values, the combo is shown disabled and gets no handler. The starting
     * selection is the index of the stored value, or 0 when that value is not in the list, because
     * indexOf returns -1 and max turns it into 0.
     */
    static void addComboBox(VBox settings, SettingsRegistry.SettingItem item, Runnable action) {
        List<String> keys = SettingsRegistry.values(item);
        ComboBox<String> combo = new ComboBox<>();
        combo.getItems().setAll(SettingsRegistry.labels(item));
        settings.getChildren().add(combo);
        if (keys.isEmpty()) {
            combo.setDisable(true);
            return;
        }
        combo.getSelectionModel().select(Math.max(0, keys.indexOf(Settings.get(item))));
        // A selected index of -1 is mapped to the first value. If the store rejects the value, the
        // selection snaps back to the stored one and action is not run. action may be null.
        combo.setOnAction(event -> {
            if (!(Settings.set(item,
                    keys.get(Math.max(0, combo.getSelectionModel().getSelectedIndex()))))) {
                combo.getSelectionModel().select(Math.max(0, keys.indexOf(Settings.get(item))));
                return;
            }
            if (action != null) {
                action.run();
            }
        });
    }

    /**
     * Any stored value other than "true", ignoring case, starts the box unchecked. If the store
     * rejects the new state, the box is flipped back. Calling setSelected from code does not fire
     * onAction, so the flip-back does not call the store again.
     */
    static void addCheckBox(VBox settings, SettingsRegistry.SettingItem item) {
        CheckBox checkBox = new CheckBox();
        checkBox.setSelected(Boolean.parseBoolean(Settings.get(item)));
        checkBox.setOnAction(event -> {
            if (!(Settings.set(item, String.valueOf(checkBox.isSelected())))) {
                checkBox.setSelected(!checkBox.isSelected());
            }
        });
        settings.getChildren().add(checkBox);
    }
}
