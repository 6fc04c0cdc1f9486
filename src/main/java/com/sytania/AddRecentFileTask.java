/*
 * Event that moves one file to the head of the recent-files list via the injected RecentPgnFiles;
 * getParameters reports the file's path as given.
 */
package com.sytania;

import java.io.File;

/**
 * Aggiunge un file all'elenco dei file recenti (in testa, senza duplicati).
 */
public final class AddRecentFileTask extends SimpleEvent<Void> {
	@Inject private RecentPgnFiles recentFiles;

	private final File file;

	public AddRecentFileTask(File file) {
		this.file = file;
	}

	public Void addToRecent() {
		recentFiles.addRecent(file);
		return null;
	}

	@Override
	protected String[] getParameters() {
		return new String[] { file.getPath() };
	}

	@Override
	public Void execute() {
		return addToRecent();
	}
}
