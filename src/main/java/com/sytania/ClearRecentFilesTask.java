/*
 * Event whose execute empties the recent-files list through the injected RecentPgnFiles; a failure
 * writing the setting propagates as IOException rather than being logged.
 */
package com.sytania;

import java.io.IOException;

/**
 * Evento che svuota l'elenco dei file recenti; i file restano dove stanno.
 */
public final class ClearRecentFilesTask extends ErrorAwareEvent<Void, IOException> {
	@Inject private RecentPgnFiles recentFiles;

	/**
	 * Svuota l'elenco dei recenti lasciando intatti i file PGN.
	 *
	 * @return {@code null}
	 * @throws IOException se l'impostazione non puo' essere aggiornata
	 */
	public Void clearRecent() throws IOException {
		recentFiles.clear();
		return null;
	}

	@Override
	public Void execute() throws IOException {
		return clearRecent();
	}
}
