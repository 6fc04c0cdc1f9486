/*
 * Detects, locates and relocates the app's data folders, whose names come from
 * AppConfig.dataFolderNames(). The query methods test each configured name either for existence
 * under a folder or as a prefix of an absolute, normalized path. The move methods hand each
 * existing source folder to moveTree, which tries a rename and falls back to copy-then-delete.
 * moveDataFolders undoes earlier moves when one fails, while moveDataFoldersLenient keeps going
 * and merges into folders already present. Runs that leave folders split end in
 * PartialMoveException, which lists the affected names.
 */
package com.sytania;

import it.ghero.commons.Validate;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * Gestione delle cartelle dei dati: riconoscimento dei file presenti e
 * spostamento della radice a una nuova cartella.
 */
public final class DataFolders {
	private DataFolders() {
	}

	/**
	 * Vero se la cartella contiene almeno una delle cartelle dati dell'app
	 * (vedi {@link AppConfig#dataFolderNames()}).
	 */
	public static boolean hasDataFiles(final File folder) {
		Validate.notNull(folder);
		final AppConfig config = AppConfig.getInstance();
		// Returns on the first name found. With no configured names the answer is always false.
		for (final String child : config.dataFolderNames()) {
			if (new File(folder, child).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Riconosce un percorso come "cartella dati", anche se è un file
	 * al suo interno e non la radice stessa.
	 *
	 * @return la cartella dati a cui appartiene il percorso, se ne fa parte
	 */
	public static File findDataRoot(final File path) {
		Validate.notNull(path);
		final AppConfig config = AppConfig.getInstance();
		// Paths are made absolute and normalized so relative paths and ".." segments compare like
		// the roots they name. Path.startsWith matches whole name elements, so a sibling such as
		// logs2 does not count as inside logs.
		final Path normalized = path.toPath().toAbsolutePath().normalize();
		// Each candidate root is resolved by AppPaths, not taken from the caller. The first match
		// in configuration order wins, and null means the path lies in none of the roots.
		for (final String child : config.dataFolderNames()) {
			final File dataRoot = AppPaths.resolveDataFile(child);
			if (normalized.startsWith(dataRoot.toPath().toAbsolutePath().normalize())) {
				return dataRoot;
			}
		}
		return null;
	}

	/**
	 * Vero se il percorso è dentro una qualunque delle cartelle dati della
	 * cartella indicata.
	 */
	public static boolean isInDataRoot(final File path, final File dataFolder) {
		Validate.notNull(path);
		Validate.notNull(dataFolder);
		final AppConfig config = AppConfig.getInstance();
		final Path normalized = path.toPath().toAbsolutePath().normalize();
		for (final String child : config.dataFolderNames()) {
			// Same prefix test as findDataRoot, but each root is built as dataFolder/name instead
			// of being resolved by AppPaths.
			if (normalized.startsWith(new File(dataFolder, child).toPath().toAbsolutePath().normalize())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ricrea le cartelle dati dentro {@code target} e ne sposta i file da
	 * {@code source}. In caso di errore a metà (disco pieno, file in uso...)
	 * riporta i file già spostati nelle cartelle d'origine, così non restano
	 * divise tra due posti.
	 *
	 * @throws IOException se lo spostamento non e' riuscito del tutto: le cartelle
	 *                     riconosciute nell'eccezione, per le quali anche il
	 *                     ripristino è fallito, sono rimaste nella destinazione.
	 */
	public static void moveDataFolders(final File source, final File target) throws IOException {
		Validate.notNull(source);
		Validate.notNull(target);
		// Precondition: the target holds none of the data folders. This lets every first move
		// below run with destinationMayExist false, so moved files never mix with existing ones.
		Validate.isTrue(!hasDataFiles(target));

		// Creates the target and any missing parents before the first rename, which needs the
		// parent to exist.
		Files.createDirectories(target.toPath());
		final AppConfig config = AppConfig.getInstance();
		// Records only folders moved completely, so rollback touches only those. A folder that
		// fails midway has its partial copy removed by moveTree itself.
		final List<String> moved = new ArrayList<String>();
		try {
			for (final String folder : config.dataFolderNames()) {
				final Path sourceChild = new File(source, folder).toPath();
				if (Files.exists(sourceChild)) {
					moveTree(sourceChild, new File(target, folder).toPath(), false);
					moved.add(folder);
				}
			}
		} catch (final IOException e) {
			final List<String> failed = new ArrayList<String>();
			for (final String folder : moved) {
				try {
					// The restore allows an existing destination because moveTree may leave files
					// in the source after a failed delete; those files get merged back. Example:
					// names a, b and c, where a moves and b fails. Only a is moved back, and if
					// that also fails, failed is [a].
					moveTree(new File(target, folder).toPath(),
							new File(source, folder).toPath(), true);
				} catch (final IOException restoreException) {
					if (Log.isWarnEnabled()) {
						Log.warn("Ripristino della cartella " + folder + " non riuscito, i file sono rimasti in "
								+ target.getAbsolutePath() + ": " + restoreException);
					}
					failed.add(folder);
				}
			}
			if (!failed.isEmpty()) {
				// Wraps the original failure, not the restore error, and lists the folders left in
				// the target. When every restore succeeds, the original IOException is rethrown
				// unchanged.
				throw new PartialMoveException(e, failed);
			}
			throw e;
		}
	}

	/**
	 * Sposta le cartelle dati senza ripristino. Quelle già nella destinazione
	 * vengono fuse; quelle non spostate restano nella sorgente
	 * (vedi {@link PartialMoveException}).
	 */
	public static void moveDataFoldersLenient(final File source, final File target) throws IOException {
		Validate.notNull(source);
		Validate.notNull(target);
		final AppConfig config = AppConfig.getInstance();
		final List<String> failed = new ArrayList<String>();
		IOException firstException = null;
		// Every configured name is tried, even after a failure, and names missing from the source
		// are skipped. destinationMayExist true lets folders already in the target be merged.
		for (final String folder : config.dataFolderNames()) {
			final Path sourceChild = new File(source, folder).toPath();
			if (Files.exists(sourceChild)) {
				try {
					moveTree(sourceChild, new File(target, folder).toPath(), true);
				} catch (final IOException e) {
					if (Log.isWarnEnabled()) {
						Log.warn("Ripristino della cartella " + folder + " non riuscito, i file sono rimasti in "
								+ source.getAbsolutePath() + ": " + e);
					}
					failed.add(folder);
					if (firstException == null) {
						firstException = e;
					}
				}
			}
		}
		// Only the first IOException becomes the cause, while the failed list holds every name
		// that did not move.
		if (firstException != null) {
			throw new PartialMoveException(firstException, failed);
		}
	}

	private static void moveTree(final Path source, final Path target, final boolean destinationMayExist) throws IOException {
		// Whether the target existed decides two things: if a rename is attempted, and if a failed
		// copy may be deleted.
		final boolean preexisted = Files.exists(target);
		Validate.isTrue(destinationMayExist || !preexisted);

		// Spostamento diretto quando possibile, copia+cancella altrimenti
		if (!preexisted) {
			// Files.move without options fails on an existing target. It also fails for a
			// non-empty directory that would have to cross file stores. Either failure falls
			// through to the copy.
			try {
				Files.move(source, target);
				return;
			} catch (final IOException e) {
				if (Log.isInfoEnabled()) {
					Log.info("Spostamento diretto di " + source + " non riuscito (" + e
							+ "), copio e poi cancello l'originale");
				}
			}
		}

		// Prima tutta la copia, solo dopo (e solo se riuscita) si cancella l'originale
		try {
			// Copying into an existing target merges: files at the same relative path are
			// overwritten, and others are kept.
			copyTree(source, target);
		} catch (final IOException e) {
			// Una copia parziale non deve restare nella destinazione
			if (!preexisted && Files.exists(target)) {
				// Only a target created by this call is removed, so a failed merge never erases
				// what was already there. Files copied into a pre-existing target before the
				// failure do stay.
				try {
					deleteTree(target);
				} catch (final IOException cleanupException) {
					if (Log.isWarnEnabled()) {
						Log.warn("Copia parziale non cancellata in " + target + ": " + cleanupException);
					}
				}
			}
			throw e;
		}
		try {
			// A failed source delete is only logged. The target already has the full copy, so the
			// move counts as done even if leftovers remain in the source.
			deleteTree(source);
		} catch (final IOException e) {
			if (Log.isWarnEnabled()) {
				Log.warn("Cartella spostata in " + target + ", ma alcuni file sono rimasti in " + source + ": " + e);
			}
		}
	}

	private static void copyTree(final Path source, final Path target) throws IOException {
		// Pre-order walk: each directory is recreated under target at the same relative path
		// before its files are copied, and the source root maps to target itself.
		// SimpleFileVisitor rethrows a failed visit, so one unreadable entry stops the whole copy.
		Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attributes) throws IOException {
				Files.createDirectories(target.resolve(source.relativize(dir)));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(final Path file, final BasicFileAttributes attributes) throws IOException {
				Files.copy(file, target.resolve(source.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private static void deleteTree(final Path folder) throws IOException {
		// Post-order delete: files go first, and each directory is removed once its contents are
		// gone.
		Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(final Path file, final BasicFileAttributes attributes) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			// Link simbolici e file speciali si cancellano senza entrarci
			@Override
			public FileVisitResult preVisitDirectory(final Path directory, final BasicFileAttributes attributes) throws IOException {
				// Entries whose attributes mark them as other or as symbolic links are removed as
				// single entries, and their contents are never walked.
				if (attributes.isOther() || attributes.isSymbolicLink()) {
					Files.delete(directory);
					return FileVisitResult.SKIP_SUBTREE;
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(final Path directory, final IOException exception)
					throws IOException {
				// A non-null exception means listing this directory failed. Rethrowing it ends the
				// walk instead of deleting a directory that may still have entries.
				if (exception != null) {
					throw exception;
				}
				Files.delete(directory);
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
