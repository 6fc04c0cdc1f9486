/*
 * Runs a guided tour over a stage and keeps the single running instance in ACTIVE, which the
 * static entry points check. show builds a tour only when at least one step's target has bounds.
 * display sizes a popup to the scene's screen rectangle, installs the key filters and
 * stage-geometry listeners, shows the first step, and then blocks in a nested event loop until
 * close exits it. Each step rebuilds the pane from scratch: a dimmed shape with a hole cut around
 * the target, plus a balloon placed beside it. close runs only once and can be reached from Esc,
 * the skip button, finishing, the popup hiding or the stage moving.
 */
package com.sytania;

import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.stage.Popup;
import javafx.stage.Stage;

/**
 * Overlay del tour: un popup grande quanto la scena che oscura la finestra
 * tranne lo spotlight sul target dello step, con accanto un balloon che lo
 * spiega. Frecce, Invio ed Esc guidano il tour, che gira in un loop di eventi
 * nidificato e si chiude anche quando la finestra si sposta o si ridimensiona.
 */
final class TourOverlay {

	
	/**
	 * Margin added on every side of the target's bounds before the spotlight hole is cut, so the
	 * hole does not touch the target's edges.
	 */
	private static final double SPOTLIGHT_PADDING = 6.0;
	private static final double ARROW_GAP = 10.0;
	/**
	 * Wrap width for the title and text labels; the text also prefers this width, so a short text
	 * does not make the balloon narrower.
	 */
	private static final double MAX_TEXT_WIDTH = 400.0;
	/**
	 * Used only by makeArrow, to keep the arrow's base off the balloon's rounded corners.
	 */
	private static final double CORNER_RADIUS = 12.0;

	/**
	 * The running tour or null; close clears it first thing, and show refuses to start while it is
	 * set, so at most one tour exists at a time.
	 */
	private static TourOverlay ACTIVE;

	private final Stage stage;
	private final List<HelpActions.Listener> steps;
	/**
	 * Gives a step target's bounds in screen coordinates, since they are compared against the
	 * stage position, or null when that part cannot be shown right now.
	 */
	private final Function<HelpActions.ChessBoardPart, Bounds> boundsProvider;

	private final Popup popup = new Popup();
	private final Pane pane = new Pane();
	/**
	 * Screen rectangle of the scene content, fixed once in display; step geometry becomes pane
	 * coordinates by subtracting its origin.
	 */
	private Bounds area;
	/**
	 * Last step shown; resolveStep gets it as a fallback, and goNext and goBack step from it.
	 */
	private int currentIndex;
	/**
	 * Makes close run only once, including when popup.hide re-enters it through onHidden.
	 */
	private boolean closed;
	/**
	 * Records that the nested loop was entered, so close exits it only in that case.
	 */
	private boolean inNestedLoop;
	/**
	 * Cleanup run once by close; it is a no-op until display replaces it with the removal of the
	 * stage listeners.
	 */
	private Runnable onClose = () -> {
	};

	private TourOverlay(final Stage stage, final List<HelpActions.Listener> steps,
			final Function<HelpActions.ChessBoardPart, Bounds> boundsProvider) {
		this.stage = stage;
		this.steps = steps;
		this.boundsProvider = boundsProvider;
	}

	
	/*
	 * Lancia il tour: ferma se c'e' gia', finestra inattiva o nulla
	 * raggiungibile; altrimenti innesta il loop nidificato e torna solo a
	 * tour finito. Vero se ha presentato qualcosa.
	 */
	static boolean show(final Stage stage, final List<HelpActions.Listener> steps,
			final Function<HelpActions.ChessBoardPart, Bounds> boundsProvider) {
		// CSS and layout are applied first so the bounds provider measures the current layout, not
		// stale positions.
		if (stage.getScene() != null) {
			stage.getScene().getRoot().applyCss();
			stage.getScene().getRoot().layout();
		}
		// Only steps whose target has bounds at this moment take part in the tour.
		List<HelpActions.Listener> reachable = HelpActions.filterSteps(steps,
				p -> boundsProvider.apply(p) != null);
		if (reachable.isEmpty() || ACTIVE != null || !stage.isShowing()) {
			return false;
		}
		// display blocks in the nested loop, so true is returned only after the tour has ended.
		new TourOverlay(stage, reachable, boundsProvider).display();
		return true;
	}

	static boolean isActive() {
		return ACTIVE != null;
	}

	
	static boolean hideActive() {
		if (ACTIVE == null) {
			return false;
		}
		ACTIVE.close();
		return true;
	}

	
	/**
	 * Returns true whenever a tour is active, even for keys it ignores, so callers treat every key
	 * as handled while the tour runs.
	 */
	static boolean handleKey(final KeyHandler.KeyAction action) {
		if (ACTIVE == null) {
			return false;
		}
		switch (action) {
			case ARROW_RIGHT, ENTER -> ACTIVE.goNext();
			case ARROW_LEFT -> ACTIVE.goBack();
			case ESC -> ACTIVE.close();
			default -> {
			}
		}
		return true;
	}

	private void display() {
		Scene scene = stage.getScene();
		// Stage origin plus the scene offset inside the window gives the screen position of the
		// scene content.
		area = new BoundingBox(stage.getX() + scene.getX(), stage.getY() + scene.getY(),
				scene.getWidth(), scene.getHeight());
		// Min, pref and max are all fixed so the pane, and the veil drawn over it, is exactly the
		// scene's size.
		pane.setPrefSize(area.getWidth(), area.getHeight());
		pane.setMinSize(area.getWidth(), area.getHeight());
		pane.setMaxSize(area.getWidth(), area.getHeight());
		popup.getContent().add(pane);
		// Auto-hide, Escape hiding and auto-fix are all off: the popup ends only through close and
		// is never shifted away from the scene it covers.
		popup.setAutoHide(false);
		popup.setHideOnEscape(false);
		popup.setAutoFix(false);
		// The popup has its own scene, so it copies the window's stylesheets for the tour-* style
		// classes to apply.
		popup.getScene().getStylesheets().setAll(scene.getStylesheets());
		// frecce, Invio ed Esc guidano il tour; Tab, Spazio e Alt-F4
		// passano oltre, ogni altro tasto si consuma qui
		pane.addEventFilter(KeyEvent.KEY_PRESSED, ev -> {
			KeyHandler.KeyAction action = switch (ev.getCode()) {
				case RIGHT -> KeyHandler.KeyAction.ARROW_RIGHT;
				case LEFT -> KeyHandler.KeyAction.ARROW_LEFT;
				case ENTER -> KeyHandler.KeyAction.ENTER;
				case ESCAPE -> KeyHandler.KeyAction.ESC;
				default -> null;
			};
			if (action != null) {
				// Goes through the same static path as external callers, which acts on ACTIVE,
				// that is this tour.
				handleKey(action);
				ev.consume();
			} else if (ev.getCode() != KeyCode.TAB && ev.getCode() != KeyCode.SPACE
					&& !(ev.isAltDown() && ev.getCode() == KeyCode.F4)) {
				ev.consume();
			}
		});
		// il rilascio di Alt si consuma sull'overlay
		pane.addEventFilter(KeyEvent.KEY_RELEASED, ev -> {
			if (ev.getCode() == KeyCode.ALT) {
				ev.consume();
			}
		});
		// An external hide of the popup also ends the tour; when close itself hides it, the closed
		// flag makes the re-entry return at once.
		popup.setOnHidden(ev -> close());
		// se la finestra si sposta o cambia dimensione il tour si chiude
		var moved = new InvalidationListener() {
			@Override
			public void invalidated(final Observable obs) {
				close();
			}
		};
		// The same array and listener instance are captured by onClose, so exactly the listeners
		// added here are removed.
		var props = new ReadOnlyDoubleProperty[] {
				stage.xProperty(), stage.yProperty(),
				stage.widthProperty(), stage.heightProperty() };
		for (var prop : props) {
			prop.addListener(moved);
		}
		onClose = () -> {
			for (var prop : props) {
				prop.removeListener(moved);
			}
		};
		// ACTIVE is set before the popup shows and before the first step, so handleKey and close
		// already work during showStep(0).
		ACTIVE = this;
		popup.show(stage, area.getMinX(), area.getMinY());
		showStep(0);
		// showStep(0) may close the tour when no step resolves; entering the loop after that would
		// never return, because close has already run.
		if (!closed) {
			inNestedLoop = true;
			Platform.enterNestedEventLoop(this);
		}
	}

	
	private void showStep(final int startIndex) {
		// Picks the step to show starting from startIndex, with currentIndex and the bounds check
		// as inputs; a negative result means nothing can be shown, so the tour closes.
		int index = HelpActions.resolveStep(steps, startIndex, currentIndex,
				c -> boundsProvider.apply(c) != null);
		if (index < 0) {
			close();
			return;
		}
		currentIndex = index;
		HelpActions.markShown(steps.get(index));
		Bounds spot = boundsProvider.apply(steps.get(index).target());
		double width = area.getWidth();
		double height = area.getHeight();
		// The padded target is clipped to the pane: with the area at screen x 100 and width 800, a
		// target spanning 150..250 gives sx = 44 and sMaxX = min(800, 156) = 156, a hole 112 wide.
		double sx = Math.max(0.0, spot.getMinX() - area.getMinX() - SPOTLIGHT_PADDING);
		double sy = Math.max(0.0, spot.getMinY() - area.getMinY() - SPOTLIGHT_PADDING);
		double sMaxX = Math.min(width, spot.getMaxX() - area.getMinX() + SPOTLIGHT_PADDING);
		double sMaxY = Math.min(height, spot.getMaxY() - area.getMinY() + SPOTLIGHT_PADDING);
		spot = new BoundingBox(sx, sy, sMaxX - sx, sMaxY - sy);
		// il velo oscura tutta l'area tranne il foro dello spotlight
		Rectangle hole = new Rectangle(spot.getMinX(), spot.getMinY(),
				spot.getWidth(), spot.getHeight());
		hole.setArcWidth(20.0);
		hole.setArcHeight(20.0);
		// The veil is the full-pane rectangle minus the rounded hole, so clicks and shading cover
		// everything except the target.
		Shape veil = Shape.subtract(new Rectangle(0.0, 0.0, width, height), hole);
		veil.getStyleClass().add("tour-dim");

		HelpActions.Listener step = steps.get(index);
		boolean last = index == steps.size() - 1;
		Label title = new Label(step.title());
		title.getStyleClass().add("tour-title");
		title.setWrapText(true);
		title.setMaxWidth(MAX_TEXT_WIDTH);
		Label text = new Label(step.text());
		text.getStyleClass().add("tour-text");
		text.setWrapText(true);
		text.setMaxWidth(MAX_TEXT_WIDTH);
		text.setPrefWidth(MAX_TEXT_WIDTH);
		Label count = new Label(HelpActions.formatStep(index, steps.size()));
		count.getStyleClass().add("tour-step");
		Region spacer = Widgets.spacer();
		Button back = Widgets.iconButton(null,
				"BUTTON_TOUR_BACK", this::goBack);
		// Back is disabled on the first step; on the last step next shows the end label and closes
		// via goNext.
		back.setDisable(index == 0);
		Button next = Widgets.iconButton(null,
				last ? "BUTTON_TOUR_END" : "BUTTON_TOUR_NEXT", this::goNext);
		next.setDefaultButton(true);
		HBox commands = new HBox(count, spacer, back, next);
		// The skip button is added only before the last step, where next would already end the
		// tour.
		if (!last) {
			commands.getChildren().add(Widgets.iconButton(null,
					"BUTTON_TOUR_SKIP", this::close));
		}
		// i pulsanti non prendono il focus: la tastiera resta al filtro
		// del pannello
		for (Node node : commands.getChildren()) {
			node.setFocusTraversable(false);
		}
		commands.getStyleClass().add("tour-commands");
		VBox balloon = new VBox(title, text, commands);
		balloon.getStyleClass().add("tour-box");
		// The balloon is placed in the scene first, because applyCss needs the scene's stylesheets
		// before the balloon can be measured.
		pane.getChildren().setAll(veil, balloon);

		// si misura il balloon con gli stili applicati, poi lo si colloca
		// accanto allo spotlight
		balloon.applyCss();
		double boxW = balloon.prefWidth(-1);
		// Height is asked for the chosen width because the labels wrap.
		double boxH = balloon.prefHeight(boxW);
		balloon.resize(boxW, boxH);
		BalloonLayout.LayoutRect areaRect = new BalloonLayout.LayoutRect(0.0, 0.0, width, height);
		BalloonLayout.LayoutRect spotRect = new BalloonLayout.LayoutRect(spot.getMinX(), spot.getMinY(),
				spot.getWidth(), spot.getHeight());
		// placeBalloon chooses the side of the spotlight and positionBalloon gives the balloon's
		// rectangle, both inside the pane's bounds.
		BalloonLayout.BalloonSide side = BalloonLayout.placeBalloon(spotRect, boxW, boxH, areaRect);
		BalloonLayout.LayoutRect boxRect = BalloonLayout.positionBalloon(side, spotRect,
				boxW, boxH, areaRect);
		Bounds box = new BoundingBox(boxRect.x(), boxRect.y(), boxW, boxH);
		balloon.relocate(box.getMinX(), box.getMinY());
		Rectangle bubble = new Rectangle(box.getMinX(), box.getMinY(),
				box.getWidth(), box.getHeight());
		bubble.setArcWidth(24.0);
		bubble.setArcHeight(24.0);
		// senza un lato libero il balloon resta senza freccia
		Shape balloonShape = side == BalloonLayout.BalloonSide.NONE
				? bubble
				: Shape.union(bubble, makeArrow(side, spot, box));
		balloonShape.getStyleClass().add("tour-balloon");
		// Drawing order: veil at the back, then the balloon's filled shape, then the VBox content
		// on top of it.
		pane.getChildren().setAll(veil, balloonShape, balloon);
	}

	
	/**
	 * Builds a triangle 28 wide and 14 long on the balloon edge named by side. Its base sits 1
	 * inside the box so the union has no seam. Its centre follows the spotlight's centre but stays
	 * between the straight parts of the edge: for a box spanning y 100..300 and a spot centred at
	 * y 90, arrowY clamps to 126, so the base spans 112..140.
	 */
	private static Polygon makeArrow(final BalloonLayout.BalloonSide side, final Bounds spot,
			final Bounds box) {
		double arrowY = BalloonLayout.clamp(spot.getCenterY(),
				box.getMinY() + CORNER_RADIUS
						+ 14.0,
				box.getMaxY() - CORNER_RADIUS
						- 14.0);
		double arrowX = BalloonLayout.clamp(spot.getCenterX(),
				box.getMinX() + CORNER_RADIUS
						+ 14.0,
				box.getMaxX() - CORNER_RADIUS
						- 14.0);
		double hB = 14.0;
		double ln = 14.0;
		double bd = 1.0;
		return switch (side) {
			case LEFT -> new Polygon(
					box.getMinX() + bd, arrowY - hB,
					box.getMinX() - ln, arrowY,
					box.getMinX() + bd, arrowY + hB);
			case RIGHT -> new Polygon(
					box.getMaxX() - bd, arrowY - hB,
					box.getMaxX() + ln, arrowY,
					box.getMaxX() - bd, arrowY + hB);
			case TOP -> new Polygon(
					arrowX - hB, box.getMinY() + bd,
					arrowX, box.getMinY() - ln,
					arrowX + hB, box.getMinY() + bd);
			case BOTTOM, NONE -> new Polygon(
					arrowX - hB, box.getMaxY() - bd,
					arrowX, box.getMaxY() + ln,
					arrowX + hB, box.getMaxY() - bd);
		};
	}

	private void goNext() {
		// A negative index means there is no following step, so pressing next on the last step
		// ends the tour.
		int next = HelpActions.nextStepIndex(currentIndex, steps.size());
		if (next < 0) {
			close();
		} else {
			showStep(next);
		}
	}

	private void goBack() {
		// previousStepIndex returning the same index means there is no earlier step, so nothing is
		// redrawn.
		if (HelpActions.previousStepIndex(currentIndex) != currentIndex) {
			showStep(HelpActions.previousStepIndex(currentIndex));
		}
	}

	/**
	 * Order matters: the flag is set first so the onHidden re-entry returns at once, the listeners
	 * are removed before hiding, and the nested loop is exited last, which resumes display and
	 * then show.
	 */
	private void close() {
		if (closed) {
			return;
		}
		closed = true;
		ACTIVE = null;
		onClose.run();
		popup.hide();
		if (inNestedLoop) {
			inNestedLoop = false;
			Platform.exitNestedEventLoop(this, null);
		}
	}

}
