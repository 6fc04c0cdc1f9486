/*
 * Lets the user edit a chess position by hand and forwards every edit to the SimulatedEboard
 * instead of changing the board locally. A brush is picked from a toggle grid with one button per
 * piece type and color, plus clear, remove and command brushes. Clicks on squares go through
 * onSquareClicked according to the current brushType and brushColor, while pieces moved on the
 * board go to dropPieceAt. The shown position only changes when setPosition is called, and
 * onSquareClicked reads the last position given there to decide between adding and removing.
 * Hiding the window stops the controller.
 */
package com.sytania;

import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Piece;
import it.chesslab.chessboard.Position;
import it.chesslab.chessboard.SimplePosition;

import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Dialog that simulates an Eboard: the user edits a position by clicking
 * squares with the selected brush and every change is sent to the controller.
 */
final class EboardSimulationDialog extends Stage {

    private static final double BOARD_SIZE = 420;
    private static final int BRUSH_SIZE = 40;
    /**
     * Negative codes keep the three non-piece brushes apart from the piece type codes 0 to 5 in
     * PIECE_TYPES, since brushType holds either kind.
     */
    private static final int EMPTY_BRUSH = -10;
    private static final int REMOVE_BRUSH = -11;
    private static final int COMMAND_BRUSH = -12;
    private static final int[] PIECE_TYPES = {0, 1, 2, 3, 4, 5};

    private final SimulatedEboard controller;
    private final BoardView boardView = new BoardView(false);

    /**
     * Last position passed to setPosition; onSquareClicked reads it to see what occupies a square,
     * and the dialog's own edits never change it.
     */
    private SimplePosition position = new SimplePosition();
    /**
     * Starts as EMPTY_BRUSH to match the clear brush selected in the constructor, because
     * setSelected there does not fire the button's action.
     */
    private int brushType = EMPTY_BRUSH;
    private int brushColor = 0;

    EboardSimulationDialog(SimulatedEboard controller, Stage owner) {
        this.controller = controller;
        initOwner(owner);
        setTitle(Messages.get("DIALOG_EBOARD_SIMULATION_TITLE"));

        boardView.setPrefSize(BOARD_SIZE, BOARD_SIZE);
        boardView.setMinSize(BOARD_SIZE, BOARD_SIZE);
        boardView.setMaxSize(BOARD_SIZE, BOARD_SIZE);
        boardView.setMoveValidator(this::dropPieceAt);

        ToggleGroup group = new ToggleGroup();
        BrushImages brushImages = new BrushImages();
        // Images are built at the owner's output scale and fitted back to BRUSH_SIZE, e.g. at
        // scale 1.5 a 60 pixel image is drawn in a 40 unit button.
        int iconSize = (int) Math.round(BRUSH_SIZE * owner.getOutputScaleX());
        GridPane brushes = new GridPane();
        brushes.getStyleClass().add("brushes");
        // Rows follow PIECE_TYPES and columns follow color, so type 3 with color 1 lands at column
        // 1, row 3; the row after the last piece row holds the clear and remove brushes.
        for (int row = 0; row < PIECE_TYPES.length; row++) {
            for (int color = 0; color < 2; color++) {
                Image image = brushImages.imageFor(PIECE_TYPES[row], color, iconSize);
                ToggleButton brush = createBrushButton(group, new ImageView(image), null,
                        PIECE_TYPES[row], color);
                brushes.add(brush, color, row);
            }
        }
        ToggleButton clearBrush = createBrushButton(group,
                new ImageView(BrushImages.controlIcon(false, iconSize)),
                null, EMPTY_BRUSH, 0);
        brushes.add(clearBrush, 0, PIECE_TYPES.length);
        ToggleButton removeBrush = createBrushButton(group,
                new ImageView(BrushImages.controlIcon(true, iconSize)),
                null, REMOVE_BRUSH, 0);
        brushes.add(removeBrush, 1, PIECE_TYPES.length);
        clearBrush.setSelected(true);

        // Sits with the side buttons instead of the grid but shares the toggle group, so selecting
        // it deselects any piece brush.
        ToggleButton commandBrush = createBrushButton(group, null,
                Messages.get("BUTTON_COMPLETE_POSITION_DIALOG_COMMAND"),
                COMMAND_BRUSH, 0);
        commandBrush.setMaxWidth(Double.MAX_VALUE);

        Button clearButton = Widgets.fillWidth(Widgets.iconButton(null,
                "BUTTON_COMPLETE_POSITION_DIALOG_CLEAR", controller::clearBoard));
        Button resetButton = Widgets.fillWidth(Widgets.iconButton(null,
                "BUTTON_COMPLETE_POSITION_DIALOG_START_POSITION", controller::resetToStart));
        Region side = Widgets.verticalSpacer();
        VBox sideButtons = new VBox(side, commandBrush, clearButton, resetButton);
        sideButtons.getStyleClass().add("form-side");

        HBox root = new HBox(boardView, brushes, sideButtons);
        root.getStyleClass().addAll("dialog-root", "position-content");
        setScene(DialogScenes.createWindowScene(this, root,
                owner.getScene().getStylesheets(), this::close));
        // Runs on every hide, including a close through the scene callback, so the controller is
        // stopped however the window goes away.
        setOnHidden(event -> controller.stop());
        // Draws the initial empty SimplePosition so the board shows a position from the start.
        setPosition(position);
    }

    private ToggleButton createBrushButton(ToggleGroup group, ImageView icon, String text,
                                           int type, int color) {
        if (icon != null) {
            icon.setFitWidth(BRUSH_SIZE);
            icon.setFitHeight(BRUSH_SIZE);
        }
        ToggleButton brush = new ToggleButton(text, icon);
        brush.getStyleClass().add(icon != null ? "brush-button" : "panel-small-button");
        brush.setToggleGroup(group);
        // Reselecting stops a second click from leaving the group with nothing selected, since a
        // selected ToggleButton toggles off when clicked. The empty brush passes null instead of
        // onSquareClicked, so that method is only wired while another brush is active.
        brush.setOnAction(event -> {
            brush.setSelected(true);
            brushType = type;
            brushColor = color;
            boardView.setSquareClickListener(type == EMPTY_BRUSH ? null : this::onSquareClicked);
        });
        return brush;
    }

    /** Forwards a piece moved on the board to the controller. */
    private Move dropPieceAt(int from, int to) {
        // Nothing local changes here; the field position is only replaced through setPosition.
        controller.movePiece(from, to);
        return null;
    }

    /**
     * A piece brush toggles: if the square already holds the same type and color it is removed,
     * otherwise the brush piece is added. E.g. brush type 2, color 0 on a square holding type 2,
     * color 0 removes it; on type 2, color 1 it adds.
     */
    private void onSquareClicked(int square) {
        if (brushType == COMMAND_BRUSH) {
            controller.requestMove(square);
        } else if (brushType == REMOVE_BRUSH) {
            controller.removePiece(square);
        } else {
            Piece occupant = position.getPiece(square);
            if (occupant != null && occupant.getColor() == brushColor && occupant.getType() == brushType) {
                controller.removePiece(square);
            } else {
                controller.addPiece(square, brushType, brushColor);
            }
        }
    }

    /** Marks the given squares with dots. */
    void highlightSquares(int[] squares) {
        boardView.setDotSquares(squares);
    }

    /**
     * Keeps its own SimplePosition built from the argument and hands the view a second one built
     * from that field, so the view never gets the instance this method stores.
     */
    void setPosition(Position newPosition) {
        position = new SimplePosition(newPosition);
        boardView.applyState(new BoardChange(new SimplePosition(position),
                null, null, null, null, null, null, 0));
    }
}
