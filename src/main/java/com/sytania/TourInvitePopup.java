/*
 * Shows a single non-modal invitation popup with three answer buttons, each passing its answer to
 * HelpActions.answerInvite. The instance is kept in the static active field. show builds and shows
 * it, places it, and then attaches one shared listener to the owner's position and size so it
 * follows the window; hide detaches that listener and hides the popup. The popup never hides
 * itself, so hide is the only way it goes away.
 */
package com.sytania;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;

/**
 * L'invito non modale al tour: un popup ancorato all'angolo basso a destra
 * della finestra, che segue la finestra quando si muove o si ridimensiona.
 */
final class TourInvitePopup {

    
    /**
     * Wrap width of both labels; the text also prefers it, so the invitation keeps a steady width.
     */
    private static final double WIDTH = 340.0;
    private static final double RIGHT_MARGIN = 16.0;
    /**
     * Distances from the owner's right and bottom edges that reposition keeps between them and the
     * popup.
     */
    private static final double BOTTOM_MARGIN = 44.0;

    /**
     * The invitation on screen or null; show does nothing while it is set.
     */
    private static TourInvitePopup active;

    private final Stage owner;
    private final Popup popup = new Popup();
    /**
     * A single instance is used for all four owner properties, so hide removes exactly what show
     * added.
     */
    private final ChangeListener<Number> repositionListener =
            (observable, oldValue, newValue) -> reposition();

    private TourInvitePopup(final Stage owner) {
        this.owner = owner;
        Label title = new Label(Messages.get("TOUR_INVITE_TITLE"));
        title.getStyleClass().add("tour-title");
        title.setWrapText(true);
        title.setMaxWidth(WIDTH);
        Label text = new Label(Messages.get("TOUR_INVITE_TEXT"));
        text.getStyleClass().add("tour-text");
        text.setWrapText(true);
        text.setMaxWidth(WIDTH);
        text.setPrefWidth(WIDTH);
        Button yes = Widgets.iconButton(null, "BUTTON_TOUR_INVITE_YES",
                () -> HelpActions.answerInvite(HelpActions.InviteAnswer.YES));
        Button later = Widgets.iconButton(null, "BUTTON_TOUR_INVITE_LATER",
                () -> HelpActions.answerInvite(HelpActions.InviteAnswer.LATER));
        Button no = Widgets.iconButton(null, "BUTTON_TOUR_INVITE_NO",
                () -> HelpActions.answerInvite(HelpActions.InviteAnswer.NO));
        // i pulsanti non prendono il focus: la risposta si sceglie col mouse
        yes.setFocusTraversable(false);
        later.setFocusTraversable(false);
        no.setFocusTraversable(false);
        HBox commands = new HBox(yes, later, no);
        commands.getStyleClass().add("tour-commands");
        VBox box = new VBox(title, text, commands);
        box.getStyleClass().addAll("tour-box", "tour-invite");
        popup.getContent().add(box);
        // l'invito non si chiude da solo ne' con ESC
        popup.setAutoHide(false);
        popup.setHideOnEscape(false);
        popup.setAutoFix(false);
    }

    static void show(final Stage owner) {
        if (active != null || !owner.isShowing()) {
            return;
        }
        TourInvitePopup popupNew = new TourInvitePopup(owner);
        active = popupNew;
        // un popup ha la scena propria: si ereditano i fogli di stile della
        // finestra
        popupNew.popup.getScene().getStylesheets().setAll(owner.getScene().getStylesheets());
        popupNew.popup.show(owner);
        // Placed after show, because reposition subtracts the popup's own width and height, which
        // are set only once it is showing.
        popupNew.reposition();
        owner.xProperty().addListener(popupNew.repositionListener);
        owner.yProperty().addListener(popupNew.repositionListener);
        owner.widthProperty().addListener(popupNew.repositionListener);
        owner.heightProperty().addListener(popupNew.repositionListener);
    }

    static boolean isShowing() {
        return active != null;
    }

    
    static void hide() {
        // active is cleared before the null check, so a second call finds nothing and returns.
        TourInvitePopup current = active;
        active = null;
        if (current == null) {
            return;
        }
        current.owner.xProperty().removeListener(current.repositionListener);
        current.owner.yProperty().removeListener(current.repositionListener);
        current.owner.widthProperty().removeListener(current.repositionListener);
        current.owner.heightProperty().removeListener(current.repositionListener);
        current.popup.hide();
    }

    private void reposition() {
        // With the owner at x 100 and 1000 wide, and a popup 372 wide, x = 100 + 1000 - 372 - 16 =
        // 712; y follows the same rule with the bottom margin.
        popup.setX(owner.getX() + owner.getWidth() - popup.getWidth() - RIGHT_MARGIN);
        popup.setY(owner.getY() + owner.getHeight() - popup.getHeight()
                - BOTTOM_MARGIN);
    }

}
