/*
 * Turns a strip GRIP_SIZE wide along a scene's edges into resize handles for its stage. install
 * adds mouse event filters: moves set the cursor from edgeAt, a primary press on an edge records
 * the edge, the screen point and the stage bounds, drags resize from that recorded start, and
 * release ends the drag. The filters consume the events they handle, so nodes under the grip never
 * see the press, drag or release of a resize. The resizable supplier is asked on every hit test,
 * and onResize runs after each drag step.
 */
package com.sytania;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public final class WindowResizer {

    private static final double GRIP_SIZE = 6;

    private final Stage stage;
    private final DoubleSupplier maxWidthSupplier;
    private final DoubleSupplier maxHeightSupplier;
    private final BooleanSupplier resizableSupplier;
    private final Runnable onResize;

    /**
     * NONE means no drag is in progress; the drag and release filters only act while an edge is
     * held.
     */
    private ResizeEdge edge = ResizeEdge.NONE;
    private double dragStartX;
    private double dragStartY;
    /**
     * Stage bounds at press time; every drag step resizes from these, not from the previous step.
     */
    private Rectangle2D startBounds;

    public WindowResizer(Stage stage, DoubleSupplier maxWidthSupplier, DoubleSupplier maxHeightSupplier,
                         BooleanSupplier resizableSupplier, Runnable onResize) {
        this.stage = stage;
        this.maxWidthSupplier = maxWidthSupplier;
        this.maxHeightSupplier = maxHeightSupplier;
        this.resizableSupplier = resizableSupplier;
        this.onResize = onResize;
    }

    public void install(Scene scene) {
        scene.addEventFilter(MouseEvent.MOUSE_MOVED, event ->
                scene.setCursor(edgeAt(scene, event.getSceneX(), event.getSceneY()).cursor));
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            ResizeEdge detected = edgeAt(scene, event.getSceneX(), event.getSceneY());
            // Presses with other buttons or off the grip are left to the scene's nodes.
            if (event.getButton() == MouseButton.PRIMARY && detected != ResizeEdge.NONE) {
                edge = detected;
                dragStartX = event.getScreenX();
                dragStartY = event.getScreenY();
                startBounds = new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
                event.consume();
            }
        });
        scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            if (edge != ResizeEdge.NONE) {
                resize(event.getScreenX() - dragStartX, event.getScreenY() - dragStartY);
                event.consume();
            }
        });
        scene.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            if (edge != ResizeEdge.NONE) {
                edge = ResizeEdge.NONE;
                event.consume();
            }
        });
    }

    /**
     * Corners are tested before single edges, so a point inside two strips gets the diagonal. E.g.
     * in an 800 by 600 scene, (797, 3) is in the top and right strips and yields NE. Returns NONE
     * while the supplier reports the stage is not resizable.
     */
    private ResizeEdge edgeAt(Scene scene, double x, double y) {
        if (!resizableSupplier.getAsBoolean()) {
            return ResizeEdge.NONE;
        }
        double width = scene.getWidth();
        double height = scene.getHeight();
        boolean top = y < GRIP_SIZE;
        boolean bottom = y > height - GRIP_SIZE;
        boolean left = x < GRIP_SIZE;
        boolean right = x > width - GRIP_SIZE;
        if (top && left) {
            return ResizeEdge.NW;
        }
        if (top && right) {
            return ResizeEdge.NE;
        }
        if (bottom && left) {
            return ResizeEdge.SW;
        }
        if (bottom && right) {
            return ResizeEdge.SE;
        }
        if (top) {
            return ResizeEdge.N;
        }
        if (bottom) {
            return ResizeEdge.S;
        }
        if (left) {
            return ResizeEdge.W;
        }
        if (right) {
            return ResizeEdge.E;
        }
        return ResizeEdge.NONE;
    }

    /**
     * Deltas are measured from the press point, so each size comes straight from startBounds. For
     * each side the lower limit is the smaller of the start size and the supplier's value, and
     * Math.max keeps the new size at or above it.
     */
    private void resize(double deltaX, double deltaY) {
        Rectangle2D bounds = startBounds;
        double boardViewWidth = bounds.getMinX();
        double boardViewTop = bounds.getMinY();
        double newWidth = bounds.getWidth();
        double newHeight = bounds.getHeight();
        ResizeEdge boardViewHeight = edge;
        double maxWidth = Math.min(bounds.getWidth(), maxWidthSupplier.getAsDouble());
        double maxHeight = Math.min(bounds.getHeight(), maxHeightSupplier.getAsDouble());
        if (boardViewHeight == ResizeEdge.E || boardViewHeight == ResizeEdge.NE || boardViewHeight == ResizeEdge.SE) {
            newWidth = Math.max(maxWidth, bounds.getWidth() + deltaX);
        }
        // West edges keep the right side fixed: the new x, held in boardViewWidth, is the start
        // maxX minus the new width. E.g. x 100, width 600 and deltaX -50 give width 650 and x 50.
        if (boardViewHeight == ResizeEdge.W || boardViewHeight == ResizeEdge.NW || boardViewHeight == ResizeEdge.SW) {
            newWidth = Math.max(maxWidth, bounds.getWidth() - deltaX);
            boardViewWidth = bounds.getMaxX() - newWidth;
        }
        if (boardViewHeight == ResizeEdge.S || boardViewHeight == ResizeEdge.SE || boardViewHeight == ResizeEdge.SW) {
            newHeight = Math.max(maxHeight, bounds.getHeight() + deltaY);
        }
        // North edges likewise keep the bottom fixed by moving y, held in boardViewTop.
        if (boardViewHeight == ResizeEdge.N || boardViewHeight == ResizeEdge.NE || boardViewHeight == ResizeEdge.NW) {
            newHeight = Math.max(maxHeight, bounds.getHeight() - deltaY);
            boardViewTop = bounds.getMaxY() - newHeight;
        }
        stage.setX(boardViewWidth);
        stage.setY(boardViewTop);
        stage.setWidth(newWidth);
        stage.setHeight(newHeight);
        onResize.run();
    }

    /**
     * Each edge carries the cursor shown while hovering it; NONE restores the default cursor.
     */
    private enum ResizeEdge {
        NONE(Cursor.DEFAULT), N(Cursor.N_RESIZE), S(Cursor.S_RESIZE),
        E(Cursor.E_RESIZE), W(Cursor.W_RESIZE), NE(Cursor.NE_RESIZE),
        NW(Cursor.NW_RESIZE), SE(Cursor.SE_RESIZE), SW(Cursor.SW_RESIZE);

        private final Cursor cursor;

        ResizeEdge(Cursor cursor) {
            this.cursor = cursor;
        }
    }
}
