/*
 * Reads and writes the PGN files behind own-game records for the library's actions: the PGN text
 * of a game, its scoresheet read and written back in place, the export of several games into one
 * PGN file, their deletion and the time category of over-the-board games. The batch methods report
 * each game to the progress listener and stop at a cancel, returning what was done so far.
 */
package com.sytania;

import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.PgnWriter;
import it.chesslab.scoresheet.Scoresheet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Lettura e scrittura dei file delle partite proprie.
 */
public final class GameDataStore {

	/** Esito dell'esportazione: partite scritte e partite saltate (file mancante o illeggibile). */
	public record ExportResult(int exported, int skipped) {
	}

	/** Esito dell'eliminazione: partite eliminate, annullamento, partite non eliminate. */
	public record DeleteResult(int deleted, boolean cancelled, List<GameRecord2> failed) {
	}

	/** Esito del cambio di categoria di tempo. */
	public record TimeCategoryResult(int changed, boolean cancelled, List<GameRecord2> failed) {
	}

	private GameDataStore() {
	}

	/** Il testo PGN del file della partita. */
	public static String pgnOf(GameRecord2 game) throws IOException {
		return Files.readString(fileOf(game).toPath(), StandardCharsets.UTF_8);
	}

	/** La partita letta dal suo file. */
	public static Scoresheet readScoresheet(GameRecord2 game) throws IOException {
		try {
			Scoresheet scoresheet = PgnGames.readScoresheet(fileOf(game));
			if (scoresheet == null) {
				throw new IOException("Nessuna partita nel file " + game.name());
			}
			return scoresheet;
		} catch (InvalidPgnException e) {
			throw new IOException(e);
		}
	}

	/** Riscrive il file della partita. */
	public static void writeScoresheet(GameRecord2 game, Scoresheet scoresheet) throws IOException {
		AtomicFiles.writeAtomically(fileOf(game), "pgn-", out -> {
			try (PgnWriter writer = new PgnWriter(out, StandardCharsets.UTF_8.name())) {
				writer.write(scoresheet);
			}
		});
	}

	/** Scrive le partite, una dopo l'altra, nel file PGN indicato. */
	public static ExportResult exportPgn(List<GameRecord2> games, File file, ProgressListener progress)
			throws IOException {
		progress.setMaximum(games.size());
		int[] counts = {0, 0};
		AtomicFiles.writeAtomically(file, "export-", out -> {
			try (PgnWriter writer = new PgnWriter(out, StandardCharsets.UTF_8.name())) {
				for (GameRecord2 game : games) {
					if (progress.isCancelled()) {
						break;
					}
					try {
						writer.write(readScoresheet(game));
						counts[0]++;
					} catch (IOException e) {
						if (Log.isWarnEnabled()) {
							Log.warn("Partita non esportata " + game.name() + ": " + e);
						}
						counts[1]++;
					}
					progress.advance(1);
				}
			}
		});
		return new ExportResult(counts[0], counts[1]);
	}

	/** Elimina i file delle partite. */
	public static DeleteResult deleteGames(List<GameRecord2> games, ProgressListener progress) {
		progress.setMaximum(games.size());
		int deleted = 0;
		List<GameRecord2> failed = new ArrayList<>();
		for (GameRecord2 game : games) {
			if (progress.isCancelled()) {
				return new DeleteResult(deleted, true, failed);
			}
			try {
				Files.delete(fileOf(game).toPath());
				deleted++;
			} catch (IOException e) {
				if (Log.isWarnEnabled()) {
					Log.warn("Partita non eliminata " + game.name() + ": " + e);
				}
				failed.add(game);
			}
			progress.advance(1);
		}
		return new DeleteResult(deleted, false, failed);
	}

	/** Imposta la categoria di tempo (vuota: nessuna) nei file delle partite. */
	public static TimeCategoryResult setTimeCategory(List<GameRecord2> games, String value,
			ProgressListener progress) {
		progress.setMaximum(games.size());
		int changed = 0;
		List<GameRecord2> failed = new ArrayList<>();
		for (GameRecord2 game : games) {
			if (progress.isCancelled()) {
				return new TimeCategoryResult(changed, true, failed);
			}
			try {
				Scoresheet scoresheet = readScoresheet(game);
				if (value.isEmpty()) {
					scoresheet.removeTag(ScoresheetTags.TIME_CATEGORY_TAG);
				} else {
					scoresheet.setTag(ScoresheetTags.TIME_CATEGORY_TAG, value);
				}
				writeScoresheet(game, scoresheet);
				changed++;
			} catch (IOException e) {
				if (Log.isWarnEnabled()) {
					Log.warn("Categoria di tempo non impostata " + game.name() + ": " + e);
				}
				failed.add(game);
			}
			progress.advance(1);
		}
		return new TimeCategoryResult(changed, false, failed);
	}

	private static File fileOf(GameRecord2 game) {
		return game.fileIn(PgnGames.getGamesDirectory());
	}
}
