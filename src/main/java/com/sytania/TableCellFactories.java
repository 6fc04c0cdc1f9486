/*
 * Supplies table-column cell factories that add an icon to a column's string value based on a
 * predicate over the whole row item. DefaultMarkerCell and StatusCell do the work, and StatusCell
 * also toggles the shared broken pseudo-class for styling.
 */
package com.sytania;

import java.util.function.Predicate;

import javafx.css.PseudoClass;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Reusable cell factories for the data tables of the application views.
 */
public final class TableCellFactories {

    /** Pseudo-class applied to a status cell whose row item is broken. */
    static final PseudoClass brokenPseudoClass = PseudoClass.getPseudoClass("broken");

    private static final double ICON_SIZE = 14.0;

    private TableCellFactories() {
    }

    /**
     * Marks the value cell with a "default" icon when the row item matches the given predicate.
     */
    public static <T> Callback<TableColumn<T, String>, TableCell<T, String>> defaultMarkerFactory(
            Predicate<T> isDefault) {
        // The table calls this callback whenever it needs a cell, so each cell is new but all of
        // them share the same predicate.
        return _ -> new DefaultMarkerCell<>(isDefault);
    }

    /**
     * Shows a status icon in the value cell, selected as error or ok status by the given predicate applied
     * to the row item.
     */
    public static <T> Callback<TableColumn<T, String>, TableCell<T, String>> statusFactory(
            Predicate<T> isBroken) {
        // Same pattern: every StatusCell created tests rows with isBroken.
        return _ -> new StatusCell<>(isBroken);
    }
}
