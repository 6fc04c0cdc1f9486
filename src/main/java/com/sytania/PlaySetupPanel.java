/*
 * Builds a scrollable setup form whose controls mirror and edit one GameLoadResult held in loaded.
 * open creates the settings and fills the pickers from its lists, then syncControls writes every
 * value back into the controls and reports the setup to the active GameScreenController. Each control
 * listener goes through guardedUpdate, which edits loaded and re-syncs, while the updating flag
 * stops the sync's own control writes from feeding back into those listeners. Play and cancel run
 * onDone before handing off to the mode, and clear must run before open will build new settings.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.ghero.commons.StringLib;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The setup screen for a play mode: a computer section, a user-play section,
 * plus the opening-book and set-up ("Position") sections, with the shared
 * Start / cancel commands under the form. It edits a single
 * {@link GameLoadResult}, which the active mode
 * {@link GameScreenController#start(GameLoadResult) starts} or cancels.
 */
public final class PlaySetupPanel extends VBox {

	/**
	 * Used as both the minimum and preferred width of every form's label column, so the labels of
	 * all four sections line up.
	 */
	private static final double LABEL_WIDTH = 130;

	/**
	 * Run by the play and cancel buttons just before the mode is started or cancelled.
	 */
	private final Runnable onDone;

	/** The mode's settings; {@code null} until {@link #open(boolean)}. */
	private GameLoadResult loaded;

	// ---- Engine selection ---------------------------------------------------
	private final ComboBox<String> engineCombo = new ComboBox<>();
	/** The opponent choice (see {@link PlayerSlots.SlotKind}). */
	private final ToggleGroup slotGroup = new ToggleGroup();
	/**
	 * Holds one toggle button per slot kind; syncControls hides the row when there is only one
	 * kind to pick.
	 */
	private final HBox slotBox = new HBox();
	/** The engine level, shown only with a Human opponent. */
	private final ToggleGroup levelGroup = new ToggleGroup();
	private final HBox levelBox = new HBox();
	private final Label noteLabel = new Label(Messages.get("PLAY_SETUP_ENGINE_HUMAN_NOTE"));
	/**
	 * Shown only when the settings report no engines at all.
	 */
	private final Label noEnginesLabel = reasonLabel("GAME_DIALOG_NO_ENGINES");

	// ---- Game time (the computer's clock) — graphic buttons ----------------
	private final ToggleGroup computerTimeGroup = new ToggleGroup();
	/**
	 * Filled by open with one toggle per time control, each carrying its index into
	 * timeControls().
	 */
	private final HBox computerTimeBox = new HBox();

	// ---- Color + time (user play) — graphic buttons ------------------------
	private final RadioButton whiteRadio = new RadioButton(Messages.get("COLOR_WHITE"));
	private final RadioButton blackRadio = new RadioButton(Messages.get("COLOR_BLACK"));
	/**
	 * The colour maps by identity: blackRadio stands for colour 1 and whiteRadio for 0, both when
	 * reading and when writing loaded.
	 */
	private final ToggleGroup colorGroup = new ToggleGroup();
	private final ToggleGroup userTimeGroup = new ToggleGroup();
	/**
	 * Built from the same time controls as computerTimeBox, but bound to a separate setting
	 * through its own group.
	 */
	private final HBox userTimeBox = new HBox();

	// ---- Opening book -------------------------------------------------------
	private final CheckBox bookCheck = new CheckBox(Messages.get("GAME_DIALOG_OPENING_TREE_ENABLED"));
	private final ComboBox<String> bookCombo = new ComboBox<>();
	private final Label noBookLabel = reasonLabel("GAME_DIALOG_NO_OPENING_TREE");
	/**
	 * Kept visible when no tree is available, so the no-book reason still has a label beside it.
	 */
	private final Label bookNameLabel = Widgets.formLabel("PLAY_SETUP_BOOK_NAME");
	private final Label distributionLabel = Widgets.formLabel("GAME_DIALOG_OPENING_TREE_DISTRIBUTION");
	private final ComboBox<String> distributionCombo = new ComboBox<>();

	// ---- Set-up position ----------------------------------------------------
	private final Label positionLabel = new Label();

	// ---- Validation + commands ---------------------------------------------
	private final Label errorLabel = new Label();
	/**
	 * Disabled whenever loaded.canPlay() is false, and returned by nodesFor for the start part.
	 */
	private final Button playButton;
	private final Button cancelButton;

	/** Guards programmatic control writes from re-entering their listeners. */
	private boolean updating;

	/** The form content's scroll container, scrolled to a section by {@link #nodesFor}. */
	private final ScrollPane scroll;

	// The configuration sections.
	private final VBox computerSection;
	private final VBox userSection;
	private final VBox bookSection;
	private final VBox positionSection;

	/**
	 * Builds only the layout and wires the listeners; every picker stays empty until open fills it
	 * from fresh settings.
	 */
	public PlaySetupPanel(Runnable onDone) {
		this.onDone = onDone;
		Label title = new Label(Messages.get("PLAY_SETUP_TITLE"));
		title.getStyleClass().add("play-setup-title");

		// --- Computer match: the opponent, level and engine pickers, and
		//     the computer's game time. ---
		GridPane engineForm = newForm();
		noteLabel.getStyleClass().add("panel-note");
		noteLabel.setWrapText(true);
		// All engine pickers sit in one column; syncControls shows only those that apply to the
		// current slot kind.
		VBox engineSection = new VBox(slotBox, levelBox, engineCombo, noteLabel, noEnginesLabel);
		engineSection.getStyleClass().add("play-setup-engine");
		Label engineLabel = Widgets.formLabel("PLAY_SETUP_ENGINE");
		engineLabel.getStyleClass().add("play-setup-label-top");
		GridPane.setValignment(engineLabel, VPos.TOP);
		engineForm.addRow(0, engineLabel, engineSection);
		Label computerTimeLabel = Widgets.formLabel("GROUP_GAME_DIALOG_TIME");
		GridPane.setValignment(computerTimeLabel, VPos.CENTER);
		engineForm.addRow(1, computerTimeLabel, computerTimeBox);
		computerTimeBox.setMaxWidth(Double.MAX_VALUE);

		// --- User play: color + time. ---
		GridPane userForm = newForm();
		whiteRadio.setToggleGroup(colorGroup);
		blackRadio.setToggleGroup(colorGroup);
		HBox colorBox = new HBox(whiteRadio, blackRadio);
		colorBox.getStyleClass().add("form-inline");
		userForm.addRow(0, Widgets.formLabel("PLAY_SETUP_COLOR"), colorBox);
		Label userTimeLabel = Widgets.formLabel("GROUP_GAME_DIALOG_TIME");
		GridPane.setValignment(userTimeLabel, VPos.CENTER);
		userForm.addRow(1, userTimeLabel, userTimeBox);
		userTimeBox.setMaxWidth(Double.MAX_VALUE);

		// --- Opening book. ---
		GridPane bookForm = newForm();
		// The checkbox spans both grid columns because it carries its own text and has no separate
		// label.
		bookForm.add(bookCheck, 0, 0, 2, 1);
		// noBookLabel shares the combo's row and takes its place when no opening tree is
		// available.
		HBox bookRow = new HBox(bookCombo, noBookLabel);
		bookCombo.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(bookCombo, Priority.ALWAYS);
		distributionCombo.setMaxWidth(Double.MAX_VALUE);
		bookForm.addRow(1, bookNameLabel, bookRow);
		bookForm.addRow(2, distributionLabel, distributionCombo);

		// --- Set-up ("Position"): the position's description with a change
		//     button. ---
		Button setPositionButton = Widgets.iconButton(
			"M2 5C2 3.34315 3.34315 2 5 2h14c1.6569 0 3 1.34315 3 3v14c0 1.6569 -1.3431 3 -3 3H5C3.34315 22 2 20.6569 2 19Zm2 14v-7h8v8H5C4.44772 20 4 19.5523 4 19Z M20 12H12V4h7c.5523 0 1 .44772 1 1z",
			"BUTTON_GAME_DIALOG_SET_POSITION", this::setPosition);
		GridPane positionForm = newForm();
		positionLabel.getStyleClass().add("form-label");
		positionLabel.setWrapText(true);
		// The description sits in the label column, so it is held to the fixed label width and
		// wraps there.
		positionForm.addRow(0, positionLabel, setPositionButton);
		GridPane.setHalignment(setPositionButton, HPos.LEFT);

		// --- Validation reason + the shared commands. They stay OUTSIDE the
		//     form scroll container so they never scroll away. ---
		errorLabel.getStyleClass().add("game-dialog-reason");
		errorLabel.setWrapText(true);
		playButton = Widgets.iconButton(
			"M7 4v16l13 -8z", "BUTTON_PLAY_SETUP_PLAY", () -> {
				GameScreenController mode = findMode();
				// loaded is null before open and after clear, so a click at those times does
				// nothing.
				if (mode == null || loaded == null) return;
				// No game starts without a default player name.
				if (PlayerNames.getDefaultPlayerName() == null) return;
				// The screen is dismissed through onDone before the mode receives the settings.
				onDone.run();
				mode.start(loaded);
			});
		playButton.getStyleClass().add("play-setup-play");
		// The primary command spans the command row.
		playButton.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(playButton, Priority.ALWAYS);
		cancelButton = Widgets.iconButton(
			"M9 11l-4 4l4 4m-4 -4h11a4 4 0 0 0 0 -8h-1", "BUTTON_PLAY_SETUP_CANCEL", () -> {
				GameScreenController mode = findMode();
				if (mode == null) return;
				onDone.run();
				mode.cancel();
			});
		// Keeps cancel at its preferred width while play takes all the spare width in the row.
		cancelButton.setMinWidth(Region.USE_PREF_SIZE);
		HBox buttonRow = new HBox(playButton, cancelButton);
		buttonRow.getStyleClass().add("play-setup-commands");

		// --- Sections. ---
		computerSection = section("GROUP_PLAY_SETUP_COMPUTER", "play-setup-main", engineForm);
		userSection = section("GROUP_PLAY_SETUP_USER", "play-setup-main", userForm);
		bookSection = section("GROUP_PLAY_SETUP_BOOK", "play-setup-minor", bookForm);
		positionSection = section("GROUP_PLAY_SETUP_POSITION", "play-setup-minor", positionForm);
		// scrollTo relies on each section's bounds within this VBox, which is the scroll pane's
		// content.
		VBox sections = new VBox(title, computerSection, userSection, bookSection, positionSection);
		sections.getStyleClass().add("play-setup-form");

		// --- The form scrolls while the commands stay visible. ---
		scroll = new ScrollPane(sections);
		scroll.getStyleClass().add("play-setup-scroll");
		scroll.setFitToWidth(true);
		scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		VBox.setVgrow(scroll, Priority.ALWAYS);

		VBox contents = new VBox(scroll, errorLabel, buttonRow);
		contents.getStyleClass().add("play-setup-form");
		VBox.setVgrow(contents, Priority.ALWAYS);
		getChildren().add(contents);
		getStyleClass().addAll("panel-card", "play-setup");

		// Listeners are wired last, once every control they touch exists.
		bindListeners();
	}

	/** Drops the working settings. */
	public void clear() {
		// After this, play and every control edit are ignored until the next open builds new
		// settings.
		loaded = null;
	}

	/**
	 * Opens the screen on fresh settings, unless they are already open or no
	 * mode is active; {@code cancellable} tells whether the cancel button is
	 * shown.
	 *
	 * @param cancellable whether the cancel button is shown
	 */
	public void open(boolean cancellable) {
		// A repeated open keeps the user's edits and does not even update the cancel button's
		// visibility.
		if (loaded != null || findMode() == null) return;
		loaded = new GameLoadResult();
		loaded.select(0);
		// Replacing items and toggles fires the selection listeners; with updating set,
		// guardedUpdate ignores them instead of writing partial state into loaded.
		updating = true;
		engineCombo.getItems().setAll(loaded.engineNames());
		List<PlayerSlots.SlotKind> slots = loaded.slotKinds();
		fillToggles(slotBox, slotGroup,
			slots.stream().map(GameLoadResult::slotLabel).toList(), slots, true);
		List<Integer> levels = loaded.levels();
		fillToggles(levelBox, levelGroup,
			levels.stream().map(GameLoadResult::levelLabel).toList(), levels, true);
		bookCombo.getItems().setAll(loaded.bookNames());
		distributionCombo.getItems().setAll(loaded.distributionNames());
		// The clocks are buttons, one per time control, carrying its index.
		String[] controls = loaded.timeControls();
		// Three time controls, for example, give buttons carrying 0, 1 and 2 in both clock rows.
		fillToggles(computerTimeBox, computerTimeGroup, List.of(controls), indexList(controls.length), false);
		fillToggles(userTimeBox, userTimeGroup, List.of(controls), indexList(controls.length), false);
		updating = false;
		Widgets.setShown(cancelButton, cancellable);
		// Runs after updating is cleared, so the controls are set to loaded's values and the mode
		// is told about the starting setup.
		syncControls();
	}

	// ---- Synchronization ----------------------------------------------------

	private void syncControls() {
		// Every control write below would trigger a listener; the flag makes those calls return at
		// once in guardedUpdate.
		updating = true;
		// prepare runs before any value is read, so everything below sees the prepared state.
		loaded.prepare();
		GameLoadResult.Settings settings = loaded.settings();
		PlayerSlots.SlotKind slot = loaded.slotKind();
		Widgets.setShown(slotBox, loaded.slotKinds().size() > 1);
		// The level row and its note appear only with a Human opponent; the engine combo only with
		// a FULL slot and at least two engines.
		Widgets.setShown(levelBox, slot == PlayerSlots.SlotKind.HUMAN);
		Widgets.setShown(noteLabel, slot == PlayerSlots.SlotKind.HUMAN);
		// The engine list shows only with a choice to make.
		Widgets.setShown(engineCombo,
				slot == PlayerSlots.SlotKind.FULL && loaded.engineNames().size() > 1);
		Widgets.setShown(noEnginesLabel, !loaded.hasEngines());
		selectByData(slotGroup, slot);
		selectByData(levelGroup, loaded.level());
		engineCombo.getSelectionModel().select(loaded.engineIndex());
		selectByData(computerTimeGroup, loaded.computerTimeIndex());
		selectByData(userTimeGroup, loaded.userTimeIndex());
		// A colour index of 1 selects black; any other value selects white.
		colorGroup.selectToggle(loaded.colorIndex() == 1 ? blackRadio : whiteRadio);
		// Opening book.
		boolean bookEnabled = loaded.isBookEnabled();
		boolean treeAvailable = loaded.isTreeAvailable();
		bookCheck.setSelected(bookEnabled);
		bookCheck.setDisable(settings.isBookLocked());
		// With a tree available and the book on, the combo and distribution row show; with it off
		// they hide; with no tree only the reason shows.
		Widgets.setShown(bookCombo, treeAvailable && bookEnabled);
		Widgets.setShown(noBookLabel, !treeAvailable);
		bookCombo.getSelectionModel().select(loaded.bookIndex());
		// For example, tree available but book off hides the name label, combo and distribution
		// row, leaving only the checkbox.
		Widgets.setShown(bookNameLabel, !treeAvailable || bookEnabled);
		Widgets.setShown(distributionLabel, treeAvailable && bookEnabled);
		Widgets.setShown(distributionCombo, treeAvailable && bookEnabled);
		distributionCombo.getSelectionModel().select(loaded.distributionIndex());
		// Set-up position and validation.
		positionLabel.setText(loaded.positionText());
		String error = loaded.errorText();
		// Visibility is decided by whether the error is null, not by its text; StringLib.safe only
		// feeds the label a usable string.
		errorLabel.setText(StringLib.safe(error));
		Widgets.setShown(errorLabel, error != null);
		playButton.setDisable(!loaded.canPlay());
		// The flag is cleared before the mode is notified, so controls the mode touches in its
		// callback reach their listeners again.
		updating = false;

		// Tells the active mode about the changed setup.
		GameScreenController activeMode = findMode();
		// Called on every sync, the first one from open included.
		if (activeMode != null) activeMode.onSetupChanged(loaded.position(), loaded.modeIndex());
	}

	// ---- Wiring -------------------------------------------------------------

	private void bindListeners() {
		bindIndex(engineCombo, i -> guardedUpdate(() -> loaded.setEngineIndex(i)));
		slotGroup.selectedToggleProperty().addListener((o, old, selected) -> {
			// Clicking the selected toggle button deselects it; restoring the old one keeps one
			// slot always chosen, and that restore fires this listener again with a non-null
			// value.
			if (selected == null) slotGroup.selectToggle(old);
			else guardedUpdate(() -> loaded.setSlotKind((PlayerSlots.SlotKind) selected.getUserData()));
		});
		levelGroup.selectedToggleProperty().addListener((o, old, selected) -> {
			if (selected == null) levelGroup.selectToggle(old);
			else guardedUpdate(() -> loaded.setLevel((Integer) selected.getUserData()));
		});
		bindIndex(bookCombo, i -> guardedUpdate(() -> loaded.setBookIndex(i)));
		bindIndex(distributionCombo, i -> guardedUpdate(() -> loaded.setDistributionIndex(i)));
		// The checkbox needs no null handling: its value is always true or false.
		bookCheck.selectedProperty().addListener((o, old, selected) ->
				guardedUpdate(() -> loaded.setBookEnabled(selected)));
		colorGroup.selectedToggleProperty().addListener((o, old, selected) -> {
			// Radio buttons in a group do not clear when clicked again, so no restore is needed
			// and null is simply ignored.
			if (selected != null) guardedUpdate(() -> loaded.setColor(selected == blackRadio ? 1 : 0));
		});
		userTimeGroup.selectedToggleProperty().addListener((o, old, selected) -> {
			if (selected == null) userTimeGroup.selectToggle(old);
			else guardedUpdate(() -> loaded.setUserTime((Integer) selected.getUserData()));
		});
		computerTimeGroup.selectedToggleProperty().addListener((o, old, selected) -> {
			if (selected == null) computerTimeGroup.selectToggle(old);
			else guardedUpdate(() -> loaded.setComputerTime((Integer) selected.getUserData()));
		});
	}

	/** Runs {@code edit} then re-synchronizes, unless mid-programmatic-update. */
	private void guardedUpdate(Runnable edit) {
		// Also skips edits once loaded is null, for example after clear while the screen is still
		// shown.
		if (updating || loaded == null) return;
		edit.run();
		// Every edit ends in a full re-sync, so dependent visibility and the play button's state
		// follow the change.
		syncControls();
	}

	/** Edits the set-up position; a {@code null} result leaves it unchanged. */
	private void setPosition() {
		if (loaded == null) return;
		ChessController click = ChessController.getInstance();
		// The current position and colour are handed over; a null result means nothing was chosen.
		CompletePosition copy = click.positionAfter(loaded.position(), loaded.colorIndex());
		if (copy != null) guardedUpdate(() -> loaded.setPosition(copy));
	}

	// ---- Helpers ------------------------------------------------------------

	private static GameScreenController findMode() {
		// Returns null when no mode is active; every caller checks for it.
		return Widgets.findService(GameScreenController.class);
	}

	/** A two-column form grid with a fixed-width label column. */
	private static GridPane newForm() {
		GridPane grid = new GridPane();
		grid.getStyleClass().add("form");
		ColumnConstraints labels = new ColumnConstraints();
		// Min and preferred width are both fixed, so the label column neither shrinks nor grows
		// with its text.
		labels.setMinWidth(LABEL_WIDTH);
		labels.setPrefWidth(LABEL_WIDTH);
		ColumnConstraints fields = new ColumnConstraints();
		fields.setHgrow(Priority.ALWAYS);
		// The field column takes all spare width, which lets the maxed-out combos and toggle rows
		// stretch.
		fields.setFillWidth(true);
		grid.getColumnConstraints().setAll(labels, fields);
		return grid;
	}

	/** A titled section wrapping one form. */
	private static VBox section(String titleKey, String weight, Node form) {
		Label title = new Label(Messages.get(titleKey));
		title.getStyleClass().add("form-group-title");
		VBox box = new VBox(title, form);
		box.getStyleClass().addAll("game-dialog-section", weight);
		return box;
	}

	/** The indexes {@code 0 .. count-1}, the payload of the clock buttons. */
	private static List<Integer> indexList(int count) {
		List<Integer> indexes = new ArrayList<>();
		// A count of zero gives an empty list, and fillToggles then leaves the row empty.
		for (int i = 0; i < count; i++) indexes.add(i);
		return indexes;
	}

	/**
	 * Fills a row with segmented toggle buttons, one per label, each carrying
	 * the matching value. With {@code expand} each button keeps at least its
	 * preferred width; otherwise the buttons share the row's width equally.
	 */
	private static void fillToggles(HBox box, ToggleGroup group, List<String> labels,
			List<?> values, boolean expand) {
		// Old buttons leave both the row and the group, so a refill never keeps stale choices.
		box.getChildren().clear();
		group.getToggles().clear();
		// setAll replaces any classes on the row rather than adding to them.
		box.getStyleClass().setAll("play-setup-times", "segmented-bar", "segmented-full");
		for (int i = 0; i < labels.size(); i++) {
			ToggleButton button = new ToggleButton(labels.get(i));
			button.getStyleClass().add("segment");
			button.setToggleGroup(group);
			// values is read at each label's index, so it must hold at least as many entries as
			// labels.
			button.setUserData(values.get(i));
			if (expand) button.setMinWidth(Region.USE_PREF_SIZE);
			else button.setPrefWidth(1);
			button.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(button, Priority.ALWAYS);
			box.getChildren().add(button);
		}
	}

	/** Selects the toggle whose payload equals {@code value}, if any. */
	private static void selectByData(ToggleGroup group, Object value) {
		for (Toggle toggle : group.getToggles()) {
			// The loop does not stop early: if several toggles match, the last one wins; if none
			// match, the selection is left as it was.
			if (Objects.equals(toggle.getUserData(), value)) group.selectToggle(toggle);
		}
	}

	/** Routes a non-negative selection of {@code combo} to {@code action}. */
	private static void bindIndex(ComboBox<String> combo, IntConsumer action) {
		combo.getSelectionModel().selectedIndexProperty().addListener((o, old, index) -> {
			// The index is -1 when the selection is cleared, for example while the items are
			// replaced, and is ignored.
			if (index.intValue() >= 0) action.accept(index.intValue());
		});
	}

	/**
	 * The nodes showing {@code part}: scrolls the matching section into view
	 * and returns it; empty for other parts.
	 */
	List<Node> nodesFor(HelpActions.ChessBoardPart part) {
		// Scrolling happens as a side effect of asking for a section; the start part returns the
		// play button without scrolling.
		return switch (part) {
			case PLAY_COMPUTER -> List.of(scrollTo(computerSection));
			case PLAY_USER -> List.of(scrollTo(userSection));
			case PLAY_BOOK -> List.of(scrollTo(bookSection));
			case PLAY_POSITION -> List.of(scrollTo(positionSection));
			case PLAY_START -> List.of(playButton);
			default -> List.of();
		};
	}

	/**
	 * Scrolls the form so {@code section} stands at the viewport's top, as far
	 * as the content allows, then returns {@code section}.
	 */
	private Node scrollTo(VBox section) {
		// For example, 1000 pixels of content in a 400-pixel viewport leave 600 to scroll; a
		// section at y = 300 gives a scroll value of 0.5, clamped to 0 to 1.
		double overflow = scroll.getContent().getLayoutBounds().getHeight()
				- scroll.getViewportBounds().getHeight();
		// When the content fits the viewport the scroll position is left as it is.
		if (overflow > 0) scroll.setVvalue(Math.max(0,
				Math.min(1, section.getBoundsInParent().getMinY() / overflow)));
		return section;
	}

	/**
	 * Builds a reason line styled like the validation message under the form.
	 */
	private static Label reasonLabel(String key) {
		Label label = new Label(Messages.get(key));
		label.getStyleClass().add("game-dialog-reason");
		return label;
	}
}
