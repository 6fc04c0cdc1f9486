/*
 * Gives dialogs and secondary stages an undecorated, styled window with its own title bar. The
 * title bar shows the bound title, drags the window and closes it through a supplied action.
 * styleDialog is the core: createAlert, showAlert, confirm, confirmWithDefault and
 * Controls.createDialog all pass through it, while createWindowScene does the same job for plain
 * Stages. Several steps hook DIALOG_SHOWN or onShown because a dialog's scene and window exist
 * only once it is shown. Alert messages, titles and button labels are looked up through Messages
 * under keys that begin with "DIALOG_".
 */
package com.sytania;

import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public final class DialogScenes {

    /**
     * Caps the preferred width of an alert's message, so long text wraps instead of widening the
     * alert.
     */
    private static final double MAX_MESSAGE_WIDTH = 560;

    private DialogScenes() {
    }

    /**
     * Must run before the dialog is shown, because JavaFX allows initOwner and initStyle only on a
     * window that has not yet been shown. A null owner leaves the dialog without an owner. The
     * given stylesheets replace any the pane already had.
     */
    public static void styleDialog(Dialog<?> dialog, Window owner, List<String> stylesheets) {
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.initStyle(StageStyle.UNDECORATED);
        DialogPane pane = dialog.getDialogPane();
        pane.getStylesheets().setAll(stylesheets);
        pane.getStyleClass().add("dialog-window");
        // For alerts of any type other than NONE, the built-in graphic and content are replaced by
        // a row holding the icon for the type and a wrapping label. The label's text is copied
        // from the alert's content text at this point.
        if (dialog instanceof Alert alert && alert.getAlertType() != Alert.AlertType.NONE) {
            Label message = new Label(alert.getContentText()) {
                @Override
                protected double computePrefWidth(double height) {
                    // Takes the smaller of the natural width and the cap. A message 900 wide gets
                    // 560 and wraps, while a message 200 wide keeps 200.
                    return Math.min(super.computePrefWidth(height), MAX_MESSAGE_WIDTH);
                }
            };
            message.setWrapText(true);
            message.getStyleClass().add("dialog-message");
            HBox content = new HBox(createAlertIcon(alert.getAlertType()), message);
            content.getStyleClass().add("dialog-message-row");
            HBox.setHgrow(message, Priority.ALWAYS);
            // Clearing the graphic keeps the default alert graphic from appearing beside the
            // custom icon.
            pane.setGraphic(null);
            pane.setContent(content);
        }
        // The close button calls cancelDialog instead of closing the window outright, so the
        // dialog's result is its cancel button, just as if that button had been pressed.
        pane.setHeader(createTitleBar(dialog.titleProperty(), () -> cancelDialog(dialog), pane));
        // As an event filter, this runs before the focused control sees the key. Escape is taken
        // over only when focus is in a text input that has a TextFormatter. There it is consumed
        // and cancels the dialog. In every other case Escape is left to normal handling.
        pane.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE
                    && pane.getScene() != null
                    && pane.getScene().getFocusOwner() instanceof TextInputControl textBox
                    && textBox.getTextFormatter() != null) {
                event.consume();
                cancelDialog(dialog);
            }
        });
        dialog.addEventHandler(DialogEvent.DIALOG_SHOWN, event -> {
            // A resizer is added only to resizable dialogs whose window is a Stage. Its minimum
            // size is the pane's own minimum width and height, where -1 means the size is computed
            // without a constraint on the other dimension.
            if (dialog.isResizable() && pane.getScene().getWindow() instanceof Stage stage) {
                WindowResizer resizer = new WindowResizer(stage,
                        () -> pane.minWidth(-1),
                        () -> pane.minHeight(-1),
                        () -> true,
                        () -> {
                        });
                resizer.install(pane.getScene());
            }
        });
    }

    /**
     * The same close action serves the title bar button and operating-system close requests. Those
     * requests are consumed, so the stage closes only if close hides it. As with styleDialog, this
     * must be called before the stage is shown, because of initStyle. content gets all the extra
     * height below the title bar.
     */
    public static Scene createWindowScene(Stage stage,
            Parent content,
            List<String> stylesheets,
            Runnable close) {
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setOnCloseRequest(event -> {
            event.consume();
            close.run();
        });
        VBox root = new VBox();
        root.getStyleClass().add("dialog-window");
        Node titleBar = createTitleBar(stage.titleProperty(), close, root);
        VBox.setVgrow(content, Priority.ALWAYS);
        root.getChildren().addAll(titleBar, content);
        Scene scene = new Scene(root);
        scene.getStylesheets().setAll(stylesheets);
        return scene;
    }

    /**
     * The position is set in onShown because the dialog's size is known only then. For example,
     * with the parent at x 100 and width 800 and the dialog 400 wide, x becomes 100 + (800 - 400)
     * / 2 = 300. A null parent leaves the position alone. Setting onShown replaces any earlier
     * onShown handler.
     */
    public static void centerStageOver(Stage dialog, Window parent) {
        if (parent != null) {
            dialog.setOnShown(event -> {
                dialog.setX(parent.getX() + (parent.getWidth() - dialog.getWidth()) / 2);
                dialog.setY(parent.getY() + (parent.getHeight() - dialog.getHeight()) / 2);
            });
        }
    }

    public static void keepDialogOnScreen(Dialog<?> dialog) {
        // Clamps once when shown and again on every later change in width or height. Moving the
        // window does not trigger it, so dragging a window off screen is not undone until its size
        // changes.
        dialog.addEventHandler(DialogEvent.DIALOG_SHOWN, event -> {
            Window window = dialog.getDialogPane().getScene().getWindow();
            window.widthProperty().addListener(observable -> clampWindowToScreen(window));
            window.heightProperty().addListener(observable -> clampWindowToScreen(window));
            clampWindowToScreen(window);
        });
    }

    private static void clampWindowToScreen(Window window) {
        // Before layout, the window's position or size can still be NaN, and clamping then would
        // write NaN bounds.
        if (Double.isNaN(window.getX())
                || Double.isNaN(window.getY())
                || Double.isNaN(window.getWidth())
                || Double.isNaN(window.getHeight())) {
            return;
        }
        // A stage with an owner is clamped to the screen under its owner, not the screen it is
        // currently on.
        Rectangle2D bounds = getScreenBounds(window instanceof Stage stage && stage.getOwner() != null
                ? stage.getOwner()
                : window);
        WindowBounds clamped = WindowBounds.fitToScreen(
                window.getX(),
                window.getY(),
                window.getWidth(),
                window.getHeight(),
                bounds.getMinX(),
                bounds.getMinY(),
                bounds.getWidth(),
                bounds.getHeight());
        // Setting width or height fires the listeners added in keepDialogOnScreen and runs this
        // method again. Comparing first means a value already in place is not written again. The
        // size is fixed before the position.
        if (clamped.width() != window.getWidth()) {
            window.setWidth(clamped.width());
        }
        if (clamped.height() != window.getHeight()) {
            window.setHeight(clamped.height());
        }
        if (clamped.x() != window.getX()) {
            window.setX(clamped.x());
        }
        if (clamped.y() != window.getY()) {
            window.setY(clamped.y());
        }
    }

    /**
     * Uses the first screen that the window's rectangle overlaps, or the primary screen when it
     * overlaps none, for example when it lies wholly off screen. Visual bounds leave out areas
     * such as taskbars.
     */
    private static Rectangle2D getScreenBounds(Window window) {
        List<Screen> screens = Screen.getScreensForRectangle(window.getX(),
                window.getY(),
                window.getWidth(),
                window.getHeight());
        Screen screen = screens.isEmpty() ? Screen.getPrimary() : screens.getFirst();
        return screen.getVisualBounds();
    }

    public static void runAfterShown(Dialog<?> dialog, Runnable task) {
        // runLater delays the task until after the DIALOG_SHOWN handlers have returned, so it sees
        // the dialog fully shown.
        dialog.addEventHandler(DialogEvent.DIALOG_SHOWN, event -> Platform.runLater(task));
    }

    public static void showAlert(Alert.AlertType type,
            String key,
            Map<String, String> values,
            Window owner,
            List<String> stylesheets) {
        // Blocks until the alert is closed.
        createAlert(type, key, values, owner, stylesheets).showAndWait();
    }

    public static void showAlertForResult(AlertMessage result, Window owner, List<String> stylesheets) {
        // A warning result gets a WARNING alert, and any other result gets an ERROR alert.
        showAlert(result.isWarning() ? Alert.AlertType.WARNING : Alert.AlertType.ERROR,
                result.key(),
                result.params(),
                owner,
                stylesheets);
    }

    public static boolean confirm(String key, Map<String, String> values, Window owner, List<String> stylesheets) {
        return confirmWithDefault(key, values, false, owner, stylesheets);
    }

    /**
     * The OK label comes from DIALOG_<key>_CONFIRM when that message exists, and from DIALOG_OK
     * otherwise. With destructiveDefault true, Enter activates Cancel instead of OK. The method
     * returns true only when OK was chosen. Any other close, including an empty result, counts as
     * Cancel and returns false.
     */
    public static boolean confirmWithDefault(String key,
            Map<String, String> values,
            boolean destructiveDefault,
            Window owner,
            List<String> stylesheets) {
        Alert dialog = createAlert(Alert.AlertType.CONFIRMATION, key, values, owner, stylesheets);
        String okKey = "DIALOG_" + key + "_CONFIRM";
        ButtonType ok = new ButtonType(Messages.get(Messages.hasMessage(okKey) ? okKey : "DIALOG_OK"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(Messages.get("DIALOG_CANCEL"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getButtonTypes().setAll(ok, cancel);
        if (destructiveDefault) {
            ((Button) dialog.getDialogPane().lookupButton(ok)).setDefaultButton(false);
            ((Button) dialog.getDialogPane().lookupButton(cancel)).setDefaultButton(true);
        }
        return dialog.showAndWait().orElse(cancel) == ok;
    }

    /**
     * The message is DIALOG_<key> with values filled in, and the title is DIALOG_<key>_TITLE when
     * that message exists, or empty otherwise. Header text is cleared, and styleDialog runs last
     * because it reads the content text set by the constructor.
     */
    static Alert createAlert(Alert.AlertType type,
            String key,
            Map<String, String> values,
            Window owner,
            List<String> stylesheets) {
        Alert alert = new Alert(type, Messages.getWithParams("DIALOG_" + key, values));
        alert.setTitle(Messages.hasMessage("DIALOG_" + key + "_TITLE") ? Messages.get("DIALOG_" + key + "_TITLE") : "");
        alert.setHeaderText(null);
        styleDialog(alert, owner, stylesheets);
        return alert;
    }

    /**
     * window can be any node in the target window. The window is looked up again on each mouse
     * event, because the node may have no scene when the bar is created. The close button is kept
     * out of the focus traversal order.
     */
    private static Node createTitleBar(ObservableValue<String> title,
            Runnable close,
            Node window) {
        Label titleLabel = new Label();
        titleLabel.textProperty().bind(title);
        titleLabel.getStyleClass().add("dialog-title");
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        SVGPath icon = Icons.createIcon("M0 0l10 10 M10 0l-10 10", "window-glyph");
        Button closeButton = new Button(null, icon);
        closeButton.getStyleClass().addAll("window-button", "close-button", "dialog-close");
        closeButton.setFocusTraversable(false);
        closeButton.setOnAction(event -> close.run());
        HBox bar = new HBox(titleLabel, closeButton);
        bar.getStyleClass().add("dialog-title-bar");
        bar.setAlignment(Pos.CENTER_LEFT);
        // Shared by the press and drag handlers. It holds the pointer's offset from the window's
        // top-left corner. A press at screen x 500 on a window at x 300 stores 200, and a drag to
        // 650 then moves the window to x 450.
        double[] pressed = new double[2];
        bar.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            Window stage = window.getScene() == null ? null : window.getScene().getWindow();
            if (stage != null && event.getButton() == MouseButton.PRIMARY) {
                pressed[0] = event.getScreenX() - stage.getX();
                pressed[1] = event.getScreenY() - stage.getY();
            }
        });
        bar.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
            Window stage = window.getScene() == null ? null : window.getScene().getWindow();
            // Drags whose target is a Button are ignored, so pressing the close button never moves
            // the window.
            if (stage != null
                    && event.getButton() == MouseButton.PRIMARY
                    && !(event.getTarget() instanceof Button)) {
                stage.setX(event.getScreenX() - pressed[0]);
                stage.setY(event.getScreenY() - pressed[1]);
            }
        });
        return bar;
    }

    /**
     * Picks the first button type with cancel-style data. If there is none and the dialog has
     * exactly one button, that button is used. Firing the button runs the dialog's normal result
     * and close handling, while a disabled button leads to a plain close. With several buttons and
     * none of them cancel-style, nothing happens.
     */
    private static void cancelDialog(Dialog<?> dialog) {
        DialogPane pane = dialog.getDialogPane();
        ButtonType cancel = null;
        for (ButtonType buttonType : pane.getButtonTypes()) {
            if (buttonType.getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE
                    || buttonType.getButtonData().isCancelButton()) {
                cancel = buttonType;
                break;
            }
        }
        if (cancel == null && pane.getButtonTypes().size() == 1) {
            cancel = pane.getButtonTypes().getFirst();
        }
        if (cancel != null && pane.lookupButton(cancel) instanceof Button button) {
            if (button.isDisabled()) {
                dialog.close();
            } else {
                button.fire();
            }
        }
    }

    private static Node createAlertIcon(Alert.AlertType type) {
        // Each type gets its own style class. ERROR and NONE fall to the default branch, but
        // styleDialog never calls this for NONE.
        SVGPath icon = switch (type) {
            case INFORMATION -> Icons.createIcon("M3 12a9 9 0 1 0 18 0a9 9 0 0 0 -18 0 M12 9h.01 M11 12h1v4h1", "dialog-icon-information");
            case CONFIRMATION -> Icons.createIcon("M3 12a9 9 0 1 0 18 0a9 9 0 0 0 -18 0 M12 16v.01 M12 13a2 2 0 0 0 .914 -3.782a1.98 1.98 0 0 0 -2.414 .483", "dialog-icon-confirmation");
            case WARNING -> Icons.createIcon("M12 9v4 M10.363 3.591l-8.106 13.534a1.914 1.914 0 0 0 1.636 2.871h16.214a1.914 1.914 0 0 0 1.636 -2.87l-8.106 -13.536a1.914 1.914 0 0 0 -3.274 0z M12 16h.01", "dialog-icon-warning");
            default -> Icons.createIcon("M12 12m-9 0a9 9 0 1 0 18 0a9 9 0 1 0 -18 0 M10 10l4 4m0 -4l-4 4", "dialog-icon-error");
        };
        return icon;
    }
}
