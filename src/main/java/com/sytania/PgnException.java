/*
 * IOException carrying an ErrorKind and the file, so callers can tell a PGN-less, encrypted or
 * damaged container apart; the message joins kind, absolute path and, when present, the cause.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;

/**
 * Errore di un contenitore PGN non leggibile.
 */
public final class PgnException extends IOException {

	private static final long serialVersionUID = -4391857720364913815L;

	public enum ErrorKind {
		/** Contenitore valido, privo di file .pgn utilizzabili. */
		NO_PGN,
		/** Contenitore cifrato. */
		ENCRYPTED,
		/** Contenitore corrotto, non leggibile o con una o più voci illeggibili. */
		DAMAGED
	}

	private final ErrorKind kind;
	private final File file;

	public PgnException( ErrorKind kind, File file, Throwable cause ) {
		super( kind + ": " + file.getAbsolutePath()
			+ (cause == null ? "" : " (" + cause + ")"), cause );
		this.kind = kind;
		this.file = file;
	}

	public ErrorKind getKind() {
		return kind;
	}

	public File getFile() {
		return file;
	}
}
