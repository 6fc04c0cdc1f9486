/*
 * Table cell that draws a score entry's percent as a bar with its figure; one bar is created per
 * cell and reused as the cell is recycled.
 */
package com.sytania;

import javafx.scene.control.TableCell;

/** Table cell showing a percentage as a bar together with its figure. */
class ScoreCell extends TableCell<Stats.ScoreEntry, Stats.ScoreEntry> {

    private final BookCellGraphics.PercentBar bar = new BookCellGraphics.PercentBar();

    ScoreCell() {
        bar.configure(this);
    }

    @Override
    protected void updateItem(Stats.ScoreEntry entry, boolean empty) {
        super.updateItem(entry, empty);
        // Empty or null rows drop the graphic, otherwise a recycled cell would keep showing the
        // previous row's bar.
        if (entry == null || empty) {
            setGraphic(null);
            return;
        }
        // The text gets the percent divided by 100, e.g. 62.5 becomes 0.625, while the bar gets
        // 62.5 as stored.
        bar.update(entry.getPercent(), ValueText.percentOrDash(entry.getPercent() / 100.0));
        setGraphic(bar);
    }
}
