/*
 * Keeps one global selection in static fields: an immutable copy of the selected series, the
 * current index in it, and the library page it came from. select checks the index bounds through
 * Validate before copying the series. Until the first select, the series is empty and the index is
 * -1, so getCurrent returns null.
 */
package com.sytania;

import it.ghero.commons.Validate;

import java.util.List;

/**
 * Le partite selezionate, la partita corrente fra esse e la pagina della libreria
 * da cui vengono.
 */
public final class GameSelection {

	/** La serie selezionata e l'indice corrente, -1 finche' non si seleziona. */
	private static List<GameRecord2> games = List.<GameRecord2>of();
	private static int index = -1;
	private static LibraryState.LibraryPage mode = LibraryState.LibraryPage.OWN_GAMES;

	private GameSelection() {
	}

	/**
	 * L'indice in {@code library} dell'unica partita selezionata, -1 se la
	 * selezione non ha esattamente una partita.
	 */
	public static int indexOfSingle(List<GameRecord2> selection, List<GameRecord2> library) {
		// indexOf compares with equals, so a game missing from the library also gives -1.
		return selection.size() == 1 ? library.indexOf(selection.getFirst()) : -1;
	}

	/** Seleziona la serie e la partita corrente in essa. */
	public static void select(List<GameRecord2> series, int indexInSeries) {
		Validate.isTrue(indexInSeries >= 0 && indexInSeries < series.size());
		games = List.copyOf(series);
		index = indexInSeries;
	}

	/** La pagina della libreria da cui viene la selezione. */
	public static void setMode(LibraryState.LibraryPage selectionMode) {
		mode = selectionMode;
	}

	public static LibraryState.LibraryPage getMode() {
		return mode;
	}

	public static List<GameRecord2> getGames() {
		return games;
	}

	/** La partita corrente, null se non c'e'. */
	public static GameRecord2 getCurrent() {
		return index >= 0 ? games.get(index) : null;
	}

	/** L'indice della partita spostata di {@code direction}, -1 se fuori dalla serie. */
	public static int neighbourIndex(int direction) {
		// Example: at index 2 of a three-game series, direction +1 gives 3, which is out of range,
		// so the result is -1.
		int adjacent = index + direction;
		return index >= 0 && adjacent >= 0 && adjacent < games.size()
			? adjacent : -1;
	}
}
