/*
 * Keeps up to ten recently opened PGN files as one "|"-joined string in the RECENT_PGN_FILES
 * setting of ExternalSettings. Every operation reads the setting anew through getRecentFiles,
 * edits the list and writes it back whole, so nothing is cached between calls. addRecent and
 * removeRecent only log write failures, while clear throws them.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Elenco dei file PGN aperti di recente, dal piu' recente al piu' vecchio, salvato
 * come impostazione.
 */
public final class RecentPgnFiles {

	/** Nome dell'impostazione con l'elenco dei file recenti. */
	public static final String RECENT_PGN_FILES = "RECENT_PGN_FILES";

	/** Numero massimo di file nell'elenco. */
	public static final int MAX_SIZE = 10;

	/** Separatore dei percorsi nell'impostazione. */
	private static final String SEPARATOR = "|";

	@Inject
	private ExternalSettings settings;

	/** Legge l'elenco dal piu' recente al piu' vecchio, senza duplicati. */
	public List<File> getRecentFiles() {
		List<File> result = new ArrayList<>();
		String raw = settings.getSetting(RECENT_PGN_FILES);
		if (StringLib.isBlank(raw)) {
			return result;
		}
		// split takes a regex, so the separator is quoted; an unquoted "|" would be an empty
		// alternation matching between every pair of characters.
		for (String path : raw.split(Pattern.quote(SEPARATOR))) {
			if (StringLib.isBlank(path)) {
				continue;
			}
			File file = new File(path.trim());
			// Duplicates are compared by File equality on the trimmed path text, so the first
			// occurrence wins. Entries beyond MAX_SIZE are ignored.
			boolean duplicate = result.contains(file);
			if (!duplicate && result.size() < MAX_SIZE) {
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * Aggiunge il file in testa. Se la scrittura delle preferenze fallisce,
	 * l'errore viene registrato senza interrompere l'operazione dell'utente.
	 */
	public void addRecent(File file) {
		List<File> files = getRecentFiles();
		// Storing the absolute path lets a relative and an absolute reference to the same file
		// replace each other instead of appearing twice.
		File normalized = file.getAbsoluteFile();
		files.remove(normalized);
		files.addFirst(normalized);
		// Example: with ten files listed, adding a new one makes eleven, and the oldest one, at
		// the tail, is dropped.
		while (files.size() > MAX_SIZE) {
			files.removeLast();
		}
		saveQuietly(files);
	}

	/** Elimina un file dall'elenco preservando il resto dell'ordine. */
	public void removeRecent(File file) {
		List<File> files = getRecentFiles();
		if (files.remove(file.getAbsoluteFile())) {
			saveQuietly(files);
		}
	}

	/**
	 * Svuota l'elenco dei file recenti senza toccare i file PGN. A differenza degli
	 * altri aggiornamenti, qui l'errore viene propagato.
	 *
	 * @throws IOException se le preferenze non possono essere aggiornate
	 */
	public void clear() throws IOException {
		save(new ArrayList<>());
	}

	private void saveQuietly(List<File> files) {
		try {
			save(files);
		} catch (IOException e) {
			// L'elenco dei recenti non e' essenziale: l'errore si registra soltanto.
			if (Log.isWarnEnabled()) {
				Log.warnWithCause("Impossibile aggiornare l'elenco dei file recenti (" + RECENT_PGN_FILES + ")", e);
			}
		}
	}

	private void save(List<File> files) throws IOException {
		List<String> paths = new ArrayList<>();
		for (File file : files) {
			paths.add(file.getPath());
		}
		settings.setSetting(RECENT_PGN_FILES, String.join(SEPARATOR, paths));
	}
}
