/*
 * The index of the user's own games: one GameRecord2 per PGN file under the games folder, kept in
 * games.txt in the state folder. The first line holds the stamp of the folder (paths, sizes and
 * dates of its files), each further line a file's size, date and record, tab-separated. build
 * reads only the files whose size or date differ from the stored index, so saving one game does
 * not read the whole folder again. The user's colour is the PlayerColor tag, else the side whose
 * name is one of the account names (PlayerNames2); the review figures come from the review tags.
 */
package com.sytania;

import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.StringLib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Indice delle partite proprie.
 */
public final class GameIndexer {

	private static final String INDEX_FILE = "games.txt";
	private static final String STAMP_PREFIX = "stamp\t";
	private static final int FIELDS = 23;

	/** Ordine dell'indice: dalla partita più recente. */
	private static final Comparator<GameRecord2> ORDER = Comparator.comparingInt(GameRecord2::getDate).reversed()
			.thenComparing(GameRecord2::name, Comparator.reverseOrder());

	/** Le partite dell'indice e l'impronta della cartella da cui vengono. */
	public static final class Index {
		private final List<GameRecord2> games;
		private final long stamp;
		/** Per percorso: dimensione e data del file da cui viene la partita. */
		private final Map<String, long[]> files;

		private Index(List<GameRecord2> games, long stamp, Map<String, long[]> files) {
			this.games = List.copyOf(games);
			this.stamp = stamp;
			this.files = files;
		}

		public List<GameRecord2> getGames() {
			return games;
		}

		public long getStamp() {
			return stamp;
		}
	}

	private GameIndexer() {
	}

	/** Cartella dell'indice, nella cartella di stato dei dati. */
	public static File getIndexDirectory() {
		return new File(AppPaths.resolveDataFile(FolderNames.STATE_FOLDER), "games-index");
	}

	/** L'impronta della cartella delle partite: cambia quando un file PGN si aggiunge, cambia o sparisce. */
	public static long computeStamp(File recordsDirectory) {
		long stamp = 17;
		for (File file : PgnGames.listPgnFiles(recordsDirectory)) {
			stamp = stamp * 31 + relativePath(recordsDirectory, file).hashCode();
			stamp = stamp * 31 + file.length();
			stamp = stamp * 31 + file.lastModified();
		}
		return stamp;
	}

	/** L'indice salvato, oppure {@code null} se manca o non si legge. */
	public static Index load(File indexDirectory) {
		File file = new File(indexDirectory, INDEX_FILE);
		if (!file.isFile()) {
			return null;
		}
		try {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			if (lines.isEmpty() || !lines.getFirst().startsWith(STAMP_PREFIX)) {
				return null;
			}
			long stamp = Long.parseLong(lines.getFirst().substring(STAMP_PREFIX.length()));
			List<GameRecord2> games = new ArrayList<>();
			Map<String, long[]> files = new HashMap<>();
			for (String line : lines.subList(1, lines.size())) {
				String[] f = line.split("\t", -1);
				if (f.length != FIELDS) {
					return null;
				}
				int color = Integer.parseInt(f[5]);
				GameRecord2 game = new GameRecord2(f[2], Integer.parseInt(f[3]), f[4], color < 0 ? null : color,
						f[6], f[7], Integer.parseInt(f[8]), Integer.parseInt(f[9]), f[10], f[11], f[12],
						Integer.parseInt(f[13]), Byte.parseByte(f[14]), Integer.parseInt(f[15]),
						new GameStatistics(Integer.parseInt(f[16]), Integer.parseInt(f[17]),
								Integer.parseInt(f[18]), Integer.parseInt(f[19]), Integer.parseInt(f[20]),
								Integer.parseInt(f[21]), Integer.parseInt(f[22])));
				games.add(game);
				files.put(game.name(), new long[] {Long.parseLong(f[0]), Long.parseLong(f[1])});
			}
			return new Index(games, stamp, files);
		} catch (IOException | RuntimeException e) {
			if (Log.isWarnEnabled()) {
				Log.warn("Indice delle partite non letto, si ricostruisce: " + e);
			}
			return null;
		}
	}

	/**
	 * Ricostruisce l'indice dalla cartella delle partite e lo salva. Le partite dei file non
	 * cambiati si riprendono dall'indice salvato; un file illeggibile si salta.
	 */
	public static Index build(File recordsDirectory, File indexDirectory) throws IOException {
		Index previous = load(indexDirectory);
		Map<String, GameRecord2> known = new HashMap<>();
		if (previous != null) {
			previous.games.forEach(game -> known.put(game.name(), game));
		}
		List<String> names = PlayerNames2.getPlayerNames();
		long stamp = computeStamp(recordsDirectory);
		List<GameRecord2> games = new ArrayList<>();
		Map<String, long[]> files = new HashMap<>();
		for (File file : PgnGames.listPgnFiles(recordsDirectory)) {
			String path = relativePath(recordsDirectory, file);
			long[] size = {file.length(), file.lastModified()};
			long[] stored = previous == null ? null : previous.files.get(path);
			GameRecord2 game = stored != null && stored[0] == size[0] && stored[1] == size[1] ? known.get(path) : null;
			if (game == null) {
				try {
					Scoresheet scoresheet = PgnGames.readScoresheet(file);
					if (scoresheet == null) {
						continue;
					}
					game = toRecord(path, scoresheet, names);
				} catch (IOException | InvalidPgnException e) {
					if (Log.isWarnEnabled()) {
						Log.warn("Partita non indicizzata " + file.getAbsolutePath() + ": " + e);
					}
					continue;
				}
			}
			games.add(game);
			files.put(path, size);
		}
		games.sort(ORDER);
		Index index = new Index(games, stamp, files);
		save(index, indexDirectory);
		return index;
	}

	private static void save(Index index, File indexDirectory) throws IOException {
		if (!indexDirectory.isDirectory() && !indexDirectory.mkdirs()) {
			throw new IOException("Impossibile creare la cartella: " + indexDirectory.getAbsolutePath());
		}
		List<String> lines = new ArrayList<>();
		lines.add(STAMP_PREFIX + index.stamp);
		for (GameRecord2 game : index.games) {
			long[] size = index.files.get(game.name());
			GameStatistics s = game.getStatistics();
			lines.add(String.join("\t", String.valueOf(size[0]), String.valueOf(size[1]), game.name(),
					String.valueOf(game.getDate()), game.getSource(),
					String.valueOf(game.getColor() == null ? -1 : game.getColor()), game.getWhite(), game.getBlack(),
					String.valueOf(game.getWhiteElo()), String.valueOf(game.getBlackElo()), game.getEvent(),
					game.getSpeed(), game.getEco(), String.valueOf(game.getPlyCount()),
					String.valueOf(game.getResult()), String.valueOf(game.getAccuracy()),
					String.valueOf(s.openingAccuracy()), String.valueOf(s.middlegameAccuracy()),
					String.valueOf(s.endgameAccuracy()), String.valueOf(s.mistakes()), String.valueOf(s.blunders()),
					String.valueOf(s.maximum()), String.valueOf(s.lostAt())));
		}
		AtomicFiles.writeLines(new File(indexDirectory, INDEX_FILE), "index-", lines, StandardCharsets.UTF_8);
	}

	private static String relativePath(File directory, File file) {
		return directory.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
	}

	/** La partita dell'indice per il file indicato. */
	static GameRecord2 toRecord(String path, Scoresheet scoresheet, List<String> playerNames) {
		Integer color = PgnGames.getPlayerColorIndex(scoresheet);
		if (color == null) {
			color = PlayerNames2.sideOfPlayer(scoresheet, playerNames);
		}
		String date = tag(scoresheet, "Date");
		if (parseDate(date) == 0) {
			date = tag(scoresheet, "UTCDate");
		}
		String speed = tag(scoresheet, ScoresheetTags.TIME_CATEGORY_TAG);
		byte result = switch (tag(scoresheet, "Result")) {
		case "1-0" -> 0;
		case "0-1" -> 1;
		case "1/2-1/2" -> 2;
		default -> 3;
		};
		int plies = 0;
		for (ScoresheetPosition node = scoresheet.getRootPosition(); node.getNumberOfChildren() > 0;
				node = node.getMainChild()) {
			plies++;
		}
		List<MoveReviewRecord> review = color == null ? null : ScoresheetReviewer.extractRecords(scoresheet);
		return new GameRecord2(path, parseDate(date), StringLib.safe(PgnGames.getSource(scoresheet)), color,
				tag(scoresheet, "White"), tag(scoresheet, "Black"), number(tag(scoresheet, "WhiteElo")),
				number(tag(scoresheet, "BlackElo")), tag(scoresheet, "Event"),
				speed.isEmpty() ? tag(scoresheet, "TimeControl") : speed, tag(scoresheet, "ECO"), plies, result,
				review == null ? -1 : accuracy(review, color, -1),
				review == null ? GameStatistics.EMPTY : statistics(review, color, result));
	}

	/** Accuratezza media del giocatore (nella fase indicata, -1 per tutte), -1 senza mosse. */
	private static int accuracy(List<MoveReviewRecord> review, int color, int phase) {
		double sum = 0;
		int moves = 0;
		for (MoveReviewRecord move : review) {
			if (move.white() == (color == 0) && (phase < 0 || move.phase() == phase)) {
				sum += WinPercent.accuracyFromWinDrop(move.whitePointsBefore(), move.whitePointsAfter());
				moves++;
			}
		}
		return moves == 0 ? -1 : (int) Math.round(sum / moves);
	}

	/**
	 * Le cifre della revisione dal lato del giocatore. Le percentuali registrate sono quelle di
	 * chi muove, prima e dopo la mossa. In una partita non vinta dopo aver raggiunto una posizione
	 * vinta, il vantaggio si è perso alla mossa del calo più grande da quel punto.
	 */
	private static GameStatistics statistics(List<MoveReviewRecord> review, int color, byte result) {
		int mistakes = 0;
		int blunders = 0;
		double maximum = -1;
		double drop = 0;
		int lostAt = 0;
		for (MoveReviewRecord move : review) {
			if (move.white() != (color == 0)) {
				continue;
			}
			mistakes += move.risk() == 1 ? 1 : 0;
			blunders += move.risk() == 2 ? 1 : 0;
			if (maximum >= GameStatistics.WINNING && move.whitePointsBefore() - move.whitePointsAfter() > drop) {
				drop = move.whitePointsBefore() - move.whitePointsAfter();
				lostAt = move.moveNumber();
			}
			maximum = Math.max(maximum, move.whitePointsAfter());
		}
		boolean won = result == color;
		return new GameStatistics(accuracy(review, color, 0), accuracy(review, color, 1), accuracy(review, color, 2),
				mistakes, blunders, (int) Math.round(maximum), won ? 0 : lostAt);
	}

	private static String tag(Scoresheet scoresheet, String name) {
		return PgnGames.normalizeWhitespace(scoresheet.getTag(name));
	}

	/** Data PGN come intero AAAAMMGG, con 0 per le parti ignote ("2024.05.??" dà 20240500). */
	private static int parseDate(String date) {
		String[] parts = date.split("\\.");
		if (parts.length != 3) {
			return 0;
		}
		int year = number(parts[0]);
		return year == 0 ? 0 : year * 10000 + number(parts[1]) * 100 + number(parts[2]);
	}

	private static int number(String text) {
		try {
			return Math.max(0, Integer.parseInt(text.trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
