/*
 * Checked exception for game-file failures, carrying the file, an index and a flag for files with
 * more than one game; only forMultipleGames sets that flag.
 */
package com.sytania;

import java.io.File;

public final class GameFileException extends Exception {

	private final File file;
	private final int index;
	private final boolean multipleGames;

	public static GameFileException forMultipleGames(File file) {
		return new GameFileException(
			"Il file "
				+ file.getAbsolutePath()
				+ " e' tra le partite dell'utente e ne contiene piu' di una",
			file
		);
	}

	/**
	 * Index is fixed at 0 for the multiple-games case.
	 */
	private GameFileException(String message, File file) {
		super(message);
		this.file = file;
		this.index = 0;
		this.multipleGames = true;
	}

	/**
	 * No file and index 0; only the cause is kept.
	 */
	public GameFileException(Throwable cause) {
		this(cause, null, 0);
	}

	public GameFileException(Throwable cause, File file, int index) {
		super(cause);
		this.file = file;
		this.index = index;
		this.multipleGames = false;
	}

	public GameFileException(String message, File file, int index) {
		super(message);
		this.file = file;
		this.index = index;
		this.multipleGames = false;
	}

	public GameFileException(String message) {
		super(message);
		this.file = null;
		this.index = 0;
		this.multipleGames = false;
	}

	public File getFile() { return file; }

	public int getIndex() { return index; }

	public boolean isMultipleGames() { return multipleGames; }
}
