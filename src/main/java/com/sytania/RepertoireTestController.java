/*
 * Gathers what a Verifica test needs before it can start: an engine choice, an opening book, a
 * blocking error key and any saved session still matching the board. These are stored in the
 * session as a RepertoireState2. refreshState is the one place this state is computed, and
 * selectEngine and buildExercise both call it so they act on current data. buildExercise then
 * turns a ready state into a PlayerConfig for the current side and position, with a move list
 * numbered from the repertoire root.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.openingtree.OpeningTreeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Prepares the state for starting a Verifica test session.
 */
public final class RepertoireTestController {

  /**
   * Settings key under which the chosen engine name is saved and read back.
   */
  private static final String ENGINE_SETTING_KEY = "REPERTOIRE_TEST_ENGINE";

  @Inject private RepertoireTrainer testSession;
  @Inject private OpeningTree2 openingBooks;
  @Inject private EngineRegistry engineManager;
  @Inject private BookSelector bookSelector;
  @Inject private RepertoireService repertoireService;
  @Inject private ExternalSettings settingsStore;
  @Inject private EboardService engineSession;
  @Inject private PositionBuilder boardView;

  /**
   * Recomputes every start-readiness input: engine selection, book,
   * start error and a resumable saved session.
   */
  public void refreshState() {
    var side = testSession.getRepertoire();
    var engineNames = engineManager.listEngineNames();

    // Prefer the saved engine, then the default engine, then the first one.
    var engineIndex = Arrays.asList(engineNames).indexOf(settingsStore.getSetting(ENGINE_SETTING_KEY));
    // indexOf gives -1 when the saved name is missing or no longer among the engines. For example,
    // an engine that has been removed falls through to the default engine, then to index 0.
    if (engineIndex < 0) {
      var defaultEngine = engineManager.getDefaultDescription();
      engineIndex = defaultEngine != null ? Arrays.asList(engineNames).indexOf(defaultEngine.getEngineName()) : -1;
    }
    // With no engines at all the index stays -1, which checkStartError reports as
    // REPERTOIRE_TEST_NO_ENGINE.
    if (engineIndex < 0 && engineNames.length > 0) {
      engineIndex = 0;
    }

    // A saved session is offered only when it matches the current side and
    // position and the engine connection has ended.
    StoredSession pendingSession = null;
    File pendingFile = null;
    var practice = engineSession.getCurrentGame();
    if (practice != null && practice.getPlayer() instanceof OpeningVariant variant) {
      var stillParked = side.equals(variant.getOpeningLine())
              && practice.getName().equals(currentFen())
              && engineSession.getStatus() == Connector.ConnectorStatus.END;
      if (stillParked) {
        pendingSession = engineSession.getResult() != null
                ? new StoredSession(engineSession.getResult(), practice.getColor()) : null;
        // The saved file is read only when a saved session exists.
        pendingFile = pendingSession != null ? engineSession.getScoresheetFile() : null;
      }
    }

    var bookName = chooseBook(side);
    // Engine names are shown through HumanLevels.displayName, while the index stays aligned with
    // engineManager.listEngineNames().
    testSession.setState(new RepertoireState2(
            Arrays.stream(engineNames).map(HumanLevels::displayName).toList(),
            engineIndex, bookName,
            checkStartError(side, bookName, engineIndex), pendingSession, pendingFile));
  }

  /** Shows the Verifica start position on the main board. */
  public void showCurrentPosition() {
    // Without a current side there is nothing to show.
    if (testSession.getRepertoire() == null) {
      return;
    }
    boardView.setGameState(new CompletePosition(currentFen()), null, null, null, null, null);
  }

  /** Stores the chosen engine and recomputes readiness. */
  public void selectEngine(int engineIndex) {
    var engineNames = engineManager.listEngineNames();
    // An out-of-range index is not saved, but the state is still recomputed.
    if (engineIndex >= 0 && engineIndex < engineNames.length) {
      saveEngine(engineNames[engineIndex]);
    }
    refreshState();
  }

  /**
   * Builds the player configuration for the current side, or {@code null}
   * when starting is not possible.
   */
  public GameInfo buildExercise() {
    // Refreshing first makes readiness and the engine index reflect the engines, books and
    // position at this moment.
    refreshState();
    var state = testSession.getState();
    if (!state.isReady()) {
      return null;
    }
    var side = testSession.getRepertoire();
    var variant = EventDispatcher.getInstance().getContext().createBean(OpeningVariant.class);
    variant.setOpeningLine(side);
    // Without a current FEN the opening name is left null instead of holding a move list.
    variant.setOpeningName(repertoireService.getFen() != null ? buildMoveList(side) : null);
    return new GameInfo(variant, side.getColor(), currentFen(),
            engineManager.listEngineNames()[state.getEngineIndex()],
            state.getSelectedLabel(), new OpeningWalker.Randomness(), null, null);
  }

  /** Current position as FEN, falling back to the start position when unknown. */
  private String currentFen() {
    var fen = repertoireService.getFen();
    return fen != null ? fen : new CompletePosition().getFen();
  }

  private String buildMoveList(Side side) {
    // Numbers the played moves starting from the move number of the repertoire root.
    var document = repertoireService.loadIndex(side);
    var rootPosition = new CompletePosition(document.getScoresheet().getRootPosition().getFen());
    var san = new ArrayList<String>();
    var moveNumber = rootPosition.getMoveNumber();
    // Active color 0 is treated as White to move. Example: with Black to move at move 12, the
    // first entry gets formatMoveNumber(12, false) and moveNumber becomes 13. The next White move
    // then gets formatMoveNumber(13, true), and later Black moves get no number.
    var whiteToMove = rootPosition.getActiveColor() == 0;
    var moves = repertoireService.getMoveList();
    for (var i = 0; i < moves.size(); i++) {
      var moveText = FenUtils.toFigurine(moves.get(i));
      if (whiteToMove) {
        san.add(FenUtils.formatMoveNumber(moveNumber, true) + moveText);
      } else {
        san.add(i == 0 ? FenUtils.formatMoveNumber(moveNumber, false) + moveText : moveText);
        moveNumber++;
      }
      whiteToMove = !whiteToMove;
    }
    return String.join(" ", san);
  }

  /** Uses the stored book for the side if it still exists, else the default book. */
  private String chooseBook(Side side) {
    var name = bookSelector.selectionFor(side).book();
    // The default book may itself be null, which checkStartError reports as
    // REPERTOIRE_TEST_NO_BOOK.
    return name != null && openingBooks.contains(name)
            ? name : openingBooks.getDefaultName();
  }

  /** Key of the reason that blocks starting, or {@code null} when startable. */
  private String checkStartError(Side side, String bookName, int engineIndex) {
    // Checks run in this order and the first one that fails wins; the book is opened only after
    // the cheaper checks pass.
    if (repertoireService.loadIndex(side).getScoresheet().getRootPosition().isLeaf()) {
      return "REPERTOIRE_TEST_NO_REPERTOIRE";
    }
    if (bookName == null) {
      return "REPERTOIRE_TEST_NO_BOOK";
    }
    if (engineIndex < 0) {
      return "REPERTOIRE_TEST_NO_ENGINE";
    }
    try {
      var document = openingBooks.openBook(bookName);
      var currentPosition = new CompletePosition(currentFen());
      var currentNode = document.getOpeningNode(currentPosition);
      // The current position must be a node in the book and must have at least one move.
      return currentNode != null && currentNode.getMoves().length > 0 ? null : "REPERTOIRE_TEST_NOT_IN_BOOK";
    } catch (OpeningTreeException openingTreeException) {
      if (Log.isWarnEnabled()) {
        Log.warn("Libro \"" + bookName + "\" non leggibile per Verifica: " + openingTreeException);
      }
      return "REPERTOIRE_TEST_BOOK_ERROR";
    }
  }

  private void saveEngine(String engineName) {
    // A failed save is only logged, and the caller goes on to refresh the state.
    try {
      settingsStore.setSetting(ENGINE_SETTING_KEY, engineName);
    } catch (IOException ioException) {
      if (Log.isWarnEnabled()) {
        Log.warn("Motore di Verifica non salvato: " + ioException);
      }
    }
  }
}
