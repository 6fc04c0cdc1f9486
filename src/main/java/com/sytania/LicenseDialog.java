/*
 * Shows the license state and offers license-request creation and license-file loading, in two
 * modes: activation, whose close button exits, and plain viewing over a window. buildDialog
 * assembles the rows and wires the buttons to requestLicense, openLicenseFile and retry, which all
 * delegate the work to LicenseService. These handlers share mutable state: owner is swapped for
 * the dialog's own window once it is shown, so choosers and alerts open over it. Closing actions
 * record loadedName or retryRequested, which the static entry points read after showAndWait
 * returns. buildDialog must run first, because the handlers close the dialog it stores.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Modal dialog showing the license status, the license details and the machine ID, with the section used to
 * create a license request and the button to open a license file.
 * <p>
 * In activation mode the close button exits and, when available, retry and save-logs buttons are shown.
 * All the actions triggered on the dialog buttons are implemented by {@link LicenseService}.
 */
public final class LicenseDialog {

    /**
     * Chooses the exit text, the retry and save-logs buttons, the success alert and the keys of
     * the open section.
     */
    private final boolean activation;
    private final License2 license;
    private final TextField nameField = new TextField();
    private final TextField emailField = new TextField();

    /**
     * Set by buildDialog; retry and openLicenseFile close it.
     */
    private Dialog<ButtonType> dialog;
    private Window owner;
    private List<String> styleSheets;
    /** Name of the licensee read from the opened license file. */
    private String loadedName;
    private final Consumer<Window> onActivated;
    /**
     * Set only by retry, just before the dialog closes.
     */
    private boolean retryRequested;

    LicenseDialog(boolean activation, License2 license, Consumer<Window> onActivated) {
        this.activation = activation;
        this.license = license;
        this.onActivated = onActivated;
    }

    /**
     * Opens the dialog in activation mode (blocking). Returns whether a license file has been loaded or a
     * retry has been requested.
     */
    public static boolean showActivation(License2 license, List<String> styleSheets, Consumer<Window> onActivated) {
        // onActivated doubles as the save-logs action and also enables the retry row.
        LicenseDialog controller = new LicenseDialog(true, license, onActivated);
        Dialog<ButtonType> activationDialog = controller.buildDialog(null, styleSheets);
        // Replaces the onShown handler installed by buildDialog with one doing the same
        // assignment, since owner was null when the dialog was built.
        activationDialog.setOnShown(_ -> controller.owner = activationDialog.getDialogPane().getScene().getWindow());
        activationDialog.showAndWait();
        // False when the user simply exits with the close button.
        return controller.loadedName != null || controller.retryRequested;
    }

    /** Opens the dialog over the given window, persisting the licensee name when a license file has been loaded. */
    public static void showLicense(License2 license, Window window, List<String> styleSheets) {
        LicenseDialog controller = new LicenseDialog(false, license, null);
        controller.buildDialog(window, styleSheets).showAndWait();
        if (controller.loadedName != null) {
            // The name is persisted only on this path; showActivation leaves loadedName to its
            // return value.
            PlayerNames.setDefaultPlayerName(controller.loadedName);
        }
    }

    /** Builds the dialog with the license status, the license details, the machine ID and, when needed, the
     * section used to create a license request, together with the button to open a license file.
     */
    Dialog<ButtonType> buildDialog(Window owner, List<String> styleSheets) {
        this.styleSheets = styleSheets;

        LicenseDetails details = license.details();
        GridPane grid = new GridPane();
        grid.getStyleClass().add("form");
        // The status takes both columns of row 0; each helper returns the next free row, so row
        // always points just past the last added content.
        grid.add(statusLabel(), 0, 0, 2, 1);

        int row = 1;
        // Detail rows are skipped when details are null or empty; the machine ID row is always
        // added.
        if (details != null && !details.isEmpty()) {
            row = addValueRow(grid, row, "LICENSE_HOLDER", details.name());
            row = addValueRow(grid, row, "LICENSE_EMAIL", details.email());
            row = addValueRow(grid, row, "LICENSE_VERSION", LicenseService.versionOf(details));
        }

        row = addValueRow(grid, row, "LICENSE_MACHINE_ID", LicenseService.machineId(license));

        if (activation && onActivated != null && LicenseService.canRetry(license)) {
            // The save-logs lambda reads this.owner when clicked, so it gets the shown dialog's
            // window, not the null passed at build time.
            HBox activationButtons = new HBox(
                    Widgets.iconButton(null, "BUTTON_LICENSE_RETRY", this::retry),
                    Widgets.iconButton(null, "BUTTON_LICENSE_SAVE_LOGS",
                            () -> onActivated.accept(this.owner)));
            activationButtons.getStyleClass().add("dialog-buttons");
            grid.add(activationButtons, 0, row++, 2, 1);
        }

        if (LicenseService.canRequest(license)) {
            row = addHintSection(grid, row, "LICENSE_REQUEST_SECTION", "LICENSE_REQUEST_HELP");

            Hyperlink privacy = new Hyperlink(Messages.get("LICENSE_PRIVACY_LINK"));
            // Failures while opening the link go to ErrorSink instead of an alert.
            privacy.setOnAction(_ -> LicenseService.open(ErrorSink::report));
            grid.add(privacy, 0, row++, 2, 1);

            nameField.setTextFormatter(Widgets.maxLengthFormatter(40));
            nameField.setPrefColumnCount(28);
            emailField.setTextFormatter(Widgets.maxLengthFormatter(60));
            emailField.setPrefColumnCount(28);
            // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the fields stay at their
            // 28-column width instead of stretching across the grid.
            nameField.setMaxWidth(Double.NEGATIVE_INFINITY);
            emailField.setMaxWidth(Double.NEGATIVE_INFINITY);

            grid.addRow(row++, Widgets.formLabel("LICENSE_NAME"), nameField);
            grid.addRow(row++, Widgets.formLabel("LICENSE_EMAIL"), emailField);

            Button requestButton = Widgets.iconButton(null, "BUTTON_LICENSE_CREATE_REQUEST", this::requestLicense);
            requestButton.setDisable(!LicenseService.actionsEnabled(license));
            grid.add(requestButton, 1, row++);

            // A previously saved request, if any, prefills both fields.
            LicenseDetails saved = LicenseService.savedRequest(license);
            if (saved != null) {
                Widgets.setTextSkippingFormatter(nameField, saved.name());
                Widgets.setTextSkippingFormatter(emailField, saved.email());
            }
        }

        // Title and hint depend on the license and on activation mode.
        row = addHintSection(grid, row, LicenseService.openSectionTitleKey(license, activation),
                LicenseService.openSectionHintKey(license, activation));

        Button openLicenseButton = Widgets.iconButton(null, "BUTTON_LICENSE_OPEN", this::openLicenseFile);
        openLicenseButton.setDisable(!LicenseService.actionsEnabled(license));
        // The open button is always added last, spanning both columns.
        grid.add(openLicenseButton, 0, row, 2, 1);

        dialog = new Dialog<>();
        DialogScenes.styleDialog(dialog, owner, styleSheets);
        dialog.setTitle(Messages.get("DIALOG_LICENSE_TITLE"));
        dialog.getDialogPane().setContent(new VBox(grid));

        // CANCEL_CLOSE: closing this way sets neither loadedName nor retryRequested.
        ButtonType closeButton = new ButtonType(
                Messages.get(activation ? "BUTTON_LICENSE_EXIT" : "BUTTON_LICENSE_CLOSE"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(closeButton);

        this.owner = owner;
        dialog.setOnShown(_ -> this.owner = dialog.getDialogPane().getScene().getWindow());
        return dialog;
    }

    /** Adds a value row with a form-aligned label and its value read-only label, returning the next row. */
    private static int addValueRow(GridPane grid, int row, String key, String value) {
        // The value goes through StringLib.safe before becoming the label text.
        Label valueLabel = new Label(StringLib.safe(value));
        valueLabel.getStyleClass().add("license-value");
        grid.addRow(row, Widgets.formLabel(key), valueLabel);
        return row + 1;
    }

    /** Adds a form group, starting with a separator, and returning the next row. */
    private int addHintSection(GridPane grid, int row, String titleKey, String hintKey) {
        // Uses three rows; starting at row 5, the separator takes 5, the title 6, the hint 7, and
        // 8 is returned.
        grid.add(new Separator(), 0, row++, 2, 1);
        Label title = new Label(Messages.get(titleKey));
        title.getStyleClass().add("form-group-title");
        grid.add(title, 0, row++, 2, 1);
        // The hint's EMAIL placeholder is filled with LicenseService.contactEmail().
        Label hint = new Label(Messages.getWithParams(hintKey, Map.of("EMAIL", LicenseService.contactEmail())));
        hint.setWrapText(true);
        hint.setMaxWidth(560);
        hint.getStyleClass().add("form-hint");
        grid.add(hint, 0, row++, 2, 1);
        return row;
    }

    /** Status label shown at the top of the dialog. */
    private Label statusLabel() {
        Label label = new Label(LicenseService.statusText(license));
        label.setWrapText(true);
        label.setMaxWidth(560);
        // The style class reflects license.isValid(), so only a valid license gets the valid
        // styling.
        label.getStyleClass().add(license.isValid() ? "license-status-valid" : "license-status");
        return label;
    }

    /** Validates the request data and asks where to save the license request file. */
    private void requestLicense() {
        // The trimmed values are used both for validation and for the request itself.
        String name = nameField.getText().trim();
        String email = emailField.getText().trim();

        ErrorTracker errors = new ErrorTracker();
        for (FieldCondition<LicenseService.LicenseField> condition : LicenseService.check(name, email)) {
            TextField field = condition.field() == LicenseService.LicenseField.NAME ? nameField : emailField;
            errors.addError(field, false, condition.messageKey(), condition.messageParams());
        }
        // Returns early when any field is invalid, after the errors are shown over the current
        // owner.
        if (!errors.showErrors(owner, styleSheets)) {
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle(Messages.get("DIALOG_LICENSE_REQUEST_SAVE_TITLE"));
        chooser.setInitialDirectory(LicenseService.requestDirectory());
        chooser.setInitialFileName(LicenseService.requestFileName(license));
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(Messages.get("LICENSE_REQUEST_FILES"), "*.ldreq"),
                new FileChooser.ExtensionFilter(Messages.get("LICENSE_ALL_FILES"), "*.*"));
        // Null when the user cancels the save dialog.
        File innerfile = chooser.showSaveDialog(owner);
        if (innerfile == null) {
            return;
        }

        LicenseService.LicenseResult result = LicenseService.createRequest(license, name, email, innerfile);
        if (!result.success()) {
            // On failure only an error alert is shown and completeRequest is never reached.
            showAlert(Alert.AlertType.ERROR, result.messageKey(), result.params());
            return;
        }

        LicenseService.completeRequest(result, innerfile, ErrorSink::report);
    }

    /** Lets the user choose a license file, closing the dialog on success. In activation mode, the outcome is
     * also shown in an information alert.
     */
    private void openLicenseFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Messages.get("DIALOG_LICENSE_OPEN_TITLE"));
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(Messages.get("LICENSE_FILES"), "*.ldlic"),
                new FileChooser.ExtensionFilter(Messages.get("LICENSE_ALL_FILES"), "*.*"));
        File file = chooser.showOpenDialog(owner);
        if (file == null) {
            return;
        }

        LicenseService.LicenseResult result = LicenseService.openLicense(license, file, activation);
        if (!result.success()) {
            // Some failures carry no message key and end silently, leaving the dialog open.
            if (result.messageKey() != null) {
                showAlert(Alert.AlertType.ERROR, result.messageKey(), result.params());
            }
            return;
        }
        if (activation) {
            // Only activation mode reports success in an alert; otherwise the dialog just closes.
            showAlert(Alert.AlertType.INFORMATION, result.messageKey(), result.params());
        }
        // Map.get yields null when NAME is absent, and the callers would then treat the outcome as
        // no license loaded.
        loadedName = result.params().get("NAME");
        dialog.close();
    }

    /** Closes the dialog, recording that a retry has been requested. */
    private void retry() {
        // Set before closing so showActivation sees it once showAndWait returns.
        retryRequested = true;
        dialog.close();
    }

    private void showAlert(Alert.AlertType alertType, String format, Map<String, String> params) {
        // Uses whatever owner holds at call time, which is the dialog's window once it has been
        // shown.
        DialogScenes.showAlert(alertType, format, params, owner, styleSheets);
    }
}
