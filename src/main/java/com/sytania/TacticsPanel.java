/*
 * Builds a bordered tactics panel: a clickable move line above a verdict block that holds a disc
 * glyph, title and text labels, an animated judging track and a row of two buttons supplied by the
 * caller. The constructor lays everything out and starts with no verdict and both commands hidden.
 * Callers then drive the panel through setMoves, setVerdict, setCommandsEnabled and setJudging,
 * and a click on a move reports back through the injected index consumer.
 */
package com.sytania;

import java.util.List;
import java.util.function.IntConsumer;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

/**
 * The Tactics controls grouped in one bordered panel: the clickable tactic
 * line on top, and below it the verdict block with the disc, the verdict title
 * and text, the judging line sliding left to right, and the commands' row.
 *
 * The verdict block grows to fill the remaining height.
 */
final class TacticsPanel extends VBox {

	private final FlowPane movesPane = new FlowPane();
	private final IntConsumer onMoveSelected;
	/**
	 * Holds the last list shown; it stays null until the first setMoves, so that first call always
	 * rebuilds.
	 */
	private List<MoveLine.Move2> moves;

	private final SVGPath discIcon = Icons.createIcon("M8 8a3.5 3 0 0 1 3.5 -3h1a3.5 3 0 0 1 3.5 3a3 3 0 0 1 -2 3a3 4 0 0 0 -2 4 M12 19l0 .01",
			"tactics-disc-icon");
	private final StackPane discPane = new StackPane(discIcon);
	private final Label verdictTitle = new Label();
	private final Label verdictText = new Label();
	private final VBox verdictBox;

	private static final double trackWidth = 220, trackHeight = 3;
	// the bright segment sweeps left to right, fraction of the track being covered
	private static final double sweepFactor = 0.35;
	private static final double sweepMillis = 1300;
	private final Region judgingLine = new Region();
	private final StackPane judgingTrack = new StackPane(judgingLine);
	/**
	 * Sweep position from 0 to 1, driven by the timeline and turned into the segment's horizontal
	 * offset by the listener in the constructor.
	 */
	private final DoubleProperty progress = new SimpleDoubleProperty();
	/**
	 * Non-null exactly while judging runs, and setJudging reads this as its on/off state.
	 */
	private Timeline timeline;

	private final Button firstButton;
	private final Button secondButton;
	private final HBox commands;

	TacticsPanel(final IntConsumer onMoveSelected, final Button firstButton, final Button secondButton) {
		this.firstButton = firstButton;
		this.secondButton = secondButton;
		commands = new HBox(firstButton, secondButton);
		commands.getStyleClass().add("tactics-commands");
		this.onMoveSelected = onMoveSelected;

		movesPane.getStyleClass().addAll("moves", "tactics-line");

		discPane.getStyleClass().add("tactics-disc");
		verdictTitle.getStyleClass().add("tactics-verdict-title");
		verdictTitle.setWrapText(true);
		verdictText.getStyleClass().add("tactics-verdict-text");
		verdictText.setWrapText(true);

		judgingTrack.getStyleClass().add("tactics-judging-track");
		judgingTrack.setMinSize(trackWidth, trackHeight);
		judgingTrack.setMaxSize(trackWidth, trackHeight);
		// The segment starts and ends outside the track, so the clip stops it drawing beyond the
		// 220 by 3 box.
		judgingTrack.setClip(new Rectangle(trackWidth, trackHeight));
		judgingTrack.setVisible(false);

		judgingLine.getStyleClass().add("tactics-judging-line");
		// The segment is 77 wide (220 × 0.35), and the listener below moves it from x = -77 at
		// progress 0 to -77 + 220 × 1.35 = 220 at progress 1.
		judgingLine.setMaxSize(trackWidth * sweepFactor, trackHeight);
		// sweep the bright segment from fully off the left edge to fully off the right
		progress.addListener((observable, oldValue, progress) -> judgingLine.setTranslateX(
				-trackWidth * sweepFactor + (progress.doubleValue() * trackWidth * (1 + sweepFactor))));
		StackPane.setAlignment(judgingLine, Pos.CENTER_LEFT);

		verdictBox = new VBox(discPane, verdictTitle, verdictText, judgingTrack, commands);
		verdictBox.getStyleClass().add("tactics-verdict");
		// A zero minimum lets the block shrink below its content in a short panel, while Vgrow
		// lets it take all spare height.
		verdictBox.setMinHeight(0);
		VBox.setVgrow(verdictBox, Priority.ALWAYS);

		getChildren().addAll(movesPane, verdictBox);
		getStyleClass().addAll("tactics-box", "framed-box");
		// Sets the starting state through the setters: hidden disc, empty labels, both commands
		// hidden and the judging track kept in the layout.
		setVerdict(null);
		setCommandsEnabled(false, false);
	}

	/**
	 * Shows the tactic to find as a clickable move line; clicking a move fires
	 * {@code onMoveSelected} with its index
	 */
	void setMoves(final List<MoveLine.Move2> moves) {
		// Skips the rebuild when an equal list comes in again; the argument must not be null,
		// since equals is called on it.
		if (moves.equals(this.moves)) return;
		this.moves = moves;
		movesPane.getChildren().clear();
		for (final MoveLine.Move2 move : moves) {
			final Label label = new Label(move.label());
			label.getStyleClass().add("move");
			// Each handler captures its own move's index, not the label's position in the pane.
			label.setOnMouseClicked(event -> onMoveSelected.accept(move.index()));

			// Selected styling wins over muted when a move is both.
			if (move.isSelected()) label.getStyleClass().add("move-selected");
			else if (move.isRepertoireMuted()) label.getStyleClass().add("repertoire-build-muted");
			movesPane.getChildren().add(label);
		}
	}

	/** Shows a verdict with the matching disc, a null one hiding them */
	void setVerdict(final TacticsState.Verdict verdict) {
		discPane.setVisible(verdict != null);
		verdictTitle.setText(verdict != null ? verdict.getTitle() : "");
		verdictText.setText(verdict != null ? verdict.getText() : "");
		// hide the explanation while empty
		Widgets.setShown(verdictText, !verdictText.getText().isEmpty());

		// With no verdict, the glyph and the block's pseudo-classes keep their previous state and
		// only the disc is hidden.
		if (verdict == null) return;

		// the disc's glyph follows the verdict kind
		final SVGPath icon = this.discIcon;
		// INFO restores the same path the disc is created with.
		final String content = switch (verdict.kind()) {
			case SUCCESS -> "M5 12l5 5l10 -10";
			case ERROR -> "M18 6l-12 12 M6 6l12 12";
			case INFO -> "M8 8a3.5 3 0 0 1 3.5 -3h1a3.5 3 0 0 1 3.5 3a3 3 0 0 1 -2 3a3 4 0 0 0 -2 4 M12 19l0 .01";
		};
		// The loop below visits every kind, so an earlier verdict's pseudo-class is cleared and
		// exactly one stays set.
		icon.setContent(content);

		// flag the verdict kind as a pseudo-class on the block
		for (final TacticsState.VerdictKind kind : TacticsState.VerdictKind.values())
			verdictBox.pseudoClassStateChanged(PseudoClass.getPseudoClass(kind.name().toLowerCase()),
					verdict.kind() == kind);
	}

	/** Shows else hides the two commands */
	void setCommandsEnabled(final boolean play, final boolean hintOrContinue) {
		// The row follows play alone, so when play is false the second button sits in a hidden row
		// whatever its own flag says.
		Widgets.setShown(firstButton, play);
		Widgets.setShown(secondButton, hintOrContinue);

		// the commands' row follows the first command
		Widgets.setShown(commands, play);

		// the judging line takes part in the layout only while the first command is hidden
		judgingTrack.setManaged(!play);
	}

	/** Shows else hides the looping "judging" sliding line */
	void setJudging(final boolean judging) {
		// A repeated call with the current state returns early, so starting never stacks timelines
		// and stopping never reaches a null timeline.
		if (judging == (timeline != null)) return;

		judgingTrack.setVisible(judging);

		if (!judging) {
			timeline.stop();
			timeline = null;
			return;
		}

		// Each cycle eases progress from 0 to 1 over 1300 ms, then loops indefinitely and jumps
		// back to the left edge.
		timeline = new Timeline(
				new KeyFrame(Duration.ZERO, new KeyValue(progress, 0)),
				new KeyFrame(Duration.millis(sweepMillis), new KeyValue(progress, 1, Interpolator.EASE_BOTH)));
		timeline.setCycleCount(Animation.INDEFINITE);
		timeline.play();
	}

}
