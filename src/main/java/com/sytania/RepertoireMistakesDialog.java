/*
 * Builds a modal table of repertoire mistakes and reports which action the user picked.
 * showMistakes creates an instance, lets createDialog assemble the columns, buttons and layout,
 * blocks in showAndWait, then returns the result field. The Go and Practice buttons call select,
 * which records a RepertoireMistakesResult and closes the stored dialog. Closing the dialog any
 * other way leaves the result as NONE. Table rows keep the order of the given list, so a selected
 * index maps straight back to it.
 */
package com.sytania;

import java.util.List;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Lists repertoire mistakes and lets the user jump to one or practice them.
 */
public final class RepertoireMistakesDialog {
    private static final double dialogWidth = 640;
    private static final double dialogHeight = 340;
    private static final double moveColumnWidth = 90;
    private static final double errorsColumnWidth = 100;
    private static final double lastColumnWidth = 130;
    private static final double lineColumnMinWidth = 150;
    /** Width kept free when the line column fills the rest of the table. */
    private static final double tablePadding = 20;

    /**
     * Rows are the caller's MistakeFields in list order, and select reads the selection index from
     * here.
     */
    private final TableView<MistakeFields> table = new TableView<MistakeFields>();
    /**
     * Stays NONE unless Go or Practice is pressed, so the Close button and closing the window both
     * report NONE.
     */
    private RepertoireMistakesResult result = RepertoireMistakesResult.NONE;
    /**
     * Set at the end of createDialog. select closes the dialog through this field, so the buttons
     * only work on a dialog built by this instance.
     */
    private Dialog<ButtonType> dialog;

    private RepertoireMistakesDialog() {}

    public static RepertoireMistakesResult showMistakes(
            final Window owner, final List<String> sourcePaths, final List<MistakeFields> mistakes) {
        final RepertoireMistakesDialog mistakesDialog = new RepertoireMistakesDialog();
        mistakesDialog.createDialog(owner, sourcePaths, mistakes).showAndWait();
        return mistakesDialog.result;
    }

    Dialog<ButtonType> createDialog(
            final Window owner, final List<String> sourcePaths, final List<MistakeFields> mistakes) {
        final TableColumn<MistakeFields, String> moveColumn = createColumn("TABLE_REPERTOIRE_MISTAKES_MOVE", MistakeColumns::move);
        final TableColumn<MistakeFields, String> lineColumn = createColumn("TABLE_REPERTOIRE_MISTAKES_LINE", MistakeColumns::line);
        final TableColumn<MistakeFields, String> errorsColumn = createColumn("TABLE_REPERTOIRE_MISTAKES_ERRORS", MistakeColumns::errors);
        final TableColumn<MistakeFields, String> lastColumn = createColumn("TABLE_REPERTOIRE_MISTAKES_LAST", MistakeColumns::last);
        moveColumn.setPrefWidth(moveColumnWidth);
        errorsColumn.setPrefWidth(errorsColumnWidth);
        lastColumn.setPrefWidth(lastColumnWidth);
        lineColumn.setMinWidth(lineColumnMinWidth);
        for (final TableColumn<MistakeFields, String> column : List.of(moveColumn, lineColumn, errorsColumn, lastColumn)) {
            table.getColumns().add(Widgets.sizeColumnToLabel(column));
        }
        // Keeps the line column filling the width the other three leave free, minus tablePadding.
        // For example, with a 640 table and the other columns at 90, 100 and 130, it gets 640 -
        // 340 = 300, and its minimum width keeps it at 150 or more.
        lineColumn.prefWidthProperty().bind(table.widthProperty().subtract(moveColumn.widthProperty().add(errorsColumn.widthProperty()).add(lastColumn.widthProperty()).add(tablePadding)));
        // Unconstrained resizing lets the bound width stand instead of the table redistributing
        // column widths itself.
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.setPrefSize(dialogWidth, dialogHeight);
        final Label empty = new Label(Messages.get("REPERTOIRE_MISTAKES_EMPTY"));
        empty.getStyleClass().add("panel-note");
        table.setPlaceholder(empty);
        table.getItems().setAll(mistakes);
        // Preselecting the first row enables Go at once. An empty list shows the placeholder label
        // instead.
        if (!mistakes.isEmpty()) {
            table.getSelectionModel().selectFirst();
        }
        VBox.setVgrow(table, Priority.ALWAYS);

        final Button go = Widgets.iconButton("M11.5 12a.5 .5 0 1 0 1 0a.5 .5 0 1 0 -1 0 M5 12a7 7 0 1 0 14 0a7 7 0 1 0 -14 0 M12 3l0 2 M3 12l2 0 M12 19l0 2 M19 12l2 0", "BUTTON_REPERTOIRE_FOCUS_GO", () -> select(RepertoireMistakesResult.MistakeAction.GO));
        final Button practice = Widgets.iconButton("M7 4v16l13 -8z", "BUTTON_REPERTOIRE_MISTAKES_PRACTICE", () -> select(RepertoireMistakesResult.MistakeAction.PRACTICE));
        // Go stays disabled while nothing is selected, so select never sends GO with a negative
        // index.
        go.disableProperty().bind(table.getSelectionModel().selectedIndexProperty().lessThan(0));
        // Practice ignores the selection and is disabled only when there is nothing to practise.
        practice.setDisable(mistakes.isEmpty());
        final HBox actionBar = new HBox(new Node[]{go, Widgets.spacer(), practice});
        actionBar.getStyleClass().add("form-inline");

        final Label intro = new Label(Messages.get("REPERTOIRE_MISTAKES_INTRO"));
        intro.setWrapText(true);
        intro.getStyleClass().add("panel-note");
        intro.setPrefWidth(dialogWidth);
        intro.setMaxWidth(Double.MAX_VALUE);
        intro.setMinHeight(Region.USE_PREF_SIZE);
        final VBox root = new VBox(new Node[]{intro, table, actionBar});
        root.getStyleClass().add("form-with-intro");

        final Dialog<ButtonType> mistakesDialog = new Dialog<ButtonType>();
        DialogScenes.styleDialog(mistakesDialog, owner, sourcePaths);
        mistakesDialog.setTitle(Messages.get("DIALOG_REPERTOIRE_MISTAKES_TITLE"));
        mistakesDialog.setResizable(true);
        mistakesDialog.getDialogPane().setContent(root);
        final ButtonType close = new ButtonType(Messages.get("DIALOG_REPERTOIRE_MISTAKES_CLOSE"), ButtonBar.ButtonData.OK_DONE);
        mistakesDialog.getDialogPane().getButtonTypes().setAll(close);
        this.dialog = mistakesDialog;
        return mistakesDialog;
    }

    /**
     * Records the chosen action and closes the dialog, which ends showAndWait in showMistakes. GO
     * carries the selected row index, which equals the index in the mistakes list, and PRACTICE
     * always carries -1.
     */
    private void select(final RepertoireMistakesResult.MistakeAction action) {
        this.result = new RepertoireMistakesResult(
                action,
                action == RepertoireMistakesResult.MistakeAction.GO ? table.getSelectionModel().getSelectedIndex() : -1);
        this.dialog.close();
    }

    private static TableColumn<MistakeFields, String> createColumn(final String titleKey, final Function<MistakeFields, String> value) {
        final TableColumn<MistakeFields, String> column = new TableColumn<MistakeFields, String>(Messages.get(titleKey));
        // Each cell gets a fixed read-only value computed from its row, so later changes inside a
        // MistakeFields object do not refresh text already shown.
        column.setCellValueFactory(cell -> (ObservableValue<String>) new ReadOnlyStringWrapper(value.apply(cell.getValue())));
        // Sorting is off so the displayed row order never drifts from the list order that the GO
        // index relies on.
        column.setSortable(false);
        column.setReorderable(false);
        return column;
    }
}
