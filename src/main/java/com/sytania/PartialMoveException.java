/*
 * IOException for a data-folder move that left some folders behind. It keeps the triggering
 * IOException as its cause and holds an immutable list of those folder names, which also appears
 * in the message.
 */
package com.sytania;

import java.io.IOException;
import java.util.List;

/**
 * Spostamento delle cartelle dati fallito a metà, e in più il ripristino
 * non è riuscito per alcune cartelle: quelle elencate
 * sono ancora nella destinazione.
 */
public final class PartialMoveException extends IOException {
	private final List<String> failedFolders;

	public PartialMoveException(final IOException cause, final List<String> failedFolders) {
		super("Spostamento non riuscito e ripristino incompleto: rimaste nella destinazione " + failedFolders, cause);
		// Later changes to the caller's list are not seen here, and a null element makes
		// List.copyOf throw.
		this.failedFolders = List.copyOf(failedFolders);
	}

	public List<String> getFailedFolders() {
		return this.failedFolders;
	}
}
