/*
 * Table cell that shows its string value with an error or ok icon chosen by the predicate on the
 * row item, and toggles the broken pseudo-class.
 */
package com.sytania;

import java.util.function.Predicate;

import javafx.scene.control.TableCell;

class StatusCell<T> extends TableCell<T, String> {
    final Predicate<T> predicate;

    /**
     * @param predicate tests whether the item of the row is broken
     */
    StatusCell(Predicate<T> predicate) {
        this.predicate = predicate;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        T rowItem = !empty && getTableRow() != null ? getTableRow().getItem() : null;
        setText(empty ? null : item);
        // The variable holds the predicate's result, true when the row is broken; it is false when
        // there is no row item.
        boolean defaultRow = rowItem != null && predicate.test(rowItem);
        // Rows with an item always get one of the two icons, while empty cells get none.
        setGraphic(rowItem == null ? null : Widgets.iconImage(
                defaultRow ? "TABLE_STATUS_ERROR" : "TABLE_STATUS_OK", 14.0));
        // Toggled on every update so a reused cell loses the pseudo-class when its new row is not
        // broken.
        pseudoClassStateChanged(TableCellFactories.brokenPseudoClass, defaultRow);
    }
}
