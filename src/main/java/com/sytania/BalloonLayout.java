/*
 * Places the tour balloon beside the spotlight: placeBalloon picks the first side with room for
 * the balloon (right, left, below, above), positionBalloon gives its rectangle on that side, kept
 * inside the area, and NONE centres it in the area when no side has room.
 */
package com.sytania;

/**
 * Collocazione del balloon del tour accanto allo spotlight.
 */
final class BalloonLayout {

    /** Distanza tra lo spotlight e il balloon, dove sta la freccia. */
    private static final double GAP = 20.0;

    /** Un rettangolo: origine e dimensioni. */
    record LayoutRect(double x, double y, double w, double h) {
    }

    /** Il lato dello spotlight su cui sta il balloon. */
    enum BalloonSide {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        NONE
    }

    private BalloonLayout() {
    }

    static BalloonSide placeBalloon(LayoutRect spot, double boxW, double boxH, LayoutRect area) {
        if (spot.x() + spot.w() + GAP + boxW <= area.x() + area.w()) {
            return BalloonSide.RIGHT;
        }
        if (spot.x() - GAP - boxW >= area.x()) {
            return BalloonSide.LEFT;
        }
        if (spot.y() + spot.h() + GAP + boxH <= area.y() + area.h()) {
            return BalloonSide.BOTTOM;
        }
        if (spot.y() - GAP - boxH >= area.y()) {
            return BalloonSide.TOP;
        }
        return BalloonSide.NONE;
    }

    static LayoutRect positionBalloon(BalloonSide side, LayoutRect spot, double boxW, double boxH, LayoutRect area) {
        double centreX = clamp(spot.x() + (spot.w() - boxW) / 2, area.x(), area.x() + area.w() - boxW);
        double centreY = clamp(spot.y() + (spot.h() - boxH) / 2, area.y(), area.y() + area.h() - boxH);
        return switch (side) {
            case RIGHT -> new LayoutRect(spot.x() + spot.w() + GAP, centreY, boxW, boxH);
            case LEFT -> new LayoutRect(spot.x() - GAP - boxW, centreY, boxW, boxH);
            case BOTTOM -> new LayoutRect(centreX, spot.y() + spot.h() + GAP, boxW, boxH);
            case TOP -> new LayoutRect(centreX, spot.y() - GAP - boxH, boxW, boxH);
            case NONE -> new LayoutRect(area.x() + (area.w() - boxW) / 2, area.y() + (area.h() - boxH) / 2, boxW, boxH);
        };
    }

    /** Il valore entro i limiti; con limiti rovesciati vale il minimo. */
    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(value, max));
    }
}
