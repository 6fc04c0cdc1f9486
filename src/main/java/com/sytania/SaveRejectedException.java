/*
 * IOException naming a file whose save is refused, with the file's absolute path in the message.
 * fileDetails searches a throwable's cause chain for one and returns a single-entry map keyed
 * "FILE".
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Salvataggio rifiutato su un file che non è stato caricato correttamente
 * all'avvio e che verrebbe sovrascritto.
 */
public final class SaveRejectedException extends IOException {
	private final File file;

	public SaveRejectedException(final File file) {
		super("Salvataggio rifiutato: il file " + file.getAbsolutePath()
				+ " non è stato caricato correttamente all'avvio e verrebbe sovrascritto");
		this.file = file;
	}

	public File getFile() {
		return this.file;
	}

	/** Percorso del file rifiutato nella catena delle cause, vuoto se non c'è */
	public static Map<String, String> fileDetails(final Throwable e) {
		// Walks from e through getCause, and the first match wins. A null e or no match still
		// gives FILE mapped to an empty string, so the key is always present.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof SaveRejectedException) {
				return Map.of("FILE", ((SaveRejectedException) t).file.getAbsolutePath());
			}
		}
		return Map.of("FILE", "");
	}
}
