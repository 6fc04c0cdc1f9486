/*
 * Holds the live state of one game: a scoresheet whose positions carry an ExtendedCompletePosition
 * under POSITION_KEY, a cursor into it, the result, the save file and an index. The constructor
 * rejects a finished start position, then reset builds a fresh scoresheet tagged from the
 * GameInfo. applyMove extends the main line from the cursor, while the navigation methods only
 * move the cursor.
 */
package com.sytania;

import it.chesslab.chessboard.ExtendedCompletePosition;
import it.chesslab.chessboard.GameResult;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.DateLib;
import it.ghero.commons.StringLib;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * Partita in corso: cursore sullo scoresheet, risultato, file su disco, indice.
 */
final class GameRecord {

	private final GameInfo config;
	private GameResult result;
	private Scoresheet scoresheet;
	private ScoresheetPosition cursor;
	private boolean playerMoved;
	private File file;
	private int index = -1;

	/**
	 * @return l'indice, oppure -1 se non assegnato
	 */
	int getIndex() {
		return index;
	}

	/**
	 * @param index indice assegnato
	 */
	void setIndex(int index) {
		this.index = index;
	}

	/**
	 * @return il file, oppure null
	 */
	File getFile() {
		return file;
	}

	void setFile(File file) {
		this.file = file;
	}

	private static final String POSITION_KEY = "extendedCompletePosition";

	GameRecord(GameInfo config) {
		// una posizione iniziale già conclusa non è ammessa
		if (new ExtendedCompletePosition(config.getName()).getGameResult() != null) {
			// Checked before any field is set, so no record is built for such a position.
			throw new IllegalStateException("Posizione iniziale non valida.");
		}
		this.config = config;

		reset();
	}

	void reset() {
		result = null;
		// The file is dropped along with the result, so a reset game is not tied to the earlier
		// save file; the index is kept.
		file = null;
		initScoresheet();
	}

	private void initScoresheet() {
		scoresheet = new Scoresheet(config.getName());
		cursor = scoresheet.getRootPosition();

		ExtendedCompletePosition extendedCompletePosition = new ExtendedCompletePosition(config.getName());
		// The root gets its own position object, which the first applyMove copies from and
		// getCurrentPosition reads at the root.
		cursor.getExtraProperties().put(POSITION_KEY, extendedCompletePosition);

		// The Event extra property holds the player's name; TrainingFileNamer uses it for the
		// directory and file name. It is separate from the Event tag set below.
		scoresheet.getExtraProperties().put("Event", config.getPlayer().getName());

		TimeControl[] tcs = config.getColor() == 0 ? config.getTimeLimits() : config.getIncrementTimes();
		if (tcs != null) {
			int[] times = tcs[0].getClock();
			// Only the first period is used. Hours, minutes and seconds are converted to seconds,
			// so a clock of {0, 5, 0} with increment 3 gives the tag 300+3.
			int baseTime = times[0] * 60 * 60 + times[1] * 60 + times[2];
			int increment = tcs[0].getIncrement();

			scoresheet.setTag("TimeControl", baseTime + "+" + increment);
		}
		Player player = config.getPlayer();
		String key = player.getSaveTag(config);
		if (key == null) {
			key = Messages.get("GAME_MODE_" + player.getName());
		}
		scoresheet.setTag("Event", key);
		Date now = new Date();
		String date = DateLib.format(now, "yyyy.MM.dd", Locale.ITALIAN);
		scoresheet.setTag("Date", date);
		PgnGames.setUtcDateTime(scoresheet, now);

		String userName = Settings.getPgnPlayerName();
		// A blank description gets the generic computer name; otherwise HumanLevels turns a
		// human-level id or an engine name into the shown name.
		String niceName = StringLib.isBlank(config.getDescription()) ? Messages.get("GAME_COMPUTER_NAME") : HumanLevels.displayName(config.getDescription());
		scoresheet.setTag("White", config.getColor() == 0 ? userName : niceName);
		scoresheet.setTag("Black", config.getColor() == 1 ? userName : niceName);

		PgnGames.setPlayerColorByName(scoresheet, userName);

		playerMoved = false;
	}

	void applyMove(Move move) {
		// Works on a copy, so the position stored at the cursor is never changed by the move.
		ExtendedCompletePosition previousPosition = new ExtendedCompletePosition((ExtendedCompletePosition) cursor.getExtraProperties().get(POSITION_KEY));

		// Records that the user moved when the side to move before this move is the user's colour.
		if (previousPosition.getActiveColor() == config.getColor()) {
			playerMoved = true;
		}

		ExtendedCompletePosition newPosition = new ExtendedCompletePosition(previousPosition);
		Resolver.executeMove(newPosition, move);

		// The cursor moves to the node that addMoveAsMain returns. The new position is stored on
		// that node, so later moves and getCurrentPosition start from it.
		cursor = cursor.addMoveAsMain(move.getNotation(), move.getShortNotation(), newPosition.getFen());

		cursor.getExtraProperties().put(POSITION_KEY, newPosition);
	}

	/**
	 * @param cursor la posizione su cui portare il cursore
	 */
	void setCursor(ScoresheetPosition cursor) {
		this.cursor = cursor;
	}

	/**
	 * Porta il cursore sul padre della posizione corrente.
	 */
	void goBack() {
		// Unlike stepBack, this has no root check, so callers must not use it at the root.
		cursor = cursor.getParentPosition();
	}

	void setResult(GameResult result, String eco) {
		this.result = result;

		if (result != null) {
			scoresheet.setTag("Result", result.toString());
			// Causes 2 and 3 are written as Time forfeit and every other cause as Normal. A null
			// result leaves any earlier Result and Termination tags in place.
			if (result.getCause() == 2 || result.getCause() == 3) {
				scoresheet.setTag("Termination", "Time forfeit");
			} else {
				scoresheet.setTag("Termination", "Normal");
			}
		}

		if (!StringLib.isBlank(eco)) {
			scoresheet.setTag("ECO", eco);
		}
	}

	/**
	 * Riporta il cursore alla posizione iniziale dello scoresheet.
	 *
	 * @return vero se lo spostamento è effettivo
	 */
	boolean goToRoot() {
		if (!cursor.isRoot()) {
			cursor = scoresheet.getRootPosition();
			return true;
		}
		return false;
	}

	/**
	 * Sposta il cursore di una posizione indietro, se non è già alla radice.
	 *
	 * @return vero se lo spostamento è effettivo
	 */
	boolean stepBack() {
		if (!cursor.isRoot()) {
			cursor = cursor.getParentPosition();
			return true;
		}
		return false;
	}

	/**
	 * Sposta il cursore di una posizione avanti, se non è già su una foglia.
	 *
	 * @return vero se lo spostamento è effettivo
	 */
	boolean stepForward() {
		if (!cursor.isLeaf()) {
			cursor = cursor.getMainChild();
			return true;
		}
		return false;
	}

	/**
	 * Porta il cursore in fondo alla linea principale.
	 *
	 * @return vero se lo spostamento è effettivo
	 */
	boolean goToEnd() {
		if (!cursor.isLeaf()) {
			while(!cursor.isLeaf()) {
				cursor = cursor.getMainChild();
			}
			return true;
		}
		return false;
	}

	GameInfo getConfig() {
		return config;
	}

	ExtendedCompletePosition getCurrentPosition() {
		return (ExtendedCompletePosition) cursor.getExtraProperties().get(POSITION_KEY);
	}

	/**
	 * Il numero della mossa in fondo alla linea principale a partire dal cursore.
	 */
	int getMainLineEndMoveNumber() {
		// Starts from the cursor, not the root, and reads the move number of the last main-line
		// position below it.
		ScoresheetPosition leaf = cursor;
		while (!leaf.isLeaf()) {
			leaf = leaf.getMainChild();
		}
		return ((ExtendedCompletePosition) leaf.getExtraProperties().get(POSITION_KEY)).getMoveNumber();
	}

	GameResult getResult() {
		return result;
	}

	Scoresheet getScoresheet() {
		return scoresheet;
	}

	ScoresheetPosition getCursor() {
		return cursor;
	}

	boolean hasPlayerMoved() {
		return playerMoved;
	}
}
