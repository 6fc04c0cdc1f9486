/*
 * Lets the user build a position on a board and returns it as a CompletePosition, or null when the
 * dialog is not confirmed. Every handler (board clicks, brush palette, turn radios, castling
 * boxes, en passant combo, command buttons) changes the shared BoardState first and then calls
 * refresh, which redraws the board and resets every control from that state. The updating flag
 * brackets refresh so that control listeners do not write back into the state while it is being
 * displayed. buildDialog must run before showing, since it wires the handlers, looks up the OK
 * button and does the first refresh.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.SimplePosition;

import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Position editor: a board on which pieces are placed or removed with a brush
 * palette, with the side to move, the castling rights, the en passant square and
 * FEN copy/paste. It is modal and returns the resulting position, or
 * {@code null} if cancelled.
 */
public final class PositionEditorDialog {

  /** Side of the editing board. */
  private static final double BOARD_SIZE = 420.0;

  /** Side of the brush-palette buttons. */
  private static final int BRUSH_ICON_SIZE = 40;

  /** No brush: the pieces are moved on the board. */
  private static final int EMPTY_BRUSH = -10;

  /** Brush that empties the clicked square. */
  private static final int ERASE_BRUSH = -11;

  /** Palette pieces, in display order. */
  private static final int[] PIECE_KINDS = {0, 1, 2, 3, 4, 5};

  /**
   * Single source of truth for the edited position; the controls only mirror it and are rewritten
   * from it on each refresh.
   */
  private final BoardState editor;
  private final int orientation;
  /**
   * Current brush; EMPTY_BRUSH means board clicks move pieces, ERASE_BRUSH empties squares, any
   * other value is a piece kind painted in brushColor.
   */
  private int brushPiece = EMPTY_BRUSH;
  private int brushColor = 0;
  private final BoardView board = new BoardView(false);
  private final RadioButton whiteRadio = new RadioButton(Messages.get("COLOR_WHITE"));
  private final RadioButton blackRadio = new RadioButton(Messages.get("COLOR_BLACK"));
  private final CheckBox whiteShortCastle =
      new CheckBox(Messages.get("BUTTON_COMPLETE_POSITION_DIALOG_WHITE_00"));
  private final CheckBox whiteLongCastle =
      new CheckBox(Messages.get("BUTTON_COMPLETE_POSITION_DIALOG_WHITE_000"));
  private final CheckBox blackShortCastle =
      new CheckBox(Messages.get("BUTTON_COMPLETE_POSITION_DIALOG_BLACK_00"));
  private final CheckBox blackLongCastle =
      new CheckBox(Messages.get("BUTTON_COMPLETE_POSITION_DIALOG_BLACK_000"));
  private final ComboBox<String> enPassantBox = new ComboBox<>();
  private final Button eboardButton = new Button(Messages.get("BUTTON_COMPLETE_POSITION_DIALOG_EBOARD"));
  /**
   * Looked up from the dialog pane in buildDialog; until then it is null, which refresh checks
   * for.
   */
  private Node okButton;

  /** True while a refresh updates the controls (suppresses the change listeners). */
  private boolean updating;
  /**
   * Owner for warning alerts; once the dialog is shown it is replaced by the dialog's own window
   * so alerts sit over the editor.
   */
  private Window owner;
  private List<String> stylesheets;

  /** Opens the editor on the given position, returns the new one or {@code null}. */
  public static CompletePosition editPosition(
      CompletePosition initial, int orientation, Window owner, List<String> stylesheets) {
    PositionEditorDialog dialog = new PositionEditorDialog(initial, orientation);
    Optional<ButtonType> choice = dialog.buildDialog(owner, stylesheets).showAndWait();
    // An empty choice (window closed) and the cancel button both give null; only the OK_DONE
    // button returns the edited state.
    if (choice.isEmpty() || choice.get().getButtonData() != ButtonBar.ButtonData.OK_DONE) {
      return null;
    }
    return dialog.editor.toCompletePosition();
  }

  PositionEditorDialog(CompletePosition initial, int orientation) {
    this.editor = new BoardState(initial);
    this.orientation = orientation;
  }

  Dialog<ButtonType> buildDialog(Window owner, List<String> stylesheets) {
    this.stylesheets = stylesheets;
    Controls.setSquareSize(board, BOARD_SIZE);
    // Board moves are routed to clickSquare, which edits the state directly instead of playing a
    // move.
    board.setMoveValidator(this::clickSquare);

    GridPane brushes = new GridPane();
    brushes.getStyleClass().add("brushes");
    ToggleGroup brushGroup = new ToggleGroup();
    // Fetch the icons at the output pixel count so they stay sharp on HiDPI screens.
    int iconPixels =
        (int) Math.round(BRUSH_ICON_SIZE * (owner == null ? 1.0 : owner.getOutputScaleX()));
    BrushImages brushImages = new BrushImages();
    // Palette grid has one row per piece kind, column 0 for color 0 and column 1 for color 1; the
    // extra row below holds the no-brush button in column 0 and the erase button in column 1.
    for (int row = 0; row < PIECE_KINDS.length; row++) {
      for (int color = 0; color < 2; color++) {
        ToggleButton brush = brushButton(
            brushGroup, brushImages.imageFor(PIECE_KINDS[row], color, iconPixels), PIECE_KINDS[row], color);
        brushes.add(brush, color, row);
      }
    }
    ToggleButton clearBrush = brushButton(
        brushGroup, BrushImages.controlIcon(false, iconPixels), EMPTY_BRUSH, 0);
    brushes.add(clearBrush, 0, PIECE_KINDS.length);
    ToggleButton eraseBrush = brushButton(
        brushGroup, BrushImages.controlIcon(true, iconPixels), ERASE_BRUSH, 0);
    brushes.add(eraseBrush, 1, PIECE_KINDS.length);
    // Starts in move mode, matching the initial brushPiece of EMPTY_BRUSH.
    clearBrush.setSelected(true);

    // Game parameters.
    ToggleGroup moveGroup = new ToggleGroup();
    whiteRadio.setToggleGroup(moveGroup);
    blackRadio.setToggleGroup(moveGroup);
    whiteRadio.setOnAction(e -> setTurn(0));
    blackRadio.setOnAction(e -> setTurn(1));

    whiteShortCastle.setOnAction(e -> setCastling(0, 0, whiteShortCastle.isSelected()));
    whiteLongCastle.setOnAction(e -> setCastling(0, 1, whiteLongCastle.isSelected()));
    blackShortCastle.setOnAction(e -> setCastling(1, 0, blackShortCastle.isSelected()));
    blackLongCastle.setOnAction(e -> setCastling(1, 1, blackLongCastle.isSelected()));

    enPassantBox.getItems().setAll(BoardState.squareOptions());
    enPassantBox.setVisibleRowCount(10);
    // Value listeners also fire when refresh calls setValue, so the updating guard stops that
    // change from being written back into the state and re-entering refresh.
    enPassantBox.valueProperty().addListener((obs, previous, value) -> {
      if (!updating) {
        editor.setEnPassant(value);
        refresh();
      }
    });

    eboardButton.setTooltip(new Tooltip(Messages.get("BUTTON_COMPLETE_POSITION_DIALOG_EBOARD_TOOLTIP")));
    eboardButton.setOnAction(e -> pasteFromEboard());
    Button resetButton = new Button(Messages.get("BUTTON_COMPLETE_POSITION_DIALOG_CLEAR"));
    // Each command edits the state and then redraws; copy and paste handle their own refresh or
    // alert.
    resetButton.setOnAction(e -> { editor.reset(); refresh(); });
    Button startButton = new Button(Messages.get("BUTTON_COMPLETE_POSITION_DIALOG_START_POSITION"));
    startButton.setOnAction(e -> { editor.setStartPosition(); refresh(); });
    Button copyButton = new Button(Messages.get("BUTTON_COMPLETE_POSITION_DIALOG_COPY"));
    copyButton.setOnAction(e -> copyFen());
    Button pasteButton = new Button(Messages.get("BUTTON_COMPLETE_POSITION_DIALOG_PASTE"));
    pasteButton.setOnAction(e -> pasteFen());
    VBox commands = new VBox(eboardButton, resetButton, startButton, copyButton, pasteButton);
    commands.getStyleClass().add("position-commands");
    // The command column holds only buttons, so the cast is safe; a max width of Double.MAX_VALUE
    // stretches them all to the column width.
    for (Node node : commands.getChildren()) {
      Button button = (Button) node;
      button.getStyleClass().add("panel-small-button");
      button.setMaxWidth(Double.MAX_VALUE);
    }

    Region spacer = Widgets.verticalSpacer();
    VBox side = new VBox(
        formGroup("GROUP_COMPLETE_POSITION_DIALOG_MOVE", new VBox(whiteRadio, blackRadio)),
        formGroup(
            "GROUP_COMPLETE_POSITION_DIALOG_CASTLE",
            new VBox(whiteShortCastle, whiteLongCastle, blackShortCastle, blackLongCastle)),
        formGroup("GROUP_COMPLETE_POSITION_DIALOG_ENPASSANT", enPassantBox),
        spacer,
        commands);
    side.getStyleClass().add("position-side");
    side.setPrefWidth(180);
    HBox content = new HBox(board, brushes, side);
    content.getStyleClass().add("position-content");

    Dialog<ButtonType> dialog = new Dialog<>();
    DialogScenes.styleDialog(dialog, owner, stylesheets);
    dialog.setTitle(Messages.get("DIALOG_COMPLETE_POSITION_TITLE"));
    dialog.getDialogPane().setContent(content);
    ButtonType okType = new ButtonType(Messages.get("DIALOG_OK"), ButtonBar.ButtonData.OK_DONE);
    ButtonType cancelType = new ButtonType(Messages.get("DIALOG_CANCEL"), ButtonBar.ButtonData.CANCEL_CLOSE);
    dialog.getDialogPane().getButtonTypes().setAll(okType, cancelType);
    // Kept so refresh can disable OK while the position is not valid.
    okButton = dialog.getDialogPane().lookupButton(okType);
    this.owner = owner;
    // Runs only once the dialog's scene has a window, hence the update on shown rather than here.
    dialog.setOnShown(e -> this.owner = dialog.getDialogPane().getScene().getWindow());
    // Sets the board and controls to the initial state before the dialog is first displayed.
    refresh();
    return dialog;
  }

  private static Node formGroup(String titleKey, Node content) {
    Label title = new Label(Messages.get(titleKey));
    title.getStyleClass().add("form-group-title");
    VBox group = new VBox(title, content);
    group.getStyleClass().add("form-group");
    return group;
  }

  /**
   * The icon is fetched at iconPixels but shown at BRUSH_ICON_SIZE logical pixels, so at scale 1.5
   * a 60-pixel image fills a 40-unit button.
   */
  private ToggleButton brushButton(ToggleGroup group, Image icon, int piece, int color) {
    ImageView view = new ImageView(icon);
    view.setFitWidth(BRUSH_ICON_SIZE);
    view.setFitHeight(BRUSH_ICON_SIZE);
    ToggleButton button = new ToggleButton(null, view);
    button.getStyleClass().add("brush-button");
    button.setToggleGroup(group);
    button.setOnAction(e -> {
      // Forces the button to stay selected, since clicking a selected toggle in a group would
      // otherwise deselect it and leave no brush active.
      button.setSelected(true);
      brushPiece = piece;
      brushColor = color;
      // With no brush the click listener is removed, so the board falls back to moving pieces
      // through clickSquare.
      board.setSquareClickListener(piece == EMPTY_BRUSH ? null : this::onBrushSquare);
    });
    return button;
  }

  // Moves a piece from one square to another in the editor; no move is returned.
  private Move clickSquare(int fromSquare, int toSquare) {
    // The state moves the piece and refresh redraws the board from it; the null return hands no
    // Move back to the board.
    editor.movePieceSquare(fromSquare, toSquare);
    refresh();
    return null;
  }

  // Paints the clicked square with the current brush (-1 empties it).
  private void onBrushSquare(int square) {
    // ERASE_BRUSH is passed as piece -1, which empties the square; brushColor is still passed but
    // carries no piece.
    editor.setPiece(square, brushPiece == ERASE_BRUSH ? -1 : brushPiece, brushColor);
    refresh();
  }

  private void setTurn(int color) {
    editor.setActiveColor(color);
    refresh();
  }

  private void setCastling(int color, int side, boolean right) {
    editor.setCastleRight(color, side, right);
    refresh();
  }

  // Replaces the position with the one read from the EBoard for the current side
  // to move; does nothing when the EBoard service is missing or not enabled.
  private void pasteFromEboard() {
    // The service is looked up again on each paste, so its state at click time decides.
    EngineInfo support = EventDispatcher.getInstance().getContext()
        .getBean(EngineStatus2.class).getEngine();
    if (support == null || !support.isEnabled()) {
      return;
    }
    // The EBoard read uses the side to move currently set in the editor.
    CompletePosition position = EboardFacade.getEboardPosition(editor.getActiveColor());
    if (position == null) {
      DialogScenes.showAlert(Alert.AlertType.WARNING, "EBOARD_POSITION_INVALID", null, owner, stylesheets);
      return;
    }
    // On success the whole state is replaced, and refresh brings the controls and board into line.
    editor.load(position);
    refresh();
  }

  private void copyFen() {
    ClipboardContent clipboard = new ClipboardContent();
    // The copied FEN is built from the full state, including turn, castling and en passant.
    clipboard.putString(editor.toCompletePosition().getFen());
    Clipboard.getSystemClipboard().setContent(clipboard);
  }

  private void pasteFen() {
    // A false result leaves the state unchanged and only shows a warning.
    if (editor.loadFen(Clipboard.getSystemClipboard().getString())) {
      refresh();
    } else {
      DialogScenes.showAlert(Alert.AlertType.WARNING, "PASTE_INVALID_FEN", null, owner, stylesheets);
    }
  }

  // Renders the editor state on the board and the controls, enabling OK only
  // on a valid position.
  private void refresh() {
    // Raised before any control is touched and lowered in finally, so an exception in rendering
    // cannot leave listeners muted.
    updating = true;
    try {
      SimplePosition rendered = editor.copyPosition();
      // Only the position and orientation are set on the board; the null fields carry no other
      // board data.
      board.applyState(new BoardChange(rendered, null, null, null, null, null, null, orientation));
      whiteRadio.setSelected(editor.getActiveColor() == 0);
      blackRadio.setSelected(editor.getActiveColor() == 1);
      whiteShortCastle.setSelected(editor.hasCastleRight(0, 0));
      whiteLongCastle.setSelected(editor.hasCastleRight(0, 1));
      blackShortCastle.setSelected(editor.hasCastleRight(1, 0));
      blackLongCastle.setSelected(editor.hasCastleRight(1, 1));
      enPassantBox.setValue(editor.getEnPassantSquare());
      if (okButton != null) {
        // OK stays disabled while the state fails isValid, so editPosition can only return a
        // position that passed it.
        okButton.setDisable(!editor.isValid());
      }
      // The EBoard paste is available only when the service exists and is enabled.
      EngineInfo support = EventDispatcher.getInstance().getContext()
          .getBean(EngineStatus2.class).getEngine();
      // Checked on every refresh, so the EBoard button follows the service state each time the
      // editor changes.
      eboardButton.setDisable(support == null || !support.isEnabled());
    } finally {
      updating = false;
    }
  }
}
