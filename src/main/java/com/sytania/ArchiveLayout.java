/*
 * Describes an archive a game can be saved into: its source name, which also serves as its folder
 * inside the games directory, and the file chosen for each game. PgnGames.saveGameIfNew and
 * writeGame use both.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;

import java.io.File;

/**
 * Archivio PGN in cui salvare una partita.
 */
public interface ArchiveLayout {

	/**
	 * Il valore del tag {@code SytaniaSource} dei file di questo archivio, usato anche
	 * come nome della sua cartella.
	 */
	public String getSource();

	/**
	 * Il file nell'archivio dove mettere la partita.
	 *
	 * @param directory cartella dell'archivio (puo' non esistere ancora)
	 * @param game      partita da salvare
	 * @return il file in cui scrivere la partita
	 */
	public File chooseFile(File directory, Scoresheet game);

	/** Se l'archivio ammette questa partita. */
	public default boolean accepts(Scoresheet game) {
		// The default accepts every game; a layout that filters must override it.
		return true;
	}
}
