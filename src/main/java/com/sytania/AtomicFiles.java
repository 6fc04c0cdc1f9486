/*
 * Replaces a file's contents so that readers see either the old file or the complete new one.
 * writeAtomically runs inside DataFolderGuard.runIfWritable. writeViaTempFile then has the
 * caller's StreamWriter fill a temporary file beside the destination, forces it to disk and
 * renames it over the destination. It uses a plain replacing move when the file system refuses an
 * atomic one. writeLines is a text front end that writes each line followed by the platform line
 * separator.
 */
package com.sytania;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Scritture di file che non lasciano mai metà dei contenuti: tutto su un file
 * temporaneo nella stessa cartella, poi un move atomico sostituisce la
 * destinazione. Se qualcosa va storto il file temporaneo sparisce e la
 * destinazione resta com'era.
 */
public final class AtomicFiles {
	private AtomicFiles() {
	}

	/** Scrive il contenuto sul flusso indicato */
	@FunctionalInterface
	public static interface StreamWriter {
		void write(OutputStream out) throws IOException;
	}

	/**
	 * Scrittura atomica tramite flusso: il file viene sostituito
	 * atomicamente una volta scritto del tutto. Se e' in corso lo spostamento
	 * della cartella dati (vedi {@link DataFolderGuard}) non si scrive.
	 */
	public static void writeAtomically(final File destination, final String tempPrefix, final StreamWriter writer)
			throws IOException {
		// The whole write, rename included, runs while holding the guard's read lock, so a
		// data-folder move cannot start halfway through.
		DataFolderGuard.runIfWritable(destination, () -> writeViaTempFile(destination, tempPrefix, writer));
	}

	private static void writeViaTempFile(final File destination, final String tempPrefix, final StreamWriter writer)
			throws IOException {
		// The temp file goes in the destination's own directory so the rename stays on one file
		// store. getAbsoluteFile gives a bare file name a parent; a null directory would put the
		// temp file in the system temp folder.
		final File temporary = File.createTempFile(tempPrefix, ".tmp", destination.getAbsoluteFile().getParentFile());
		try {
			try (final OutputStream out = new FileOutputStream(temporary)) {
				writer.write(out);
			}
			// Dati e metadati sul disco prima del move
			try (FileChannel channel = FileChannel.open(temporary.toPath(), StandardOpenOption.WRITE)) {
				channel.force(true);
			}
			try {
				Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (final AtomicMoveNotSupportedException e) {
				if (Log.isWarnEnabled()) {
					Log.warn("Sostituzione non atomica di " + destination.getAbsolutePath()
							+ ": il file system non la permette (" + e + ")");
				}
				Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful rename the temp path no longer exists, and delete just returns
			// false. On any failure it removes the leftover temp file.
			temporary.delete();
		}
	}

	/**
	 * Scrittura atomica di un file di testo, riga per riga (v. {@link #writeAtomically}).
	 */
	public static void writeLines(final File destination, final String tempPrefix, final List<String> lines,
			final Charset charset) throws IOException {
		writeAtomically(destination, tempPrefix, out -> {
			try (final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, charset))) {
				for (final String line : lines) {
					writer.write(line);
					writer.newLine();
				}
			}
		});
	}
}
