/*
 * Draws the tactics score as a line chart and rebuilds every child shape on each layout pass.
 * setData stores the range and a copy of the samples, then requests a layout. layoutChildren asks
 * ChartScale for ticks and normalized sample positions and maps them into a plot area inset from
 * the region's edges. Vertical positions are flipped so that a higher value sits higher on screen.
 */
package com.sytania;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javafx.geometry.VPos;
import javafx.scene.layout.Region;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * Line chart of the tactics score over a time range, with value and date grid
 * lines, a filled area under the line and the latest value at its end.
 */
public final class TacticsChart extends Region {

    private LocalDateTime start;
    private LocalDateTime end;
    private List<Stats.ChartEntry> data = List.of();

    public TacticsChart() {
        getStyleClass().add("tactics-chart");
    }

    public void setData(LocalDateTime start, LocalDateTime end, List<Stats.ChartEntry> data) {
        this.start = start;
        this.end = end;
        // List.copyOf keeps later changes to the caller's list out of the chart, and it throws on
        // a null list or null entries.
        this.data = List.copyOf(data);
        requestLayout();
    }

    @Override
    protected void layoutChildren() {
        // Children are cleared before the early return, so a chart without renderable data or size
        // shows nothing rather than an old drawing.
        getChildren().clear();
        double width = getWidth();
        double height = getHeight();
        if (!ChartScale.isRenderable(data, start, end) || !ChartScale.hasSize(width, height)) {
            return;
        }

        // The margins leave 44 pixels on the left for the value labels and 22 at the bottom for
        // the date labels.
        double left = 44;
        double right = width - 10;
        double top = 10;
        double bottom = height - 22;
        ChartScale scale = ChartScale.create(data, start, end);
        // Grid lines are snapped to pixel centres so 1px strokes stay sharp.
        for (int value : scale.getValueTicks()) {
            // Example with height 200: top is 10 and bottom is 178, so a normalized 0.5 maps to
            // 178 - 0.5 * 168 = 94, which snapping turns into 94.5.
            double y = snapToPixel(lerpInverse(scale.yOf(value), top, bottom));
            getChildren().add(styled(new Line(left, y, right, y), "tactics-chart-grid"));
            Text grid = createLabel(String.valueOf(value), left - 6, y, TextAlignment.RIGHT, VPos.CENTER);
            // The label is first placed at left - 6 and then moved left by its own width, so its
            // right edge ends six pixels before the plot.
            grid.setX(left - 6 - grid.getLayoutBounds().getWidth());
            getChildren().add(grid);
        }

        for (LocalDate date : scale.getDateTicks()) {
            double x = snapToPixel(lerp(scale.xOf(date.atStartOfDay()), left, right));
            getChildren().add(styled(new Line(x, top, x, bottom), "tactics-chart-grid"));
            getChildren().add(createLabel(ChartScale.formatDateLabel(date), x + 3, bottom + 4, TextAlignment.LEFT, VPos.TOP));
        }

        Polyline line = new Polyline();
        for (ChartScale.ChartSample sample : scale.samples(data)) {
            line.getPoints().addAll(lerp(sample.getX(), left, right), lerpInverse(sample.getY(), top, bottom));
        }
        // The last y of the line sets the height of the end marker and of the latest value label.
        double endY = line.getPoints().getLast();
        Polygon area = new Polygon();
        area.getPoints().addAll(line.getPoints());
        // Closing the outline with (right, bottom) and (first x, bottom) fills the shape down to
        // the baseline: points x0,y0 ... xn,yn become x0,y0 ... xn,yn, right,bottom, x0,bottom.
        area.getPoints().addAll(right, bottom, line.getPoints().getFirst(), bottom);

        // The area is added before the line so the line is painted over its fill.
        getChildren().addAll(
            styled(area, "tactics-chart-area"),
            styled(line, "tactics-chart-line")
        );

        getChildren().add(styled(new Circle(right, endY, 4), "tactics-chart-end"));
        // Latest value, right-aligned at the end of the line.
        Text endLabel = createLabel(ChartScale.formatLatest(data), 0, 0, TextAlignment.RIGHT, VPos.TOP);
        // The bold font is set before the label is measured, so the width and height used below
        // match what is drawn.
        endLabel.setFont(Font.font("Sytania Sans Bold", 11.5));
        // setAll drops the shared text class that createLabel added and leaves only the value
        // class.
        endLabel.getStyleClass().setAll("tactics-chart-value");
        endLabel.setX(right - endLabel.getLayoutBounds().getWidth());
        endLabel.setY(ChartScale.labelY(endY, endLabel.getLayoutBounds().getHeight(), top));
        getChildren().add(endLabel);
    }

    /** Moves a coordinate to the centre of its pixel. */
    private static double snapToPixel(double coordinate) {
        return Math.floor(coordinate) + 0.5;
    }

    private static double lerp(double normalized, double min, double max) {
        return min + normalized * (max - min);
    }

    /**
     * Inverse direction of lerp: 0 gives max, the bottom edge, and 1 gives min, the top edge.
     */
    private static double lerpInverse(double normalized, double min, double max) {
        return max - normalized * (max - min);
    }

    private static <T extends Shape> T styled(T shape, String styleClass) {
        shape.getStyleClass().add(styleClass);
        return shape;
    }

    private static Text createLabel(String value, double x, double y, TextAlignment alignment, VPos vPos) {
        Text label = new Text(x, y, value);
        label.setTextAlignment(alignment);
        label.setTextOrigin(vPos);
        label.setFont(Font.font("Sytania Sans", 11.5));
        label.getStyleClass().add("tactics-chart-text");
        return label;
    }
}
