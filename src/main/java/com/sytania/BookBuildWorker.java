/*
 * Runs in its own JVM. main reads five arguments and opens the PGN source, then wraps its stream
 * to print progress. When a minimum Elo is given, it also wraps the stream to drop games below it.
 * It then hands the stream to OpeningTreeFileImpl, which writes the book. Every output line starts
 * with a fixed prefix that the parent parses, and the exit code reports the outcome. Progress is
 * measured on the raw source, before the Elo filter drops any game.
 */
package com.sytania;

import it.chesslab.openingtree.OpeningTreeFileImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Processo separato che costruisce il libro delle aperture da un PGN, così che un
 * esaurimento della memoria non colpisca il processo chiamante.
 * <br>Argomenti: sorgente, destinazione, maxPly, maxGames, minElo (negativo per non
 * filtrare per Elo). Sull'output standard scrive righe di avanzamento
 * ({@link #PROGRESS_PREFIX}) e messaggi ({@link #MESSAGE_PREFIX}); il codice di
 * uscita indica l'esito.
 */
public final class BookBuildWorker {

	/** Codici di uscita del processo. */
	static final int EXIT_OK = 0;

	/**
	 * OpeningBookBuilder maps each of these codes to a FailureReason; any other nonzero code
	 * becomes a generic failure.
	 */
	static final int EXIT_READ_FAILED = 2;
	static final int EXIT_OUT_OF_MEMORY = 3;
	static final int EXIT_TOO_BIG = 4;

	/** Prefissi delle righe di avanzamento e dei messaggi sull'output. */
	static final String PROGRESS_PREFIX = "PROGRESS ";
	static final String MESSAGE_PREFIX = "MESSAGE ";

	/** Messaggio con il numero di partite scartate per l'Elo. */
	public static final String ELO_SKIPPED_MESSAGE = "Partite scartate per l'Elo: ";

	private static final String SIZE_LIMIT_MESSAGE = "exceeds 2GB";

	private BookBuildWorker() {
	}

	public static void main(final String[] args) {
		// Autoflush is on, so each println reaches the parent at once instead of waiting in a
		// buffer.
		final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
		final Path source = Path.of(args[0]);
		final Path target = Path.of(args[1]);
		final int maxPly = Integer.parseInt(args[2]);
		final int maxGames = Integer.parseInt(args[3]);
		// A negative minElo turns the filter off; OpeningBookBuilder passes -1 for both minElo and
		// maxGames when no limit is set.
		final int minElo = Integer.parseInt(args[4]);
		int exitCode = EXIT_OK;
		// Resources close in reverse order, so the progress stream is closed before the PgnSource.
		try (PgnSource pgnSource = PgnSource.open(source.toFile());
				InputStream pgn = new ProgressInputStream(new BufferedInputStream(pgnSource.concatenatedStream(), 64 * 1024),
						pgnSource, Files.size(source), out)) {
			if (minElo < 0) {
				OpeningTreeFileImpl.saveOpeningTree(pgn, target, maxPly, maxGames, m -> out.println(MESSAGE_PREFIX + m));
			} else {
				final EloFilterInputStream filter = new EloFilterInputStream(pgn, minElo);
				OpeningTreeFileImpl.saveOpeningTree(filter, target, maxPly, maxGames, m -> out.println(MESSAGE_PREFIX + m));
				// The skipped count is printed after saving finishes, so it covers every game the
				// filter read.
				out.println(MESSAGE_PREFIX + ELO_SKIPPED_MESSAGE + filter.getSkippedGames());
			}
		} catch (final IOException e) {
			out.println(MESSAGE_PREFIX + e);
			exitCode = EXIT_READ_FAILED;
		} catch (final IllegalStateException e) {
			out.println(MESSAGE_PREFIX + e);
			// Only an IllegalStateException whose message contains the size-limit text maps to
			// EXIT_TOO_BIG; any other one exits with 1.
			exitCode = e.getMessage() != null && e.getMessage().contains(SIZE_LIMIT_MESSAGE) ? EXIT_TOO_BIG : 1;
		} catch (final OutOfMemoryError e) {
			// No message is printed on out-of-memory; the exit code alone reports it.
			exitCode = EXIT_OUT_OF_MEMORY;
		}
		// The exit code is passed to System.exit so the parent can read it from the process.
		System.exit(exitCode);
	}

	/**
	 * Riporta sull'output la percentuale di PGN letta, solo quando cambia.
	 */
	private static final class ProgressInputStream extends FilterInputStream {

		private final PgnSource source;
		private final long totalSize;
		private final PrintStream out;
		/**
		 * Starts at -1 so the first read always prints a line, even at 0%.
		 */
		private int lastPercent = -1;

		ProgressInputStream(final InputStream in, final PgnSource source, final long totalSize, final PrintStream out) {
			super(in);
			this.source = source;
			// At least 1, so an empty file does not cause a division by zero.
			this.totalSize = Math.max(1L, totalSize);
			this.out = out;
		}

		@Override
		public int read() throws IOException {
			final int ret = super.read();

			// End of stream (-1) prints nothing.
			if (ret >= 0) {
				reportProgress();
			}
			return ret;
		}

		@Override
		public int read(final byte[] buffer, final int off, final int len) throws IOException {
			final int ret = super.read(buffer, off, len);
			if (ret > 0) {
				reportProgress();
			}
			return ret;
		}

		private void reportProgress() {
			// The percentage uses the PgnSource estimate of bytes read, not the bytes passed
			// through this stream, and is capped at 100; for example, 50 MB read of a 200 MB file
			// gives 25. Repeated values are not printed, so there is at most one line per percent
			// step.
			final int percent = (int)Math.min(100L, source.estimateBytesRead() * 100L / totalSize);
			if (percent != lastPercent) {
				lastPercent = percent;
				out.println(PROGRESS_PREFIX + percent);
			}
		}
	}

	/**
	 * Lascia passare solo le partite in cui WhiteElo e BlackElo sono entrambi presenti
	 * e almeno pari alla soglia; conta le partite scartate.
	 */
	static final class EloFilterInputStream extends InputStream {

		/**
		 * Matches a whole tag line such as [WhiteElo "2450"], capturing the tag name and the text
		 * between the quotes.
		 */
		private static final Pattern TAG_PATTERN = Pattern.compile("^\\[(\\w+)\\s+\"(.*)\"\\]\\s*$");

		private final BufferedReader reader;
		private final int minElo;
		/**
		 * Bytes of the current accepted game, with pos marking the next byte to hand out; when pos
		 * reaches the length, a new game must be loaded.
		 */
		private byte[] pending = new byte[0];
		private int pos;
		/**
		 * A tag line read while collecting moves belongs to the next game, so it is kept here and
		 * read first on the next load.
		 */
		private String pushedLine;
		private boolean endOfInput;
		private long skippedGames;

		EloFilterInputStream(final InputStream in, final int minElo) {
			this.reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			this.minElo = minElo;
		}

		long getSkippedGames() {
			return skippedGames;
		}

		@Override
		public int read() throws IOException {
			if (!ensureData()) {
				return -1;
			}
			// Masking gives a value from 0 to 255, so a byte is never mistaken for the -1 end
			// marker.
			return pending[pos++] & 0xff;
		}

		@Override
		public int read(final byte[] buffer, final int off, final int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			if (!ensureData()) {
				return -1;
			}
			// A single call never crosses into the next game; it returns at most what is left of
			// the current one.
			final int n = Math.min(len, pending.length - pos);
			System.arraycopy(pending, pos, buffer, off, n);
			pos += n;
			return n;
		}

		@Override
		public void close() throws IOException {
			// Closing the reader also closes the stream it wraps.
			reader.close();
		}

		private boolean ensureData() throws IOException {
			// This loops because a skipped or blank game leaves pending empty; loading goes on
			// until a game is kept or input ends.
			while (pos >= pending.length) {
				if (endOfInput) {
					return false;
				}
				loadNextGame();
			}
			return true;
		}

		/** Legge una partita: i tag fino alle mosse, poi le righe fino al tag successivo. */
		private void loadNextGame() throws IOException {
			final StringBuilder game = new StringBuilder();
			Integer whiteElo = null;
			Integer blackElo = null;
			boolean movesStarted = false;
			while (true) {
				String line = pushedLine != null ? pushedLine : reader.readLine();
				pushedLine = null;
				if (line == null) {
					endOfInput = true;
					break;
				}
				// A leading byte-order mark is stripped so that the first tag line still matches.
				if (!line.isEmpty() && line.charAt(0) == '\ufeff') {
					line = line.substring(1);
				}
				final Matcher matcher = TAG_PATTERN.matcher(line);
				if (matcher.matches()) {
					// A tag after move lines starts the next game, so the line is pushed back and
					// the current game ends.
					if (movesStarted) {
						pushedLine = line;
						break;
					}
					if ("WhiteElo".equals(matcher.group(1))) {
						whiteElo = parseElo(matcher.group(2));
					} else if ("BlackElo".equals(matcher.group(1))) {
						blackElo = parseElo(matcher.group(2));
					}
				} else if (!line.isBlank()) {
					movesStarted = true;
				}
				// Every line, tags included, is kept with a '\n' ending, so the original line
				// endings all become '\n'.
				game.append(line).append('\n');
			}
			// Empty or blank runs, such as trailing blank lines, are neither passed on nor counted
			// as skipped.
			if (game.toString().isBlank()) {
				pending = new byte[0];
			} else if (whiteElo == null || blackElo == null || whiteElo < minElo || blackElo < minElo) {
				++skippedGames;
				pending = new byte[0];
			} else {
				pending = game.toString().getBytes(StandardCharsets.UTF_8);
			}
			pos = 0;
		}

		private static Integer parseElo(final String value) {
			try {
				return Integer.valueOf(value.trim());
			} catch (final NumberFormatException e) {
				// An unparsable value becomes null, which loadNextGame treats as a missing Elo.
				return null;
			}
		}
	}
}
