/*
 * Lets the user pick the piece for a pawn promotion in a small window that blocks only its owner.
 * One button per entry of promotionPieces shows that piece in the given color; pressing one stores
 * its kind and closes the window, and the stored value, -1 if nothing was chosen, is returned
 * after showAndWait.
 */
package com.sytania;

import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Modal window to choose the piece of a promotion: displays the four possible
 * pieces in the given color; choosing one closes the window. Esc and the window
 * close button close it without a choice.
 */
public final class PromotionDialog {

  /** Side of the images on the promotion buttons. */
  private static final int iconSize = 72;

  /** Possible promotion pieces, in the order displayed. */
  private static final int[] promotionPieces = {1, 2, 3, 4};

  private PromotionDialog() {}

  /**
   * Shows the modal window to choose the promotion piece.
   *
   * @param  color       color of the piece to promote
   * @param  owner       owning window, or {@code null}
   * @param  stylesheets sheets to apply to the scene of the window
   * @return the chosen piece kind, or {@code -1} if the window was closed without a choice
   */
  public static int choosePromotion(int color, Window owner, List<String> stylesheets) {
    Stage stage = new Stage();
    stage.initOwner(owner);
    // Window-modal, so only the owner is blocked while the choice is open.
    stage.initModality(Modality.WINDOW_MODAL);
    stage.setTitle(Messages.get("DIALOG_PIECE_PROMOTION_TITLE"));
    stage.setResizable(false);
    DialogScenes.centerStageOver(stage, owner);

    // Single-element array so the button lambdas can write the result; it stays -1 when the window
    // is closed by Esc or the close button.
    int[] choice = {-1};
    BrushImages brushImages = new BrushImages();
    // Fetch the pieces at the output pixel count so they stay sharp on HiDPI screens.
    double outputScale = owner == null ? 1.0 : owner.getOutputScaleX();
    HBox row = new HBox();
    row.getStyleClass().addAll("dialog-root", "promotion-dialog");
    for (int pieceType : promotionPieces) {
      ImageView icon =
          new ImageView(brushImages.imageFor(pieceType, color, (int) Math.round(iconSize * outputScale)));
      icon.setFitWidth(iconSize);
      icon.setFitHeight(iconSize);
      Button button = new Button(null, icon);
      button.getStyleClass().add("promotion-button");
      button.setOnAction(
          event -> {
            choice[0] = pieceType;
            stage.close();
          });
      row.getChildren().add(button);
    }

    Scene scene =
        DialogScenes.createWindowScene(stage, row, stylesheets, stage::close);
    // Esc closes the window without a choice.
    scene.setOnKeyPressed(
        event -> {
          if (event.getCode() == KeyCode.ESCAPE) {
            stage.close();
          }
        });
    stage.setScene(scene);
    // Blocks until a button, Esc or the close button closes the stage.
    stage.showAndWait();
    return choice[0];
  }
}
