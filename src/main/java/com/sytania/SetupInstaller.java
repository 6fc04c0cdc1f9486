/*
 * Fetches the release installer through a caller-supplied downloader, checks it against the
 * manifest's size and SHA-256, and removes stale installer files. download first asks
 * isDownloaded, which rehashes any file already there, and streams only when that check fails.
 * copyStream writes into a sibling .part file while feeding the same bytes into one digest and a
 * shared byte counter, so the check after the transfer needs no second read. Which exception type
 * escapes the downloader decides whether the InstallerException is of kind SITE, CHECK or DISK.
 */
package com.sytania;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Scarica l'installer indicato dal manifest e ne controlla dimensione e SHA-256
 * prima di usarlo.
 *
 * <p>
 * L'installer prende il nome {@code sytania-setup-<versione>.exe}; viene
 * scritto in un {@code .part} accanto ad esso e spostato solo a download
 * concluso e controllato. Il {@code .part} viene sempre cancellato alla fine.
 * </p>
 */
public final class SetupInstaller {

	/**
	 * Called once with zero before the first chunk and again after every chunk written, from
	 * inside copyStream, so on whatever thread the downloader runs the reader.
	 */
	@FunctionalInterface
	public interface ProgressListener {

		/**
		 * Avanzamento del download.
		 *
		 * @param done gia' scaricato
		 * @param total dimensione dal manifest
		 */
		void progress(long done, long total);
	}

	/**
	 * Legge il flusso scaricato.
	 */
	@FunctionalInterface
	public interface StreamReader {

		/**
		 * Exceptions thrown here must leave Downloader.open with their type intact, because
		 * download tells disk, size and network failures apart by type.
		 */
		void read(InputStream stream) throws IOException;
	}

	/**
	 * If open returns without calling the reader, no bytes are counted, so the size check in
	 * download fails for any manifest with a positive size.
	 */
	@FunctionalInterface
	public interface Downloader {

		/**
		 * Apre la sorgente del download.
		 *
		 * @param url l'installer dal manifest
		 * @param reader riceve il flusso scaricato
		 */
		void open(String url, StreamReader reader) throws IOException;
	}

	/** Il flusso scaricato supera la dimensione del manifest. */
	private static final class OversizeException extends IOException {

		private static final long serialVersionUID = 1L;
	}

	/** Prefisso ed estensione del nome dell'installer. */
	private static final String installerPrefix = "sytania-setup-";
	private static final String installerExtension = ".exe";

	/** Suffisso dell'installer ancora in scrittura. */
	private static final String partExtension = ".part";

	/**
	 * Chunk size of 64 KiB, shared by the download copy and by rehashing an existing file.
	 */
	private final static int bufferSize = 64 * 1024;

	private SetupInstaller() {
	}

	/**
	 * Il file con cui l'installer della versione del manifest sta nella cartella.
	 *
	 * @param directory la cartella del download
	 * @param release il manifest
	 */
	public static Path installerPath(Path directory, Release release) {
		// Uses Version.toString, which drops a zero patch: version 1.4.0 gives
		// sytania-setup-1.4.exe.
		return directory.resolve(installerPrefix + release.version() + installerExtension);
	}

	/**
	 * L'installer e' gia' nella cartella e combacia per dimensione e SHA-256 col
	 * manifest.
	 */
	public static boolean isDownloaded(Path directory, Release release) {
		Path installer = installerPath(directory, release);
		try {
			// The expensive full-file hash comes last and runs only when the file exists with
			// exactly the expected byte count.
			return release.hasInstaller() && Files.isRegularFile(installer) &&
				Files.size(installer) == release.size() &&
				release.sha256().equals(sha256Hex(installer));
		} catch (IOException ignore) {
			// An unreadable or vanished file counts as not downloaded, so download fetches it
			// again.
			return false;
		}
	}

	/**
	 * Scarica l'installer, lo controlla e lo sposta nella cartella. Se l'installer
	 * e' gia' li' e combacia col manifest, lo restituisce senza riscaricarlo.
	 *
	 * @param directory la cartella del download
	 * @param release il manifest con l'installer
	 * @param downloader la sorgente del flusso scaricato
	 * @param progress l'avanzamento
	 * @return l'installer, gia' controllato
	 * @throws InstallerException se il manifest non ha installer, se il download
	 * fallisce, se dimensione o SHA-256 non combaciano, se il disco non ci sta
	 */
	public static Path download(Path directory, Release release,
		Downloader downloader, ProgressListener progress) throws InstallerException {

		// Checked before touching the disk, so a manifest without an installer creates no folder.
		if (!release.hasInstaller()) {
			throw new InstallerException(InstallerException.ErrorKind.SITE, "manifest senza installer");
		}
		Path target = installerPath(directory, release);
		try {
			// Created first because both isDownloaded and the .part file need the folder to exist.
			Files.createDirectories(directory);
		} catch (IOException ignore) {
			throw new InstallerException(InstallerException.ErrorKind.DISK,
				"cartella del download non creata (" + ignore.getClass().getSimpleName() + ")");
		}
		// A verified installer from an earlier run is reused; this rehashes the whole file but
		// avoids the network.
		if (isDownloaded(directory, release)) {
			return target;
		} else {
			// Kept in the same folder as the target so the final move stays on one filesystem and
			// can be atomic, e.g. sytania-setup-1.4.exe.part.
			Path part = directory.resolve(target.getFileName() + partExtension);
			try {
				MessageDigest digest = newDigest();
				// A one-element array because the lambda cannot assign a local; copyStream adds
				// each chunk to it and download reads the total afterwards.
				long[] wrote = {0};
				try {
					// The catches below must match WriteFailure and OversizeException before plain
					// IOException, which maps every remaining failure, such as connection or read
					// errors, to SITE.
					downloader.open(release.installer(), (stream) -> copyStream(
						stream, part, digest, release.size(), wrote, progress));
				} catch (WriteFailure exception) {
					throw new InstallerException(InstallerException.ErrorKind.DISK,
						"installer non scritto (" + exception.getCause().getClass().getSimpleName() + ")");
				} catch (OversizeException exception) {
					throw new InstallerException(InstallerException.ErrorKind.CHECK,
						"installer piu' lungo della dimensione del manifest");
				} catch (IOException ignore) {
					throw new InstallerException(InstallerException.ErrorKind.SITE,
						"installer non scaricato (" + ignore.getClass().getSimpleName() + ")");
				}
				HexFormat hex = HexFormat.of();
				// Both tests are needed, because the oversize check only stops streams that run
				// long. A short transfer, e.g. 900 of 1000 bytes, fails here on the count, and
				// equal length with different content fails on the hash. HexFormat.of() gives
				// lowercase, matching the lowercased manifest value.
				if (wrote[0] != release.size() ||
					!release.sha256().equals(hex.formatHex(digest.digest()))) {
					throw new InstallerException(InstallerException.ErrorKind.CHECK,
						"installer diverso da quello del manifest");
				}
				try {
					// With ATOMIC_MOVE the target only ever appears complete; a filesystem that
					// cannot move atomically throws an IOException, which is reported as DISK.
					Files.move(part, target, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
				} catch (IOException ignore) {
					throw new InstallerException(InstallerException.ErrorKind.DISK,
						"installer non spostato (" + ignore.getClass().getSimpleName() + ")");
				}
				return target;
			} finally {
				// Also runs on success, when the moved .part no longer exists and the delete does
				// nothing; on any failure it removes the partial file.
				deleteQuietly(part);
			}
		}
	}

	/**
	 * Errore di scrittura sul disco, tenuto distinto dagli errori del flusso
	 * scaricato.
	 */
	private final static class WriteFailure extends IOException {

		private static final long serialVersionUID = 1L;

		WriteFailure(IOException cause) {
			super(cause);
		}
	}

	/**
	 * Cancella dalla cartella gli installer e i {@code .part} rimasti, tranne
	 * l'installer della versione data.
	 *
	 * @param except la versione da tenere, o null per cancellarli tutti
	 */
	public static void deleteOtherInstallers(Path directory, Version except) {
		// A missing folder means nothing to delete, and listing errors are swallowed, so this
		// method never throws IOException.
		if (Files.isDirectory(directory)) {
			// Built exactly like installerPath so the kept name matches; with null, no name equals
			// it and every matching file is deleted.
			String keep = except == null ? null :
				installerPrefix + except + installerExtension;
			try (DirectoryStream<Path> files = Files.newDirectoryStream(
				directory, installerPrefix + "*")) {
				for (Path file : files) {
					String name = file.getFileName().toString();
					// The glob already limits names to the prefix, and the suffix test spares
					// other files that share it. The kept version's own .part ends in .exe.part,
					// so it differs from keep and is removed.
					if (!name.equals(keep) && (name.endsWith(installerExtension) ||
						name.endsWith(partExtension))) {
						deleteQuietly(file);
					}
				}
			} catch (IOException ignore) {
			}
		}
	}

	private static void copyStream(InputStream stream, Path part, MessageDigest digest,
		long total, long[] wrote, ProgressListener progress) throws IOException {

		// An opening failure is wrapped so that a disk problem maps to DISK rather than SITE; read
		// errors from the stream below stay plain IOExceptions.
		OutputStream output;
		try {
			output = Files.newOutputStream(part);
		} catch (IOException ignore) {
			throw new WriteFailure(ignore);
		}
		try (output) {
			byte[] buffer = new byte[bufferSize];
			// Reports zero first so the listener can show the total before any data arrives.
			progress.progress(0, total);
			int read;
			while ((read = stream.read(buffer)) >= 0) {
				wrote[0] += read;
				// Checked before hashing and writing, so the .part never holds more than the
				// manifest size. With a total of 100, chunks of 64 and 40 reach 104, and the
				// second chunk is never written.
				if (wrote[0] > total) {
					throw new OversizeException();
				}
				digest.update(buffer, 0, read);
				try {
					output.write(buffer, 0, read);
				} catch (IOException ignore) {
					throw new WriteFailure(ignore);
				}
				progress.progress(wrote[0], total);
			}
		}
	}

	/**
	 * Reads the file in buffer-sized chunks and returns the digest as lowercase hex, the same form
	 * the manifest check compares against.
	 */
	static String sha256Hex(Path file) throws IOException {
		MessageDigest digest = newDigest();
		try (InputStream stream = Files.newInputStream(file)) {
			byte[] buffer = new byte[bufferSize];
			int read;
			while ((read = stream.read(buffer)) >= 0) {
				digest.update(buffer, 0, read);
			}
		}
		HexFormat hex = HexFormat.of();
		return hex.formatHex(digest.digest());
	}

	/**
	 * Every Java platform must provide SHA-256, so the checked exception becomes an unchecked one.
	 */
	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException unexpected) {
			throw new IllegalStateException(unexpected);
		}
	}

	/**
	 * Used only for cleanup, where a failed delete must not hide the real outcome.
	 */
	private static void deleteQuietly(Path file) {
		try {
			Files.deleteIfExists(file);
		} catch (IOException ignore) {
		}
	}
}
