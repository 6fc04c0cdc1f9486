/*
 * Event that drops one file from the recent-files list via the injected RecentPgnFiles; if the
 * file is not in the list, the setting is not rewritten.
 */
package com.sytania;

import java.io.File;

/** Evento che rimuove un singolo file dall'elenco dei file recenti. */
public final class RemoveRecentFileTask extends SimpleEvent<Void> {
	@Inject private RecentPgnFiles recentFiles;

	private final File file;

	public RemoveRecentFileTask(File file) {
		this.file = file;
	}

	public Void removeFromRecent() {
		recentFiles.removeRecent(file);
		return null;
	}

	@Override
	protected String[] getParameters() {
		return new String[] { file.getPath() };
	}

	@Override
	public Void execute() {
		return removeFromRecent();
	}
}
