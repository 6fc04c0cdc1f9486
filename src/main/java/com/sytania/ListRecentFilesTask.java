/*
 * Query whose get returns the recent-files list, read afresh from the injected
 * RecentPgnFiles on every call.
 */
package com.sytania;

import java.io.File;
import java.util.List;

/**
 * Restituisce l'elenco dei file PGN recenti.
 */
public final class ListRecentFilesTask extends DescribedObject<List<File>> {
	@Inject private RecentPgnFiles recentFiles;

	/** @return copia ordinata dall'elemento piu' recente al piu' vecchio */
	public List<File> listRecent() {
		return recentFiles.getRecentFiles();
	}

	@Override
	public List<File> get() {
		return listRecent();
	}
}
