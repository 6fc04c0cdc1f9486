/*
 * Abstract facade over the graphical interface that commands call into. It covers board access,
 * position and game handling, input dialogs, engine and repertoire tools, undo and redo, and
 * update notices. getInstance casts whatever UiHandler.current returns, so it works only while the
 * current handler is a ChessController.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Position;
import it.chesslab.scoresheet.Scoresheet;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * L'interfaccia grafica vista dai comandi: scacchiera, dialoghi, partita e
 * aggiornamenti.
 */
public abstract class ChessController extends UiHandler {

	public static ChessController getInstance() {
		return (ChessController) UiHandler.getInstance();
	}

	public abstract BoardListener listener();

	public abstract CompletePosition positionAfter(CompletePosition start, int moveIndex);

	public abstract int nextIndex(int currentIndex);

	/**
	 * Takes suppliers rather than values, so the mark and the position are read when needed, not
	 * fixed at the call.
	 */
	public abstract void setPositionSource(BooleanSupplier mark, Supplier<Position> position);

	public abstract void clearGame();

	public abstract EboardModel choose(EboardModel model, List<EboardModel> models);

	public abstract void saveGame();

	public abstract boolean isValidScoresheet(Scoresheet scoresheet, String text);

	public abstract void showScoresheet(Scoresheet scoresheet);

	public abstract File getScoresheetFile();

	public abstract CompletePosition positionOf(Scoresheet scoresheet, String text);

	public abstract DatabaseActions.QueryResult askInput(
		DatabaseActions.Query query, String def, Predicate<String> validator);

	public abstract DatabaseActions.Answer askChoice(DatabaseActions.Request request);

	public abstract PgnImporter.MoveResult requestMove(PgnImporter.MoveRequest request);

	public abstract void newGame();

	public abstract OpeningSelection getEngine();

	public abstract RepertoireMistakesResult buildTree(List<Option> sessionOptions);

	public abstract boolean request(EngineProcess process);

	public abstract String askText(String title, String initial);

	public abstract boolean confirmChanges(List<PendingChanges.Change> changes);

	public abstract void undo();

	public abstract void redo();

	public abstract void showRelease(Release release, boolean askUser);

	/**
	 * Takes the same pair of bytes done and total that SetupInstaller's ProgressListener reports,
	 * together with the release being fetched.
	 */
	public abstract void showProgress(Release release, long done, long total);

	public abstract void notifyUpdate(Release release);

	public abstract boolean isBusy();

	public abstract void runLater(Runnable action);
}
