/*
 * Gathers the static helpers used around PGN game files: locating and scanning the games folder,
 * reading games through PgnReader, writing them into an ArchiveLayout folder, and reading or
 * writing this program's own tags on a Scoresheet. Every read first calls hasMoreGames and then
 * readGameOrFail. As a result, any RuntimeException from the PGN library surfaces as
 * InvalidPgnException, and a header with no moves becomes an error. File reads are wrapped in
 * LineNormalizingInputStream, so the reader always sees UTF-8. The tag helpers share the private
 * tag-name constants and map the PlayerColor tag to index 0 for White and 1 for Black.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalFenException;
import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.PgnReader;
import it.chesslab.scoresheet.PgnToScoresheet;
import it.chesslab.scoresheet.PgnWriter;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.CommonsLib;
import it.ghero.commons.DateLib;
import it.ghero.commons.StringLib;
import it.ghero.commons.Validate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

/**
 * Utilita' per le partite PGN: cartella delle partite, lettura e scrittura dei file,
 * tag {@code SytaniaSource}, colore del giocatore, data UTC e revisione.
 */
public final class PgnGames {

	/** Tag PGN con la provenienza della partita (vedi {@link #setSource}). */
	private static final String SOURCE_TAG = "SytaniaSource";
	/** Tag PGN con il colore del giocatore ("White"/"Black"). */
	private static final String PLAYER_COLOR_TAG = "PlayerColor";
	/**
	 * Tag names of the two players; these exact strings are also the only two values stored in
	 * PlayerColor.
	 */
	private static final String WHITE_TAG = "White";
	private static final String BLACK_TAG = "Black";
	/** Tab o interruzione di riga con gli spazi attorno (vedi {@link #normalizeWhitespace}). */
	private static final String WHITESPACE_REGEX = "\\h*(?:\\R|\\t)\\s*";

	/** Tag PGN con data e ora UTC ({@link #setUtcDateTime} / {@link #getUtcDateTimeKey}). */
	private static final String UTC_DATE_TAG = "UTCDate";
	/**
	 * Holds the time as HH:mm:ss, written together with UTCDate.
	 */
	private static final String UTC_TIME_TAG = "UTCTime";

	/** Tag PGN della revisione: data e versione (vedi {@link #setReview}). */
	private static final String REVIEW_TAG = "Review";
	/**
	 * Holds the caller-supplied version string that hasReviewForVersion compares exactly.
	 */
	private static final String REVIEW_VERSION_TAG = "ReviewVersion";
	/** Tag con l'impronta della linea principale revisionata (vedi {@link #isReviewCurrent}). */
	private static final String REVIEW_LINE_TAG = "ReviewLine";

	/** Consumer di una partita letta dal file, che puo' lanciare l'errore del chiamante. */
	public interface ScoresheetConsumer<E extends Exception> {
		/**
		 * The type parameter E lets forEachGame rethrow the consumer's own checked exception
		 * unchanged, without wrapping it.
		 */
		void accept(Scoresheet game) throws E;
	}

	/**
	 * Private constructor: the class has only static members and is never instantiated.
	 */
	private PgnGames() {
	}

	/** La cartella delle partite PGN: {@code <data-dir>/games/}. Puo' non esistere ancora. */
	public static File getGamesDirectory() {
		return AppPaths.resolveDataFile("games");
	}

	/** Il file indicato nella cartella partite ({@code games/<name>}). */
	public static File fileInGamesDirectory(String name) {
		Validate.notNull(name);
		return new File(getGamesDirectory(), name);
	}

	/**
	 * Vero se il file si trova nella cartella delle partite o in una delle sue
	 * sottocartelle (confronto sui percorsi canonici).
	 */
	public static boolean isInGamesDirectory(File file) {
		// Path.startsWith compares whole name elements, so a sibling folder whose name merely
		// begins with "games" does not count. The games folder itself does count, because a path
		// starts with itself.
		return canonicalPath(file).startsWith(canonicalPath(getGamesDirectory()));
	}

	private static Path canonicalPath(File file) {
		try {
			// The canonical form resolves symbolic links and "." or ".." segments, so two
			// spellings of the same place compare equal.
			return file.getCanonicalFile().toPath();
		}
		catch (IOException e) {
			// Fallback when canonicalization fails with an I/O error: only the path text is
			// normalized, without resolving links, so the comparison can still go on.
			return file.toPath().normalize().toAbsolutePath();
		}
	}

	/**
	 * Tutti i file PGN ({@code *.pgn}) in {@code directory} e nelle sue sottocartelle:
	 * in ogni cartella prima i file, poi il contenuto delle sottocartelle.
	 */
	public static List<File> listPgnFiles(File directory) {
		Validate.notNull(directory);
		// With no listener the scan can never be cancelled, so this never returns null.
		return listPgnFilesCancellable(directory, null);
	}

	/**
	 * Come {@link #listPgnFiles}, ma interrompendo la scansione non appena {@code progress}
	 * indica l'annullamento. Restituisce {@code null} se la scansione e' stata annullata.
	 */
	public static List<File> listPgnFilesCancellable(File directory, ProgressListener progress) {
		Validate.notNull(directory);
		List<File> files = new ArrayList<>();
		collectPgnFiles(directory, files, progress);
		// Cancellation is checked again after the walk because collectPgnFiles just returns when
		// cancelled; the partial list is then discarded in favour of null.
		if (progress != null && progress.isCancelled()) {
			return null;
		}
		return files;
	}

	private static void collectPgnFiles(File directory, List<File> files, ProgressListener progress) {
		// listFiles gives null when the path is not a readable directory, so a missing games
		// folder yields an empty list rather than an error.
		File[] children = directory.listFiles();
		if (children == null || children.length == 0) {
			return;
		}
		for (File child : children) {
			if (progress != null && progress.isCancelled()) {
				return;
			}
			// The extension must equal exactly "pgn" in lower case, so a file ending in ".PGN" is
			// skipped.
			if (child.isFile() && "pgn".equals(StringLib.substringAfterLast(child.getName(), "."))) {
				files.add(child);
			}
		}
		// Le sottocartelle solo dopo tutti i file della cartella.
		for (File child : children) {
			if (child.isDirectory()) {
				// Each recursive call checks the same listener, so a cancel stops the whole walk
				// at any depth.
				collectPgnFiles(child, files, progress);
			}
		}
	}

	/**
	 * Passa al consumer, una alla volta, ogni partita del file PGN. Le righe che non sono
	 * UTF-8 valido si leggono come windows-1252.
	 */
	public static <E extends Exception> void forEachGame(File pgnFile, ScoresheetConsumer<E> consumer)
			throws IOException, InvalidPgnException, E {
		Validate.notNull(pgnFile);
		Validate.notNull(consumer);
		try (InputStream in = new FileInputStream(pgnFile)) {
			// Wrapping the file in LineNormalizingInputStream is what makes the UTF-8 name passed
			// here correct even for windows-1252 lines. The absolute path becomes the owner named
			// in errors.
			forEachGameFromReader(new LineNormalizingInputStream(in), StandardCharsets.UTF_8.name(),
					pgnFile.getAbsolutePath(), consumer);
		}
	}

	/**
	 * Come {@link #forEachGame(File, ScoresheetConsumer)}, ma su un flusso gia' aperto,
	 * letto come UTF-8; {@code owner} identifica la sorgente nei messaggi di errore.
	 */
	public static <E extends Exception> void forEachGameInStream(InputStream in, String owner,
			ScoresheetConsumer<E> consumer) throws IOException, InvalidPgnException, E {
		Validate.notNull(in);
		Validate.notNull(consumer);
		// Unlike forEachGame, the stream is not wrapped in LineNormalizingInputStream, so its
		// lines must already be UTF-8.
		forEachGameFromReader(in, StandardCharsets.UTF_8.name(), owner, consumer);
	}

	/**
	 * Legge tutte le partite dal flusso nella codifica indicata: una partita senza mosse
	 * e' un errore.
	 */
	private static <E extends Exception> void forEachGameFromReader(InputStream in, String encoding,
			String owner, ScoresheetConsumer<E> consumer) throws IOException, InvalidPgnException, E {
		// An exception thrown by the consumer stops the loop at once and propagates;
		// try-with-resources still closes the reader.
		try (PgnReader reader = new PgnReader(in, encoding)) {
			while (hasMoreGames(reader)) {
				// hasMoreGames decides whether a game follows. If that game then reads as null,
				// readGameOrFail turns it into InvalidPgnException instead of ending the loop
				// silently.
				consumer.accept(readGameOrFail(reader, owner));
			}
		}
	}

	/** Legge la prima partita del file ({@code null} se il file non ne contiene). */
	public static Scoresheet readScoresheet(File pgnFile) throws IOException, InvalidPgnException {
		Validate.notNull(pgnFile);
		// Only the first game is read; any later games in the file are ignored.
		return readFirstScoresheet(new FileInputStream(pgnFile), pgnFile.getAbsolutePath());
	}

	/** Come {@link #readScoresheet}, ma aprendo il file con java.nio. */
	public static Scoresheet readScoresheetFromPath(File pgnFile) throws IOException, InvalidPgnException {
		Validate.notNull(pgnFile);
		// A missing file is reported as java.nio's NoSuchFileException rather than
		// FileNotFoundException; both are IOExceptions.
		return readFirstScoresheet(Files.newInputStream(pgnFile.toPath()), pgnFile.getAbsolutePath());
	}

	/** Prima partita del flusso ({@code null} se non ce ne sono); il flusso viene chiuso. */
	private static Scoresheet readFirstScoresheet(InputStream fileStream, String pgnOwner)
			throws IOException, InvalidPgnException {
		try (PgnReader reader = new PgnReader(new LineNormalizingInputStream(fileStream),
				StandardCharsets.UTF_8.name())) {
			// A file with no games gives null; a file whose first game has tags but no moves
			// throws.
			return hasMoreGames(reader) ? readGameOrFail(reader, pgnOwner) : null;
		}
	}

	/** Cerca nella cartella partite i file con la stessa {@code rootFen} e lo stesso lato del giocatore. */
	public static List<File> findGamesByFen(String rootFen, int playerColorIndex) {
		// A null listener means no progress reporting and no cancellation.
		return findGamesByFenCancellable(rootFen, playerColorIndex, null);
	}

	/**
	 * Come {@link #findGamesByFen}, ma aggiornando {@code progress} (un avanzamento per ogni
	 * file esaminato) e restituendo i file trovati fin li' non appena esso indica l'annullamento.
	 */
	public static List<File> findGamesByFenCancellable(String rootFen, int playerColorIndex, ProgressListener progress) {
		Validate.notNull(rootFen);
		// All candidate files are listed first, so setMaximum can use the exact count.
		List<File> gameFiles = listPgnFilesCancellable(getGamesDirectory(), progress);
		List<File> matches = new ArrayList<>();
		if (gameFiles == null) {
			return matches;
		}
		if (progress != null) {
			progress.setMaximum(gameFiles.size());
		}
		for (File file : gameFiles) {
			if (progress != null) {
				if (progress.isCancelled()) {
					return matches;
				}
				// Progress advances before the file is read, so a skipped or failing file still
				// counts toward the maximum.
				progress.advance(1);
			}
			try {
				// Only the first game of each file is compared.
				Scoresheet game = readScoresheet(file);
				// FENs are compared as exact strings, so positions that differ only in move
				// counters or spacing do not match.
				if (game != null && rootFen.equals(game.getRootPosition().getFen())) {
					// Una partita senza colore del giocatore vale per entrambi i lati.
					Integer savedColorIndex = getPlayerColorIndex(game);
					// Example: searching with index 1 matches a file tagged PlayerColor Black, or
					// one with no valid PlayerColor, but not one tagged White.
					if (savedColorIndex == null || savedColorIndex.intValue() == playerColorIndex) {
						matches.add(file);
					}
				}
			}
			catch (IOException | InvalidPgnException e) {
				// Un file illeggibile si salta senza interrompere la ricerca.
				if (Log.isWarnEnabled()) {
					Log.warn("Ricerca partite: file saltato perche' non leggibile " + file.getAbsolutePath() + ": " + e);
				}
			}
			catch (RuntimeException e) {
				// Errori inattesi si segnalano senza interrompere la ricerca.
				EventDispatcher.getInstance().notifyProperty("UNEXPECTED_ERROR", List.of(e));
			}
		}
		return matches;
	}

	/**
	 * Salva la partita nell'archivio solo se il file scelto non esiste gia'. Restituisce il
	 * file salvato oppure {@code null} se il file esisteva.
	 */
	public static File saveGameIfNew(ArchiveLayout layout, Scoresheet game) throws IOException {
		Validate.notNull(layout);
		Validate.notNull(game);
		// The archive folder is the layout's source name inside the games folder; the layout picks
		// the file name within it.
		File archiveDir = fileInGamesDirectory(layout.getSource());
		File target = layout.chooseFile(archiveDir, game);
		// An existing file is never overwritten here, and the game is then left unchanged, because
		// setSource is not called.
		if (target.exists()) {
			return null;
		}
		writeGame(layout, game, target);
		return target;
	}

	/** Scrive la partita nel file indicato, sovrascrivendolo e creando le cartelle mancanti. */
	public static void writeGame(ArchiveLayout layout, Scoresheet game, File pgnFile) throws IOException {
		// The game is changed in place: its source tag is set to the layout's source before
		// writing, so the file always records the archive it belongs to.
		setSource(game, layout.getSource());
		File parent = pgnFile.getParentFile();
		// Checking exists first keeps an already present folder from being treated as a failure,
		// since mkdirs returns false when it had nothing to create.
		if (!parent.exists() && !parent.mkdirs()) {
			throw new IOException("Impossibile creare le cartelle: " + parent.getAbsolutePath());
		}
		// Writing is handed to AtomicFiles.writeAtomically with the "pgn-" prefix; the PgnWriter
		// is closed inside the callback once the game is written.
		AtomicFiles.writeAtomically(pgnFile, "pgn-", out -> {
			try (PgnWriter writer = new PgnWriter(out, StandardCharsets.UTF_8.name())) {
				writer.write(game);
			}
		});
	}

	/** Marca la partita con la provenienza (salvata come tag PGN). */
	public static void setSource(Scoresheet game, String source) {
		game.setTag(SOURCE_TAG, source);
	}

	/** Legge dalla partita la provenienza, se presente ({@code null} altrimenti). */
	public static String getSource(Scoresheet game) {
		Validate.notNull(game);
		return game.getTag(SOURCE_TAG);
	}

	/**
	 * Abbina un nome ai tag "White"/"Black" della partita (senza spazi ai margini): 0 se e'
	 * quello del bianco, 1 se e' quello del nero, {@code null} se non corrisponde a nessuno.
	 *
	 * @param game        partita da controllare (mai {@code null})
	 * @param playerName  nome del giocatore (mai {@code null})
	 */
	public static Integer getPlayerIndex(Scoresheet game, String playerName) {
		Validate.notNull(game);
		Validate.notNull(playerName);
		// Only the tag values are trimmed, not playerName.
		String whitePlayer = StringLib.safe(game.getTag(WHITE_TAG)).trim();
		String blackPlayer = StringLib.safe(game.getTag(BLACK_TAG)).trim();
		// White is tested first, so when both tags hold the same name the result is 0.
		if (CommonsLib.equals(playerName, whitePlayer)) {
			return 0;
		} else if (CommonsLib.equals(playerName, blackPlayer)) {
			return 1;
		} else {
			return null;
		}
	}

	/**
	 * Imposta il colore del giocatore a partire dal suo nome, ignorando maiuscole/minuscole
	 * e spazi ai margini rispetto ai tag "White"/"Black". Con un nome che non corrisponde a
	 * nessuno dei due non si imposta nulla.
	 *
	 * @param game       partita da aggiornare (mai {@code null})
	 * @param playerName nome del giocatore (mai {@code null})
	 */
	public static void setPlayerByName(Scoresheet game, String playerName) {
		Validate.notNull(game);
		Validate.notNull(playerName);
		String playerFullName = playerName;
		// White is checked before Black and the loop stops at the first match, so if both tags
		// match, the player is White.
		for (String color : List.of(WHITE_TAG, BLACK_TAG)) {
			String tagName = StringLib.safe(game.getTag(color)).trim();
			if (tagName.equalsIgnoreCase(playerName.trim())) {
				// The tag's own spelling replaces the given name so that the exact comparison in
				// getPlayerIndex can succeed. Example: the name "ABC " against a White tag "abc"
				// gives playerFullName "abc", and so PlayerColor White.
				playerFullName = tagName;
				break;
			}
		}
		setPlayerColorByName(game, playerFullName);
	}

	/**
	 * Imposta il colore del giocatore ripreso da una partita precedente: se i tag
	 * "White"/"Black" della nuova sono quelli della precedente scambiati (e diversi fra
	 * loro) il colore si inverte, altrimenti resta lo stesso. Senza colore noto sulla
	 * precedente non si fa nulla.
	 *
	 * @param game         partita nuova
	 * @param previousGame partita precedente
	 */
	public static void inheritPlayerColor(Scoresheet game, Scoresheet previousGame) {
		// Nothing is done when the previous game has no PlayerColor of White or Black, so any
		// PlayerColor already on the new game is kept.
		Integer playerIndex = getPlayerColorIndex(previousGame);
		if (playerIndex == null) {
			return;
		}
		String previousWhite = StringLib.safe(previousGame.getTag(WHITE_TAG));
		String previousBlack = StringLib.safe(previousGame.getTag(BLACK_TAG));
		// Swapped means the new White is the previous Black and the new Black is the previous
		// White, compared as exact, untrimmed strings. Equal previous names never count as
		// swapped, since swapping them changes nothing.
		boolean colorsSwapped = !previousWhite.equals(previousBlack)
				&& previousBlack.equals(StringLib.safe(game.getTag(WHITE_TAG)))
				&& previousWhite.equals(StringLib.safe(game.getTag(BLACK_TAG)));
		// The colour flips exactly when colorsSwapped is true. Example: previous White "A", Black
		// "B", player White (0); new White "B", Black "A" gives colorsSwapped true, so (true !=
		// true) is false and the tag becomes Black.
		if ((playerIndex == 0) != colorsSwapped) {
			game.setTag(PLAYER_COLOR_TAG, WHITE_TAG);
		} else {
			game.setTag(PLAYER_COLOR_TAG, BLACK_TAG);
		}
	}

	/** Registra il colore del giocatore ("White"/"Black") riconosciuto dal nome, se corrisponde. */
	public static void setPlayerColorByName(Scoresheet game, String playerName) {
		Integer colorIndex = getPlayerIndex(game, playerName);
		if (colorIndex != null) {
			// Index 0 writes "White"; the only other value getPlayerIndex returns, 1, writes
			// "Black".
			game.setTag(PLAYER_COLOR_TAG, colorIndex.intValue() == 0 ? WHITE_TAG : BLACK_TAG);
		}
	}

	/** Legge il colore del giocatore dalla partita: 0 = bianco, 1 = nero, {@code null} se non impostato. */
	public static Integer getPlayerColorIndex(Scoresheet game) {
		Validate.notNull(game);
		// game::getTag adapts the Scoresheet to the tag-reader form, so both overloads share
		// parsePlayerColor.
		return parsePlayerColor(game::getTag);
	}

	/** Idem come sopra, ma passando soltanto un qualunque reader dei tag. */
	public static Integer parsePlayerColor(UnaryOperator<String> tagReader) {
		Validate.notNull(tagReader);
		String colorName = tagReader.apply(PLAYER_COLOR_TAG);
		// The comparison is exact and case-sensitive: a value such as "white", or a missing tag,
		// gives null.
		if (WHITE_TAG.equals(colorName)) {
			return 0;
		} else if (BLACK_TAG.equals(colorName)) {
			return 1;
		} else {
			return null;
		}
	}

	/**
	 * Sostituisce tab e interruzioni di riga (con gli spazi attorno) con uno spazio singolo
	 * e toglie gli spazi ai margini; {@code null} diventa la stringa vuota.
	 */
	public static String normalizeWhitespace(String text) {
		// Example: "a \t b\r\n\n  c " becomes "a b c". Plain runs of spaces with no tab or break
		// inside, as in "a   b", are left as they are.
		return StringLib.safe(text).replaceAll(WHITESPACE_REGEX, " ").trim();
	}

	/**
	 * Dice se una stringa e' un FEN di una posizione valida: la si analizza con
	 * {@code CompletePosition} e poi se ne verifica la validita'.
	 */
	public static boolean isValidFen(String fen) {
		if (fen == null) {
			return false;
		}
		try {
			// Parsing and validity are separate steps: a well-formed FEN of an impossible position
			// parses but fails isValid, while malformed text throws IllegalFenException. Both give
			// false.
			return new CompletePosition(fen).isValid();
		} catch (IllegalFenException e) {
			return false;
		}
	}

	/**
	 * Converte un testo PGN in Scoresheet traducendo le eventuali {@code RuntimeException}
	 * di PgnToScoresheet in {@link InvalidPgnException}.
	 */
	public static Scoresheet parsePgn(String pgn) throws InvalidPgnException {
		try {
			// Any RuntimeException from the library becomes a checked InvalidPgnException, so
			// callers deal with bad PGN through a single exception type.
			return PgnToScoresheet.getScoresheet(pgn);
		} catch (RuntimeException e) {
			throw wrapPgnException(e);
		}
	}

	/** Idem {@link PgnReader#hasMoreScoresheet()}, con le {@code RuntimeException} tradotte. */
	public static boolean hasMoreGames(PgnReader reader) throws IOException, InvalidPgnException {
		try {
			// Only RuntimeException is translated; an IOException from the reader passes through
			// unchanged.
			return reader.hasMoreScoresheet();
		} catch (RuntimeException e) {
			throw wrapPgnException(e);
		}
	}

	/** Idem {@link PgnReader#nextScoresheet()}, con le {@code RuntimeException} tradotte. */
	public static Scoresheet readNextGame(PgnReader reader) throws IOException, InvalidPgnException {
		try {
			return reader.nextScoresheet();
		} catch (RuntimeException e) {
			throw wrapPgnException(e);
		}
	}

	/** Come {@link #readNextGame} ma una partita mancante non e' una fine del file, bensi' un errore. */
	private static Scoresheet readGameOrFail(PgnReader reader, String pgnOwner) throws IOException, InvalidPgnException {
		Scoresheet game = readNextGame(reader);
		if (game == null) {
			// The owner string, an absolute path for file reads, goes into the message so the
			// failing file can be identified.
			throw new InvalidPgnException("Partita non valida (tag senza testo delle mosse?) nel file " + pgnOwner);
		}
		return game;
	}

	/** InvalidPgnException con l'eccezione originale come causa. */
	private static InvalidPgnException wrapPgnException(RuntimeException e) {
		// The message embeds e.toString(), that is the class name and message, while initCause
		// keeps the original stack trace reachable.
		InvalidPgnException invalid = new InvalidPgnException("PGN non valido: " + e);
		invalid.initCause(e);
		return invalid;
	}

	/** Descrizione breve di una partita (utile nei messaggi di errore). */
	public static String describeGame(Scoresheet game) {
		// Missing tags show as "null", since string concatenation renders a null reference that
		// way.
		return "(Event=" + game.getTag("Event")
				+ ", White=" + game.getTag(WHITE_TAG)
				+ ", Black=" + game.getTag(BLACK_TAG)
				+ ", Round=" + game.getTag("Round") + ")";
	}

	/**
	 * Scrive la data e l'ora indicate nei tag {@code UTCDate} e {@code UTCTime}.
	 *
	 * @param game     partita da etichettare (mai {@code null})
	 * @param instant  momento da registrare (mai {@code null})
	 */
	public static void setUtcDateTime(Scoresheet game, Date instant) {
		Validate.notNull(game);
		Validate.notNull(instant);
		// Both tags come from the same instant, so date and time are written as a matched pair
		// with fixed-width numeric fields.
		game.setTag(UTC_DATE_TAG, DateLib.format(instant, "yyyy.MM.dd", Locale.ITALIAN));
		game.setTag(UTC_TIME_TAG, DateLib.format(instant, "HH:mm:ss", Locale.ITALIAN));
	}

	/**
	 * Chiave compatta di data e ora UTC della partita.
	 *
	 * @param game partita (mai {@code null})
	 * @return data UTC senza punti seguita dall'ora UTC senza due punti
	 */
	public static String getUtcDateTimeKey(Scoresheet game) {
		Validate.notNull(game);
		// With the formats used by setUtcDateTime the key is 14 digits, yyyyMMddHHmmss, so sorting
		// keys as text sorts games by time. A missing tag adds nothing and gives a shorter key.
		return StringLib.safe(game.getTag(UTC_DATE_TAG)).replace(".", "") + StringLib.safe(game.getTag(UTC_TIME_TAG)).replace(":", "");
	}

	/**
	 * Registra sulla partita la revisione: data, versione e impronta della linea principale.
	 *
	 * @param game     partita da annotare (mai {@code null})
	 * @param time     momento della revisione (mai {@code null})
	 * @param version  versione della revisione (mai {@code null})
	 */
	public static void setReview(Scoresheet game, Date time, String version) {
		Validate.notNull(game);
		Validate.notNull(time);
		Validate.notNull(version);
		// The review time uses the UTCDate and UTCTime patterns joined by a space, in a single
		// tag.
		game.setTag(REVIEW_TAG, DateLib.format(time, "yyyy.MM.dd HH:mm:ss", Locale.ITALIAN));
		game.setTag(REVIEW_VERSION_TAG, version);
		// The fingerprint is taken from the game as it stands now; changing the main line
		// afterwards makes isReviewCurrent return false.
		game.setTag(REVIEW_LINE_TAG, reviewLineOf(game));
	}

	/**
	 * Toglie dalla partita tutti i tag della revisione.
	 *
	 * @param game partita da ripulire (mai {@code null})
	 */
	public static void clearReview(Scoresheet game) {
		Validate.notNull(game);
		game.removeTag(REVIEW_TAG);
		game.removeTag(REVIEW_VERSION_TAG);
		game.removeTag(REVIEW_LINE_TAG);
	}

	/**
	 * Dice se la partita ha una revisione fatta con la versione indicata.
	 *
	 * @param game           partita (mai {@code null})
	 * @param engineVersion  versione attesa (mai {@code null})
	 * @return true se il tag della revisione e' presente e la versione coincide
	 */
	public static boolean hasReviewForVersion(Scoresheet game, String engineVersion) {
		Validate.notNull(game);
		return hasReviewForVersion(game::getTag, engineVersion);
	}

	/** Come sopra, ma passando soltanto un reader dei tag. */
	public static boolean hasReviewForVersion(UnaryOperator<String> tagReader, String engineVersion) {
		Validate.notNull(tagReader);
		Validate.notNull(engineVersion);
		// A blank Review tag means no review, whatever ReviewVersion holds; the version must also
		// match exactly.
		return !StringLib.isBlank(tagReader.apply(REVIEW_TAG)) && CommonsLib.equals(tagReader.apply(REVIEW_VERSION_TAG), engineVersion);
	}

	/**
	 * Dice se la revisione vale ancora per la linea principale attuale della partita.
	 *
	 * @param game     partita (mai {@code null})
	 * @param version  versione attesa (mai {@code null})
	 * @return true se c'e' una revisione per la versione indicata e la sua impronta manca
	 *         o coincide con quella della linea principale attuale
	 */
	public static boolean isReviewCurrent(Scoresheet game, String version) {
		if (!hasReviewForVersion(game, version)) {
			return false;
		}
		String line = game.getTag(REVIEW_LINE_TAG);
		// A blank or missing ReviewLine is accepted, so reviews recorded without a fingerprint
		// still count as current.
		return StringLib.isBlank(line) || line.equals(reviewLineOf(game));
	}

	/** Impronta della linea principale: numero di mosse e FEN della posizione finale. */
	private static String reviewLineOf(Scoresheet game) {
		ScoresheetPosition position = game.getRootPosition();
		int moves = 0;
		// The walk follows only main children and ignores variations; moves counts half-moves, one
		// per step. Example: a main line of 1.e4 e5 gives "2 " followed by the FEN after e5, and a
		// game with no moves gives "0 " plus the root FEN.
		while (position.getNumberOfChildren() > 0) {
			position = position.getMainChild();
			moves++;
		}
		return moves + " " + position.getFen();
	}

	/**
	 * Toglie dalla partita i tag di provenienza, colore del giocatore, data e ora UTC.
	 *
	 * @param game partita da ripulire (mai {@code null})
	 */
	public static void clearGameMetadata(Scoresheet game) {
		Validate.notNull(game);
		// Review tags are not removed here; clearReview handles them separately.
		game.removeTag(SOURCE_TAG);
		game.removeTag(PLAYER_COLOR_TAG);
		game.removeTag(UTC_DATE_TAG);
		game.removeTag(UTC_TIME_TAG);
	}

	/** Forma normalizzata di un nome giocatore (vedi PlayerNames2.normalizeName). */
	public static String normalizeName(String name) {
		return PlayerNames2.normalizeName(name);
	}

	/**
	 * Dice se due nomi hanno la stessa forma normalizzata (vedi {@link #normalizeName}),
	 * non vuota.
	 *
	 * @param first  primo nome
	 * @param second secondo nome
	 * @return true se danno la stessa forma normalizzata non vuota
	 */
	public static boolean sameName(String first, String second) {
		String normalizeFirst = normalizeName(first);
		// Two names whose normalized form is empty never count as the same, so two blank names do
		// not match.
		return !normalizeFirst.isEmpty() && normalizeFirst.equals(normalizeName(second));
	}

	/**
	 * FEN iniziale, mosse della linea principale in notazione breve e risultato, separati
	 * da spazi.
	 *
	 * @param game partita
	 * @return la sequenza della partita
	 */
	public static String getMoveSequence(Scoresheet game) {
		// Example: a root FEN, main line e4 e5 and Result "1-0" give "<fen> e4 e5 1-0". Variations
		// are left out.
		StringBuilder move = new StringBuilder(game.getRootPosition().getFen());
		ScoresheetPosition position = game.getRootPosition();
		while (position.getNumberOfChildren() > 0) {
			position = position.getMainChild();
			move.append(' ').append(position.getParentMove().getShortNotation());
		}
		return move.append(' ').append(StringLib.safe(game.getTag("Result")).trim()).toString();
	}
}
