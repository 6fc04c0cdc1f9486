/*
 * Questions asked of own-game records by the own-games list and the statistics page: the filter
 * values of both pages, the grid's columns, the opponent and his Elo, the speed category of a raw
 * speed value and the preview of a selection. The filter enums keep the names the pages use: the
 * SourceFilter bar picks the user's colour, the ColorFilter bar the speed.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filtri, colonne e dati derivati delle partite proprie.
 */
public final class GameQueries {

	/** TimeControl PGN: secondi iniziali, eventualmente con incremento. */
	private static final Pattern TIME_CONTROL = Pattern.compile("(\\d+)(?:\\+\\d+)?");

	/** Provenienza delle partite. */
	public enum GameSource {
		ALL, LICHESS, CHESSCOM, OTB, TRAINING;

		/** Vero se la partita viene da questa provenienza (ALL le ammette tutte). */
		public boolean matches(GameRecord2 game) {
			return this == ALL || SearchUtils.sourceKeys[ordinal() - 1].equals(game.getSource());
		}
	}

	/** Colore del giocatore: qualsiasi, bianco, nero. */
	public enum SourceFilter {
		ANY, WHITE, BLACK;

		public boolean matches(GameRecord2 game) {
			return this == ANY || game.getColor() != null && game.getColor() == ordinal() - 1;
		}
	}

	/** Cadenza: qualsiasi, bullet, blitz, rapid, classica. */
	public enum ColorFilter {
		ANY, BULLET, BLITZ, RAPID, CLASSIC;

		public boolean matches(GameRecord2 game) {
			return this == ANY || name().equalsIgnoreCase(normalizeSpeed(game.getSpeed()));
		}
	}

	/** Periodo: sempre, ultimi 30 giorni, ultimi 12 mesi, anno in corso. */
	public enum PeriodFilter {
		ANY, DAYS_30, MONTHS_12, THIS_YEAR;

		public boolean matches(GameRecord2 game, LocalDate today) {
			LocalDate from = switch (this) {
			case ANY -> null;
			case DAYS_30 -> today.minusDays(30);
			case MONTHS_12 -> today.minusMonths(12);
			case THIS_YEAR -> today.withDayOfYear(1);
			};
			return from == null || game.getDate() >= from.getYear() * 10000 + from.getMonthValue() * 100
					+ from.getDayOfMonth();
		}
	}

	/** Colonne della griglia, nell'ordine di {@link FilterOptions#columnHeaders}. */
	public enum GameColumn {
		DATE, SOURCE, COLOR, OPPONENT, ELO, RESULT, EVENT, TIME_CONTROL, ACCURACY, MOVES
	}

	/** Anteprima della selezione: ECO e accuratezza. */
	public static final class GamePreview {
		private final String eco;
		private final Double accuracy;

		public GamePreview(String eco, Double accuracy) {
			this.eco = eco;
			this.accuracy = accuracy;
		}

		public String getEco() {
			return eco;
		}

		/** Accuratezza media delle partite analizzate, {@code null} se nessuna lo è. */
		public Double getAccuracy() {
			return accuracy;
		}
	}

	private GameQueries() {
	}

	/** Vero se la lista contiene una sola partita. */
	public static boolean isSingleGame(List<GameRecord2> games) {
		return games.size() == 1;
	}

	/** L'avversario: il giocatore dell'altro colore, il nero se il colore non è noto. */
	public static String getOpponent(GameRecord2 game) {
		return Integer.valueOf(1).equals(game.getColor()) ? game.getWhite() : game.getBlack();
	}

	/** Elo dell'avversario, 0 se ignoto. */
	public static int getElo(GameRecord2 game) {
		return Integer.valueOf(1).equals(game.getColor()) ? game.getWhiteElo() : game.getBlackElo();
	}

	/**
	 * La categoria ("Bullet", "Blitz", "Rapid", "Classic") di una cadenza grezza: una categoria
	 * in qualsiasi maiuscolo, oppure un TimeControl PGN ("300+3"). Vuota se non si riconosce.
	 */
	public static String normalizeSpeed(String raw) {
		String speed = StringLib.safe(raw).trim();
		for (String category : ScoresheetTags.TIME_CATEGORIES) {
			if (!category.isEmpty() && category.equalsIgnoreCase(speed)) {
				return category;
			}
		}
		if ("classical".equals(speed.toLowerCase(Locale.ROOT))) {
			return FenUtils.CLASSIC;
		}
		Matcher matcher = TIME_CONTROL.matcher(speed);
		return matcher.matches() ? FenUtils.timeControlCategory(Integer.parseInt(matcher.group(1))) : "";
	}

	/** L'anteprima delle partite selezionate: ECO della partita singola e accuratezza media. */
	public static GamePreview preview(List<GameRecord2> games) {
		double sum = 0;
		int analyzed = 0;
		for (GameRecord2 game : games) {
			if (game.getAccuracy() >= 0) {
				sum += game.getAccuracy();
				analyzed++;
			}
		}
		return new GamePreview(isSingleGame(games) ? games.getFirst().getEco() : "",
				analyzed == 0 ? null : sum / analyzed);
	}
}
