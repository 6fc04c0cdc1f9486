/*
 * Drives the Eboard indicator on the mode rail: a button with a colored status dot and tooltip,
 * and a popup with a description, a diagram of the engine position and commands. All of these read
 * one EboardState. onMove, onPositionSet and update feed that state and then call refresh, which
 * recolors the dot, rewrites the tooltip and any open popup, pushes changed diff squares through
 * EboardFacade and schedules delayed marking of differing squares on the main board. Popup
 * commands hide the popup before running their action.
 */
package com.sytania;

import it.chesslab.chessboard.Position;
import it.chesslab.chessboard.SimplePosition;

import java.util.Arrays;

import javafx.animation.PauseTransition;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Popup;
import javafx.util.Duration;

/**
 * The Eboard indicator of the mode rail, combining the status dot over the
 * Eboard button with the popup describing the board state.
 */
final class EboardModeButton {

    private static final double ICON_SIZE = 25;
    private static final double DOT_RADIUS = 5.5;
    private static final double BOARD_PANEL_SIZE = 220;
    private static final double NOTE_WIDTH = 300;
    private static final double POPUP_OFFSET = 6;

    /**
     * Single source for the dot color, tooltip, popup texts and square markings; each entry point
     * updates it before refresh.
     */
    private final EboardState state = new EboardState();
    private final BoardView boardView;
    private final Runnable onSettings;

    private final Button modeButton = new Button();
    private final Circle dot = new Circle(DOT_RADIUS);
    private final Tooltip tooltip = new Tooltip();
    private final Popup popup = new Popup();
    private PopupPlacer popupPlacer;
    private final VBox popupContent = new VBox();
    private final Label noteLabel = new Label();
    private final Label descriptionLabel = new Label();
    private final BoardView diagramView = new BoardView(false);
    private final Button actionButton = new Button();
    /**
     * Delays marking the differing squares on the main board; every refresh stops it and may
     * restart it.
     */
    private final PauseTransition delayTimer = new PauseTransition();

    /**
     * Last squares passed to sendBoardData. Starting empty means nothing is sent until a refresh
     * yields a non-empty diff, since Arrays.equals treats two empty arrays as equal.
     */
    private int[] lastHighlight = new int[0];

    EboardModeButton(BoardView boardView, Runnable onSettings) {
        this.boardView = boardView;
        this.onSettings = onSettings;
        initButton();
        buildPopup();
        // When the delay ends, the board marks the squares that differ at that moment, not those
        // from the refresh that started the timer.
        delayTimer.setOnFinished(event ->
                boardView.setMarkedSquares(state.getDifferentSquares()));
        refresh();
    }

    Node getModeButton() {
        return modeButton;
    }

    /** Updates the state after the main position changed. */
    void onMove(EngineInfo currentConfigEngine, boolean orphaned, Position currentPosition,
                int squares) {
        // Auto-sync is refreshed before update is asked whether the state changed; listeners are
        // notified only when update returns true, and the mode is applied after that.
        state.setAutoSync(EboardFacade.canUseEboard());
        if (state.update(currentConfigEngine, orphaned, currentPosition)) {
            EboardNotifier.onStateChanged();
        }
        state.setMode(squares);
        refresh();
    }

    /** Re-renders the indicator and popup after a state change. */
    void update() {
        refresh();
    }

    /** Notifies the indicator that the position was set. */
    void onPositionSet(Position position) {
        // The board is reset through the facade only when setBoardPosition reports a change.
        if (state.setBoardPosition(position)) {
            EboardFacade.resetBoardIfNeeded();
        }
        refresh();
    }

    private void initButton() {
        dot.getStyleClass().add("eboard-dot");
        StackPane icon = new StackPane(Widgets.iconImage("MODE_RAIL_EBOARD", ICON_SIZE), dot);
        StackPane.setAlignment(dot, Pos.TOP_RIGHT);
        dot.setTranslateX(DOT_RADIUS);
        dot.setTranslateY(-DOT_RADIUS / 2);
        modeButton.setText(String.join("\n", EboardTexts.getModeRailLines()));
        modeButton.setGraphic(icon);
        modeButton.getStyleClass().addAll("mode-button", "eboard-indicator");
        modeButton.setTooltip(tooltip);
        // Recomputing the text as the tooltip shows picks up the current connection label even
        // between refreshes.
        tooltip.setOnShowing(event -> tooltip.setText(EboardTexts.getModeRailTooltip(state,
                EboardFacade.getEboardLabelIfConnected())));
        modeButton.setOnAction(event -> showPopup());
    }

    /** Refreshes the tooltip, the dot color and the board markings. */
    private void refresh() {
        state.setAutoSync(EboardFacade.canUseEboard());
        // The key is built from the state constant's name, so every state needs a matching
        // COLOR_MODE_RAIL_EBOARD_ entry; Color.web throws IllegalArgumentException if "#" plus the
        // looked-up text is not a valid color.
        dot.setFill(Color.web("#" + TranslationLookup.translate(
                "COLOR_MODE_RAIL_EBOARD_" + state.getState().name())));
        tooltip.setText(EboardTexts.getModeRailTooltip(state, EboardFacade.getEboardLabelIfConnected()));
        // A hidden popup is brought up to date by showPopup when it is next opened.
        if (popup.isShowing()) {
            updatePopupContent();
        }
        int[] squares = state.getDiffSquares();
        // Sends only when the diff squares differ in content from the last send, so repeated
        // refreshes with the same squares send nothing.
        if (!Arrays.equals(squares, lastHighlight)) {
            lastHighlight = squares;
            EboardFacade.sendBoardData(squares);
        }
        // Any pending marking is cancelled first. Marks are cleared at once while diff squares
        // exist or nothing differs; the timer runs only when diff squares are empty but differing
        // squares remain. E.g. no diff squares, differing squares 12 and 28, delay 500 gives marks
        // on both after 500 ms unless another refresh comes first.
        delayTimer.stop();
        if (squares.length > 0 || state.getDifferentSquares().length == 0) {
            boardView.setMarkedSquares((int[]) null);
        } else {
            delayTimer.setDuration(Duration.millis(state.getRefreshDelay()));
            delayTimer.playFromStart();
        }
    }

    private void buildPopup() {
        Label title = new Label(Messages.get("EBOARD_POPUP_TITLE"));
        title.getStyleClass().add("eboard-popup-title");
        noteLabel.getStyleClass().add("panel-note");
        // Binding managed to visible makes the hidden note take no space in the VBox.
        noteLabel.managedProperty().bind(noteLabel.visibleProperty());
        descriptionLabel.setWrapText(true);
        descriptionLabel.setPrefWidth(NOTE_WIDTH);
        descriptionLabel.setMinHeight(Region.USE_PREF_SIZE);
        diagramView.setMinSize(BOARD_PANEL_SIZE, BOARD_PANEL_SIZE);
        diagramView.setPrefSize(BOARD_PANEL_SIZE, BOARD_PANEL_SIZE);
        diagramView.setMaxSize(BOARD_PANEL_SIZE, BOARD_PANEL_SIZE);
        // The diagram ignores the mouse, so it is view only and clicks fall through it.
        diagramView.setMouseTransparent(true);
        // Starts from an empty builder; updatePopupContent later puts the engine position in.
        diagramView.applyState(BoardChange.fromBuilder(new PositionBuilder()));
        HBox board = new HBox(diagramView);
        board.setAlignment(Pos.CENTER);
        Label gesturesTitle = new Label(Messages.get("EBOARD_POPUP_GESTURES"));
        gesturesTitle.getStyleClass().add("form-group-title");
        VBox gestures = new VBox(gesturesTitle);
        for (String line : EboardTexts.getGestureHint()) {
            Label hint = new Label(line);
            hint.getStyleClass().add("panel-note");
            hint.setWrapText(true);
            hint.setPrefWidth(NOTE_WIDTH);
            hint.setMinHeight(Region.USE_PREF_SIZE);
            gestures.getChildren().add(hint);
        }
        gestures.getStyleClass().add("eboard-popup-gestures");
        // Its label changes per state in updatePopupContent, but its handler is always
        // updateEboardPosition.
        actionButton.setOnAction(event -> hideAndRun(EboardFacade::updateEboardPosition));

        Button changeButton = new Button(Messages.get("BUTTON_EBOARD_POPUP_CHANGE"));
        changeButton.setOnAction(event -> hideAndRun(EboardFacade::detectEboardModel));
        Button settingsButton = new Button(Messages.get("BUTTON_EBOARD_POPUP_SETTINGS"));
        settingsButton.setOnAction(event -> hideAndRun(onSettings));
        Region spacer = Widgets.spacer();
        for (Button button : new Button[]{actionButton, changeButton, settingsButton}) {
            button.getStyleClass().add("panel-small-button");
        }
        HBox commands = new HBox(actionButton, changeButton, spacer, settingsButton);
        commands.getStyleClass().add("eboard-popup-commands");
        popupContent.getChildren().setAll(title, noteLabel, descriptionLabel,
                board, gestures, commands);
        popupContent.getStyleClass().addAll("panel-card", "eboard-popup");
        popup.getContent().add(popupContent);
        popupPlacer = new PopupPlacer(popup);
    }

    void hidePopup() {
        popup.hide();
    }

    /**
     * Hides first so the popup is already closed when the action runs.
     */
    private void hideAndRun(Runnable action) {
        popup.hide();
        action.run();
    }

    private void showPopup() {
        // Continues only when popupPlacer.hideIfShowing() returns true and the button is attached
        // to a scene, whose stylesheets are needed below.
        if (!popupPlacer.hideIfShowing() || modeButton.getScene() == null) {
            return;
        }
        // A Popup has its own scene, so the main scene's stylesheets are copied onto the content,
        // and the root style class is added once so rules written for .root apply too.
        popupContent.getStylesheets().setAll(modeButton.getScene().getStylesheets());
        if (!popupContent.getStyleClass().contains("root")) {
            popupContent.getStyleClass().add("root");
        }
        updatePopupContent();
        Bounds anchor = modeButton.localToScreen(modeButton.getBoundsInLocal());
        // The height is only known once shown, so the popup opens right of the button and is then
        // moved to line its bottom up with the button's bottom. E.g. button bottom at 700 and
        // popup height 450 give y = 250.
        popup.show(modeButton, anchor.getMaxX() + POPUP_OFFSET, anchor.getMinY());
        popup.setY(anchor.getMaxY() - popup.getHeight());
    }

    /** Sets the popup texts, the action button and the view of the board pieces. */
    private void updatePopupContent() {
        String label = EboardFacade.getEboardLabelIfConnected();
        noteLabel.setText(label);
        noteLabel.setVisible(label != null);
        descriptionLabel.setText(EboardTexts.getEboardPopupState(state));
        // The message key is "BUTTON_" plus the action name EboardTexts returns for the state.
        actionButton.setText(Messages.get("BUTTON_" + EboardTexts.getEboardPopupAction(state)));
        PositionBuilder builder = new PositionBuilder();
        Position engine = state.getEnginePosition();
        // Without an engine position the diagram shows an empty board, and the differing squares
        // are still marked on it.
        builder.setPosition(engine == null ? new SimplePosition() : new SimplePosition(engine));
        diagramView.applyState(BoardChange.fromBuilder(builder));
        diagramView.setMarkedSquares(state.getDifferentSquares());
    }

    /** The indicator button or null, if it is hidden or detached from the scene. */
    Node getVisibleButton() {
        return modeButton.isVisible() && modeButton.getScene() != null ? modeButton : null;
    }
}
