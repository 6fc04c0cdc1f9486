/*
 * Displays a badge and title as a small overlay that disappears four seconds after each show, or
 * as soon as it is clicked. show styles the notice and starts the timer, and hide stops it. update
 * turns an ongoing boolean state into show and hide calls by remembering the previous request in
 * shown.
 */
package com.sytania;

import javafx.animation.PauseTransition;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Dismissible notice overlay that hides itself after a few seconds or on click.
 */
public final class BoardNotice extends HBox {
    private static final Duration DISPLAY_DURATION = Duration.seconds(4);

    private final Label badgeLabel;
    private final Label titleLabel;

    /** Auto-hide timer reset on each show. */
    private final PauseTransition hideTimer;

    /** Visibility requested on the previous update call. */
    private boolean shown;

    public BoardNotice() {
        super(14);
        badgeLabel = new Label();
        badgeLabel.getStyleClass().add("result-badge");
        titleLabel = new Label();
        titleLabel.getStyleClass().add("board-notice-title");
        hideTimer = new PauseTransition(DISPLAY_DURATION);
        getChildren().addAll(badgeLabel, titleLabel);
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("board-notice");
        // Capping the maximum size at the preferred size keeps a parent layout from stretching the
        // notice.
        setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        setOnMouseClicked(event -> hide());
        hideTimer.setOnFinished(event -> hide());
        setVisible(false);
    }

    /** Show the notice with the given tone and status text. */
    public void show(final NoticeTone tone, final String title) {
        ResultBand.applyTone(this, badgeLabel, tone);
        titleLabel.setText(title);
        setVisible(true);
        // Restarting from the start means a second show within four seconds extends the display
        // rather than ending early.
        hideTimer.playFromStart();
    }

    /**
     * Sync visibility to the current state.
     * Calls {@link #show} only when the state turns visible and a tone is given,
     * and {@link #hide} whenever the state is not visible.
     */
    public void update(final boolean visible, final NoticeTone tone, final String title) {
        // Because shown records the request rather than actual visibility, repeated update(true)
        // calls do nothing even after the timer or a click has hidden the notice. For example,
        // true then true shows it once, and only a false in between lets the next true show it
        // again. A visible state with a null tone still sets shown, so nothing appears until the
        // state goes false first.
        if (visible && !shown && tone != null) {
            show(tone, title);
        } else if (!visible) {
            hide();
        }
        shown = visible;
    }

    public void hide() {
        // Stopping the timer keeps a pending finish from firing after an explicit hide.
        hideTimer.stop();
        setVisible(false);
    }

    /** Current title text. */
    public String getTitle() {
        return titleLabel.getText();
    }
}
