/*
 * Table cell that shows its string value and adds the default icon when the predicate accepts the
 * row item.
 */
package com.sytania;

import java.util.function.Predicate;

import javafx.scene.control.TableCell;

class DefaultMarkerCell<T> extends TableCell<T, String> {
    final Predicate<T> predicate;

    /**
     * @param predicate tests whether the item of the row is default
     */
    DefaultMarkerCell(Predicate<T> predicate) {
        this.predicate = predicate;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // The row item is null for empty cells or cells not yet attached to a row, and then no
        // icon is shown.
        T rowItem = !empty && getTableRow() != null ? getTableRow().getItem() : null;
        setText(empty ? null : item);
        // The graphic is reset on every update, so a reused cell drops an icon from its previous
        // row.
        setGraphic(rowItem != null && predicate.test(rowItem) ?
                Widgets.iconImage("TABLE_DEFAULT", 14.0) : null);
    }
}
