/*
 * Gathers validation failures over one pass through chained addError calls, then showErrors
 * reports them all at once. Only the first failure's message key, arguments and control are kept,
 * while every failing control is collected for marking. Marking sets an error CSS pseudo-class and
 * attaches a one-time clear listener. A flag in the control's properties map keeps repeated
 * marking, including direct calls from other forms, from stacking listeners. A tracker keeps its
 * state between calls, so a new one is needed for each validation pass.
 */
package com.sytania;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.css.PseudoClass;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

/**
 * Collects validation errors from a dialog form and, on {@link #showErrors}, marks
 * each offending field via a CSS pseudo-class then displays the first error in an
 * error alert and focuses the first bad field. The pseudo-class is removed
 * automatically when that field's value changes.
 */
public final class ErrorTracker {

    private static final PseudoClass ERROR_PSEUDO_CLASS = PseudoClass.getPseudoClass("error");
    /**
     * Key under which a control's properties map records that its clear listener is already
     * attached.
     */
    private static final String TAG_KEY = ErrorTracker.class.getSimpleName();

    /**
     * Gates the first-error fields: once any error is recorded they are never overwritten, even
     * when that first control was null.
     */
    private boolean noErrors = true;
    private String message;
    private Map<String, String> messageArgs;
    private Control firstControl;
    private final List<Control> errorControls = new ArrayList<>();

    /**
     * Records an error for {@code control} unless {@code condition} holds; the first
     * recorded error wins both the message and the focused field.
     *
     * @param control   the offending field, or null
     * @param condition true when the field is valid, so no error is recorded
     * @param key       the error message key
     * @param args      placeholder values for the message (nullable)
     * @return this tracker for chaining
     */
    public ErrorTracker addError(Control control, boolean condition, String key, Map<String, String> args) {
        if (condition) {
            return this;
        }
        if (noErrors) {
            this.message = key;
            this.messageArgs = args;
            this.firstControl = control;
        }
        noErrors = false;
        // Keeps one entry per control in first-recorded order, so repeated failures on a field
        // mark it only once.
        if (control != null && !errorControls.contains(control)) {
            errorControls.add(control);
        }
        return this;
    }

    /**
     * Reveals the tracked errors. When none have been recorded this is a silent no-op
     * that returns {@code true}; otherwise it marks every offending field with the
     * error pseudo-class, shows the first message in an error alert and focuses the
     * first offending field.
     *
     * @param stage the window that owns the error alert
     * @param names passed on to the alert
     * @return true when the form is valid (no errors were shown), false when errors
     *         were shown
     */
    public boolean showErrors(Window stage, List<String> names) {
        if (noErrors) {
            return true;
        }
        for (Control control : errorControls) {
            markInvalid(control);
        }
        DialogScenes.showAlert(Alert.AlertType.ERROR, message, messageArgs, stage, names);
        // Focus follows the first recorded error only; if that error had no control, nothing is
        // focused even when later errors had one.
        if (firstControl != null) {
            firstControl.requestFocus();
        }
        return false;
    }

    // Sets the error pseudo-class on the field and, once per field, attaches a listener
    // that clears it whenever the field's value changes.
    static void markInvalid(Control control) {
        control.pseudoClassStateChanged(ERROR_PSEUDO_CLASS, true);
        // A control gets at most one clear-listener, however often it is marked.
        if (control.getProperties().putIfAbsent(TAG_KEY, Boolean.TRUE) != null) {
            return;
        }
        // Any text change clears the mark, including text set by code, and the listener is never
        // removed.
        if (control instanceof TextInputControl textField) {
            textField.textProperty().addListener((observable, oldValue, newValue) ->
                    control.pseudoClassStateChanged(ERROR_PSEUDO_CLASS, false));
        } else if (control instanceof ComboBoxBase<?> comboBox) {
            comboBox.valueProperty().addListener((observable, oldValue, newValue) ->
                    control.pseudoClassStateChanged(ERROR_PSEUDO_CLASS, false));
            // An editable combo box or date picker is also cleared when its editor text changes.
            TextField editor = control instanceof ComboBox<?> editable ? editable.getEditor()
                    : control instanceof DatePicker picker ? picker.getEditor() : null;
            // Non-editable combo boxes and pickers clear only on a value change; other
            // ComboBoxBase types get no editor listener at all.
            if (comboBox.isEditable() && editor != null) {
                editor.textProperty().addListener((observable, oldValue, newValue) ->
                        control.pseudoClassStateChanged(ERROR_PSEUDO_CLASS, false));
            }
        }
    }
}
