package com.sytania;

import com.sytania.BookBuildException.FailureReason;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Costruzione del libro delle aperture in un processo separato
 * ({@link BookBuildWorker}), con metà della memoria fisica e almeno
 * {@link #MIN_HEAP_MB} MB. L'avanzamento e i messaggi del processo vengono
 * inoltrati a un {@link BuildListener}.
 */
public final class OpeningBookBuilder {

	/** Memoria minima usata per la costruzione del libro. */
	private static final long MIN_HEAP_MB = 2048L;

	/** Righe di output conservate per il messaggio d'errore. */
	private static final int MAX_LAST_OUTPUT_LINES = 20;

	private static final int DELETE_RETRIES = 15;
	private static final long RETRY_DELAY_MS = 200;

	private static final ExecutorService READER_EXECUTOR = ConcurrencyUtil
		.newSingleThreadExecutor(OpeningBookBuilder.class.getSimpleName());

	/** Segnala la fine dell'output del processo. */
	private static final String END_OF_OUTPUT = "\u0000";

	private OpeningBookBuilder() {
	}

	/**
	 * Ricevente dei progressi della costruzione del libro.
	 */
	public interface BuildListener {
		void onProgress(int percent);

		void onMessage(String message);
	}

	private static final Pattern PARTITE_PATTERN = Pattern.compile("^Partite analizzate: (\\d[\\d.,\\u00A0]*)");

	/**
	 * Costruisce il libro delle aperture in {@code target}, passando da un file
	 * temporaneo che viene sempre cancellato al termine.
	 * @param cancelled interrompe la costruzione prima del termine.
	 * @return true se la costruzione è terminata, false se annullata o interrotta.
	 */
	public static boolean buildOpeningBook(final File source, final File target, final int maxPly,
			final Integer maxGames, final Integer minElo, final BuildListener listener, final BooleanSupplier cancelled)
			throws BookBuildException {
		final File temp = new File(target.getAbsoluteFile().getParentFile(), target.getName() + ".creating");
		final List<String> javaArgs = new ArrayList<String>();
		javaArgs.add(new File(new File(System.getProperty("java.home"), "bin"), isWindows() ? "java.exe" : "java").getAbsolutePath());
		javaArgs.add("-Xmx" + getHeapMegabytes() + "m");
		javaArgs.add("-XX:+ExitOnOutOfMemoryError");
		// output del processo figlio in UTF-8
		javaArgs.add("-Dstdout.encoding=UTF-8");
		javaArgs.add("--sun-misc-unsafe-memory-access=allow");
		javaArgs.add("-cp");
		javaArgs.add(System.getProperty("java.class.path"));
		javaArgs.add(BookBuildWorker.class.getName());
		javaArgs.add(source.getAbsolutePath());
		javaArgs.add(temp.getAbsolutePath());
		javaArgs.add(String.valueOf(maxPly));
		javaArgs.add(String.valueOf(maxGames == null ? -1 : maxGames.intValue()));
		javaArgs.add(String.valueOf(minElo == null ? -1 : minElo.intValue()));
		if (Log.isInfoEnabled()) {
			Log.info("Creazione del libro delle aperture " + target.getAbsolutePath() + " da "
					+ source.getAbsolutePath() + " (maxPly=" + maxPly + ", maxGames="
					+ (maxGames == null ? "tutte" : maxGames) + ", minElo=" + (minElo == null ? "nessuno" : minElo)
					+ ", -Xmx" + getHeapMegabytes() + "m)");
		}
		final Process process;
		try {
			process = new ProcessBuilder(javaArgs).redirectErrorStream(true).start();
		} catch (final IOException e) {
			throw new BookBuildException(FailureReason.CANNOT_START,
					"Avvio della creazione del libro non riuscito", e);
		}
		try {
			final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
			READER_EXECUTOR.execute(() -> readProcessOutput(process, messages));
			final Deque<String> lastOutputLines = new ArrayDeque<String>();
			/* avanzamento riportato: il massimo tra la quota di PGN letta e le partite
			 * analizzate rispetto a maxGames */
			int progress = 0, progressPgn = 0;
			while (true) {
				if (cancelled.getAsBoolean()) {
					if (Log.isInfoEnabled()) {
						Log.info("Creazione del libro delle aperture annullata");
					}
					return false;
				}
				final String message = messages.poll(RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
				if (message == null) {
					continue;
				}
				if (END_OF_OUTPUT.equals(message)) {
					break;
				}
				if (message.startsWith(BookBuildWorker.PROGRESS_PREFIX)) {
					progress = Integer
							.parseInt(message.substring(BookBuildWorker.PROGRESS_PREFIX.length()).trim());
					listener.onProgress(Math.max(progress, progressPgn));
					continue;
				}
				final String stripped = message.startsWith(BookBuildWorker.MESSAGE_PREFIX)
						? message.substring(BookBuildWorker.MESSAGE_PREFIX.length())
						: message;
				final Matcher gamesMatcher = PARTITE_PATTERN.matcher(stripped);
				if (maxGames != null && gamesMatcher.find()) {
					progressPgn = (int) Math.min(100L,
							Long.parseLong(gamesMatcher.group(1).replaceAll("\\D", "")) * 100L / maxGames);
					listener.onProgress(Math.max(progress, progressPgn));
				}
				if (Log.isDebugEnabled()) {
					Log.debug("Creazione del libro> " + stripped);
				}
				lastOutputLines.addLast(stripped);
				if (lastOutputLines.size() > MAX_LAST_OUTPUT_LINES) {
					lastOutputLines.removeFirst();
				}
				listener.onMessage(stripped);
			}
			final int exitCode = process.waitFor();
			if (exitCode != BookBuildWorker.EXIT_OK) {
				final FailureReason reason;
				switch (exitCode) {
				case BookBuildWorker.EXIT_READ_FAILED:
					reason = FailureReason.READ_FAILED;
					break;
				case BookBuildWorker.EXIT_OUT_OF_MEMORY:
					reason = FailureReason.OUT_OF_MEMORY;
					break;
				case BookBuildWorker.EXIT_TOO_BIG:
					reason = FailureReason.TOO_BIG;
					break;
				default:
					reason = FailureReason.FAILED;
					break;
				}
				throw new BookBuildException(reason,
						"Creazione del libro terminata con codice " + exitCode + ", ultimo output: "
								+ String.join(" / ", lastOutputLines),
						null);
			}
			try {
				Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (final IOException e) {
				throw new BookBuildException(FailureReason.READ_FAILED,
						"Scrittura del libro " + target.getAbsolutePath() + " non riuscita", e);
			}
			return true;
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} finally {
			if (process.isAlive()) {
				process.destroyForcibly();
				try {
					process.waitFor(10, TimeUnit.SECONDS);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			try {
				ConcurrencyUtil.runWithRetry(() -> Files.deleteIfExists(temp.toPath()), DELETE_RETRIES, RETRY_DELAY_MS);
			} catch (final IOException e) {
				if (Log.isWarnEnabled()) {
					Log.warn("File temporaneo " + temp.getAbsolutePath() + " non cancellato: " + e);
				}
			}
		}
	}

	private static void readProcessOutput(final Process process, final BlockingQueue<String> messages) {
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				messages.add(line);
			}
		} catch (final IOException e) {
			if (Log.isDebugEnabled()) {
				Log.debug("Lettura dell'output della creazione del libro interrotta: " + e);
			}
		} finally {
			messages.add(END_OF_OUTPUT);
		}
	}

	private static long getHeapMegabytes() {
		final long totalMemory = ((OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean()).getTotalMemorySize();
		return Math.max(MIN_HEAP_MB, totalMemory / 2 / (1024 * 1024));
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
