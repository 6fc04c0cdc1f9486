/*
 * One of the user's own games as the games index lists it: the file's path relative to the games
 * folder and the data read from its tags (date as yyyymmdd, SytaniaSource, the user's colour,
 * players, Elo, event, raw speed, ECO, plies, result 0-3 as in GameHeaders) plus the figures of its
 * review (accuracy -1 when not analysed, GameStatistics). GameIndexer builds and stores it;
 * records compare by value, so a rebuilt index yields equal records for unchanged files.
 */
package com.sytania;

import java.io.File;
import java.util.Objects;

/**
 * Partita propria nell'indice: file relativo alla cartella delle partite e dati letti dai tag.
 */
public final class GameRecord2 {

	private final String path;
	private final int date;
	private final String source;
	private final Integer color;
	private final String white;
	private final String black;
	private final int whiteElo;
	private final int blackElo;
	private final String event;
	private final String speed;
	private final String eco;
	private final int plyCount;
	private final byte result;
	private final int accuracy;
	private final GameStatistics statistics;

	public GameRecord2(String path, int date, String source, Integer color, String white, String black,
			int whiteElo, int blackElo, String event, String speed, String eco, int plyCount, byte result,
			int accuracy, GameStatistics statistics) {
		this.path = path;
		this.date = date;
		this.source = source;
		this.color = color;
		this.white = white;
		this.black = black;
		this.whiteElo = whiteElo;
		this.blackElo = blackElo;
		this.event = event;
		this.speed = speed;
		this.eco = eco;
		this.plyCount = plyCount;
		this.result = result;
		this.accuracy = accuracy;
		this.statistics = statistics;
	}

	/** Percorso del file relativo alla cartella delle partite, con '/' come separatore. */
	public String name() {
		return path;
	}

	/** Il file della partita nella cartella indicata. */
	public File fileIn(File gamesDirectory) {
		return new File(gamesDirectory, path);
	}

	/** "Bianco - Nero". */
	public String getLabel() {
		return white + " - " + black;
	}

	/** Data come intero AAAAMMGG (0 per le parti ignote). */
	public int getDate() {
		return date;
	}

	/** Valore del tag SytaniaSource. */
	public String getSource() {
		return source;
	}

	/** Formato dell'archivio: lo stesso valore di {@link #getSource()} ("OTB", "lichess.org"...). */
	public String format() {
		return source;
	}

	/** Colore del giocatore: 0 bianco, 1 nero, {@code null} se non noto. */
	public Integer getColor() {
		return color;
	}

	public String getWhite() {
		return white;
	}

	public String getBlack() {
		return black;
	}

	public int getWhiteElo() {
		return whiteElo;
	}

	public int getBlackElo() {
		return blackElo;
	}

	public String getEvent() {
		return event;
	}

	/** Cadenza grezza: categoria di tempo oppure tag TimeControl (vedi GameQueries.normalizeSpeed). */
	public String getSpeed() {
		return speed;
	}

	public String getEco() {
		return eco;
	}

	public int getPlyCount() {
		return plyCount;
	}

	/** Risultato: 0 vince il bianco, 1 vince il nero, 2 patta, 3 ignoto. */
	public byte getResult() {
		return result;
	}

	/** Accuratezza media del giocatore, -1 se la partita non è analizzata. */
	public int getAccuracy() {
		return accuracy;
	}

	public GameStatistics getStatistics() {
		return statistics;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof GameRecord2 game && path.equals(game.path) && date == game.date
				&& Objects.equals(source, game.source) && Objects.equals(color, game.color)
				&& white.equals(game.white) && black.equals(game.black) && whiteElo == game.whiteElo
				&& blackElo == game.blackElo && event.equals(game.event) && speed.equals(game.speed)
				&& eco.equals(game.eco) && plyCount == game.plyCount && result == game.result
				&& accuracy == game.accuracy && statistics.equals(game.statistics);
	}

	@Override
	public int hashCode() {
		return Objects.hash(path, date, result, accuracy);
	}

	@Override
	public String toString() {
		return path;
	}
}
