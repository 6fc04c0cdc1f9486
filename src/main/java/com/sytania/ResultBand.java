/*
 * Shows a game result as one row: an icon badge or a score mark, then a wrapping title over an
 * optional reason, all styled by a NoticeTone. setResult drives the row from a single tone:
 * applyTone sets the success, info and plain pseudo-classes and the badge icon, then setResult
 * chooses between score and badge. buttonRow and applyTone are static, so other result views can
 * reuse the same styling.
 */
package com.sytania;

import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A horizontal result strip: a verdict badge, a score mark, a title (the
 * verdict line), and a short reason.
 */
public final class ResultBand extends HBox {

    /**
     * CSS pseudo-classes toggled per tone; the stylesheet decides what each one looks like.
     */
    private static final PseudoClass SUCCESS_PSEUDO = PseudoClass.getPseudoClass("success");
    private static final PseudoClass INFO_PSEUDO = PseudoClass.getPseudoClass("info");
    private static final PseudoClass PLAIN_PSEUDO = PseudoClass.getPseudoClass("plain");

    private final Label badgeLabel = new Label();
    private final Label scoreLabel = new Label();
    private final Label titleLabel = new Label();
    private final Label reasonLabel = new Label();

    public ResultBand() {
        // 14 is the spacing between badge, score and text column.
        super(14);
        titleLabel.getStyleClass().add("game-result-title");
        titleLabel.setWrapText(true);
        reasonLabel.getStyleClass().add("result-band-reason");
        reasonLabel.setWrapText(true);
        badgeLabel.getStyleClass().add("result-badge");
        scoreLabel.getStyleClass().add("result-band-score");
        // Keep the score at its natural width beside the wrapping title.
        scoreLabel.setMinWidth(Region.USE_PREF_SIZE);

        VBox text = new VBox(titleLabel, reasonLabel);
        // The text column takes all remaining width, so the title wraps there rather than pushing
        // the badge away.
        HBox.setHgrow(text, Priority.ALWAYS);
        getChildren().addAll(badgeLabel, scoreLabel, text);
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("result-band");
    }

    /**
     * Renders the result strip: the tone's score mark when it has one, else
     * its icon badge, next to the verdict title. {@code reason} is the body
     * line, hidden when empty.
     */
    public void setResult(NoticeTone tone, String title, String reason) {
        // applyTone shows the badge for any non-null tone; the next lines hide it again when the
        // tone carries a score, so this call must come first.
        applyTone(this, badgeLabel, tone);
        var score = tone != null && tone.badge() != null;
        Widgets.setShown(badgeLabel, tone != null && !score);
        Widgets.setShown(scoreLabel, score);
        // Clears any earlier score text when the new tone has none.
        scoreLabel.setText(score ? tone.badge() : "");
        // The title gets its own success state, separate from the one applyTone sets on the whole
        // band.
        titleLabel.pseudoClassStateChanged(SUCCESS_PSEUDO,
                tone != null && tone.verdict() == TacticsState.VerdictKind.SUCCESS);
        titleLabel.setText(title);
        reasonLabel.setText(reason);
        // reason must not be null, since isEmpty is called on it.
        Widgets.setShown(reasonLabel, !reason.isEmpty());
    }

    /** The title's current text. */
    public String title() {
        return titleLabel.getText();
    }

    /**
     * A row of result buttons; {@code lead} gets the tonal small-button
     * style.
     */
    public static HBox buttonRow(Button lead, Button... rest) {
        // The lead button swaps the generic button style for the small, tonal one; the contains
        // check keeps the small-button class from being added twice.
        lead.getStyleClass().remove("game-button");
        if (!lead.getStyleClass().contains("panel-small-button"))
            lead.getStyleClass().add("panel-small-button");
        lead.getStyleClass().add("tonal-command");
        HBox row = new HBox(lead);
        row.getChildren().addAll(rest);
        row.getStyleClass().add("result-buttons");
        // Maximized buttons split the width evenly.
        for (var node : row.getChildren()) {
            // The row holds only lead and rest, so every child is a Button.
            var button = (Button) node;
            button.setMaxWidth(Double.MAX_VALUE);
            // Equal preferred widths of 1 let the grow priority split the row evenly, whatever the
            // labels' lengths.
            button.setPrefWidth(1);
            HBox.setHgrow(button, Priority.ALWAYS);
        }
        return row;
    }

    /**
     * Toggles the pseudo-classes for {@code tone} on {@code node}, and fills
     * {@code badgeLabel} with the tone's icon.
     */
    static void applyTone(Node node, Label badgeLabel, NoticeTone tone) {
        // A null tone clears all three pseudo-classes and hides the badge.
        TacticsState.VerdictKind verdict = tone != null ? tone.verdict() : null;
        boolean plain = tone != null && tone.isPlain();
        node.pseudoClassStateChanged(SUCCESS_PSEUDO, verdict == TacticsState.VerdictKind.SUCCESS);
        node.pseudoClassStateChanged(INFO_PSEUDO, verdict == TacticsState.VerdictKind.INFO);
        node.pseudoClassStateChanged(PLAIN_PSEUDO, plain);
        Widgets.setShown(badgeLabel, tone != null);
        if (tone != null) {
            // The switch covers every icon kind; a new graphic is built on each call, replacing
            // the badge's earlier one.
            String path = switch (tone.icon()) {
                case TROPHY -> "M8 21l8 0 M12 17l0 4 M7 4l10 0 M17 4v8a5 5 0 0 1 -10 0v-8 M5 9m-2 0a2 2 0 1 0 4 0a2 2 0 1 0 -4 0 M19 9m-2 0a2 2 0 1 0 4 0a2 2 0 1 0 -4 0";
                case FLAG -> "M5 5a5 5 0 0 1 7 0a5 5 0 0 0 7 0v9a5 5 0 0 1 -7 0a5 5 0 0 0 -7 0v-9z M5 21v-7";
                case HALF -> "M5 12h14 M10 15h3a1 1 0 0 1 1 1v1a1 1 0 0 1 -1 1h-2a1 1 0 0 0 -1 1v1a1 1 0 0 0 1 1h3 M10 5l2 -2v6";
                case CHECK -> "M5 12l5 5l10 -10";
                case CROSS -> "M18 6l-12 12 M6 6l12 12";
                case BOOK -> "M19 4v16h-12a2 2 0 0 1 -2 -2v-12a2 2 0 0 1 2 -2h12z M19 16h-12a2 2 0 0 0 -2 2 M9 8h6";
            };
            badgeLabel.setGraphic(Icons.createIcon(path, "result-badge-icon"));
        }
    }
}
