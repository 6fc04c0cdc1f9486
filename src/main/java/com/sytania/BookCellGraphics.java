/*
 * Two JavaFX regions drawn inside the percentage cells of the opening-book table. ResultBar splits
 * its width into three adjacent labels for white wins, draws and black wins, using shares from
 * OpeningStats.splitPercentages, and shows each number only when its text fits its segment.
 * PercentBar fills part of its width and positions a single label with OpeningStats.clampedSpan.
 * Both store values in their setters and request a layout; all sizes are computed in
 * layoutChildren.
 */
package com.sytania;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;

/**
 * Componenti grafici disegnati nelle celle delle colonne percentuali del libro di aperture.
 */
public final class BookCellGraphics {

    private BookCellGraphics() {
        // Evita l'istanziazione.
    }

    /**
     * Barra del risultato a tre segmenti impilati: vittorie del bianco, patte e vittorie del nero,
     * con le rispettive percentuali sui segmenti quando queste ci stanno.
     */
    public static final class ResultBar extends Region {
        /**
         * The children are added in the order white, draw, black, and layoutChildren places them
         * left to right in that order.
         */
        private final Label whiteLabel = createLabel("book-result-white");
        private final Label drawLabel = createLabel("book-result-draw");
        private final Label blackLabel = createLabel("book-result-black");
        /**
         * One tooltip is reused; it is installed only while a distribution is shown.
         */
        private final Tooltip tooltip = new Tooltip();
        /**
         * These hold the integer shares from splitPercentages, or 0 when the bar is hidden; the
         * black share is always derived from them.
         */
        private double whitePercent;
        private double drawPercent;

        public ResultBar() {
            getChildren().addAll(whiteLabel, drawLabel, blackLabel);
        }

        private static Label createLabel(final String primaryClass) {
            final Label label = new Label();
            label.getStyleClass().addAll("book-bar-text", primaryClass);
            label.setAlignment(Pos.CENTER);
            // A zero minimum width lets the label shrink to a narrow segment instead of forcing
            // its text width.
            label.setMinWidth(0.0);
            return label;
        }

        /**
         * Imposta la distribuzione: la quota del nero è ricavata dalle altre due. Se la distribuzione
         * non è calcolabile la barra viene nascosta.
         *
         * @param whitePercent Percentuale della barra da colorare in bianco.
         * @param drawPercent  Percentuale della barra da colorare in pareggio.
         */
        public void setResult(final Double whitePercent, final Double drawPercent) {
            // A null split means the distribution cannot be computed: the bar hides, both shares
            // reset to 0 and the tooltip is removed, so a hidden cell keeps no stale tooltip.
            final int[] split = OpeningStats.splitPercentages(whitePercent, drawPercent);
            final boolean hide = split == null;
            this.whitePercent = hide ? 0.0 : split[0];
            this.drawPercent = hide ? 0.0 : split[1];
            setVisible(!hide);
            if (hide) {
                Tooltip.uninstall(this, tooltip);
            } else {
                tooltip.setText(OpeningStats.performanceTooltip(split));
                Tooltip.install(this, tooltip);
            }
            // The segment widths depend on the shares and on the current width, so they are
            // recomputed in layoutChildren rather than here.
            requestLayout();
        }

        @Override
        protected void layoutChildren() {
            final double width = getWidth();
            final double height = getHeight();
            // Black takes whatever width is left, so the segments fill the bar exactly; for
            // example, width 101 with 33 and 33 gives 33 + 33 + 35. When rounding overshoots the
            // width, max stops black from going below 0.
            final double whiteWidth = Math.round(width * whitePercent / 100.0);
            final double drawWidth = Math.round(width * drawPercent / 100.0);
            final double blackWidth = Math.max(0.0, width - whiteWidth - drawWidth);

            whiteLabel.resizeRelocate(0.0, 0.0, whiteWidth, height);
            drawLabel.resizeRelocate(whiteWidth, 0.0, drawWidth, height);
            blackLabel.resizeRelocate(whiteWidth + drawWidth, 0.0, blackWidth, height);

            // Black shows 100 minus the other two shares, so the three numbers always add up to
            // 100.
            updateLabel(whiteLabel, (int) whitePercent, whiteWidth);
            updateLabel(drawLabel, (int) drawPercent, drawWidth);
            updateLabel(blackLabel, 100 - (int) whitePercent - (int) drawPercent, blackWidth);
        }

        /**
         * The text is measured with the label's own font through a detached Text node; when fitsIn
         * rejects it, the label is left empty. The text is replaced only when it differs.
         */
        private static void updateLabel(final Label label, final int percentage, final double segmentWidth) {
            final String text = OpeningStats.toText(percentage);
            final Text measure = new Text(text);
            measure.setFont(label.getFont());
            final String candidate = OpeningStats.fitsIn((int) Math.ceil(measure.getLayoutBounds().getWidth()),
                    (int) segmentWidth) ? text : "";
            if (!candidate.equals(label.getText())) {
                label.setText(candidate);
            }
        }

        @Override
        protected double computePrefHeight(final double width) {
            // The preferred height is fixed at 18, whatever the width.
            return 18.0;
        }
    }

    /**
     * Barra percentuale riempita in proporzione al valore, con un testo al suo interno.
     */
    public static final class PercentBar extends Region {
        /**
         * This horizontal padding is applied to both sides of the cell, and the bar's preferred
         * width is bound to the cell width minus twice this value.
         */
        private static final double PADDING = 2.0;
        private static final double BAR_HEIGHT = 16.0;

        private final Region fill = new Region();
        private final Label label = new Label();
        private double percent;

        public PercentBar() {
            getStyleClass().add("book-perc");
            fill.getStyleClass().add("book-perc-bar");
            label.getStyleClass().add("book-bar-text");
            label.setAlignment(Pos.CENTER);
            getChildren().addAll(fill, label);
        }

        public void configure(final TableCell<?, ?> cell) {
            cell.setPadding(new Insets(0.0, PADDING, 0.0, PADDING));
            cell.setAlignment(Pos.CENTER);
            // GRAPHIC_ONLY makes the cell show only this bar and no text of its own.
            cell.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            prefWidthProperty().bind(cell.widthProperty().subtract(PADDING * 2));
            setMinHeight(BAR_HEIGHT);
            setPrefHeight(BAR_HEIGHT);
            setMaxHeight(BAR_HEIGHT);
        }

        /**
         * Aggiorna la percentuale da riempire e il testo mostrato.
         *
         * @param percent Percentuale della barra da colorare (0-100).
         * @param text    Testo mostrato, già formattato.
         */
        public void update(final Double percent, final String text) {
            // Null becomes 0 and values outside the range are clamped, so 130 fills the whole bar.
            this.percent = percent == null ? 0.0 : Math.clamp(percent, 0.0, 100.0);
            label.setText(text);
            requestLayout();
        }

        @Override
        protected void layoutChildren() {
            final double width = getWidth();
            final double height = getHeight();
            // For example, width 80 at 37.5% gives a fill of round(30.0) = 30.
            final double fillWidth = Math.round(width * percent / 100.0);
            fill.resizeRelocate(0.0, 0.0, fillWidth, height);

            // The label width is rounded up and capped at the bar width; clampedSpan picks its
            // left edge from the label width, fill width and total width.
            final double labelWidth = Math.ceil(label.prefWidth(height));
            final int labelMinX = OpeningStats.clampedSpan((int) labelWidth, (int) fillWidth, (int) width);
            label.resizeRelocate(labelMinX, 0.0, Math.min(labelWidth, width), height);
        }

        @Override
        protected double computePrefHeight(final double width) {
            return 18.0;
        }
    }
}
