/*
 * Resolves help resources under the installation folder through AppPaths, picking a per-language
 * manual folder or release notes file. It either passes the file to a caller-supplied opener or
 * reads its lines. Every failure is logged as a warning and shown to the user together with the
 * path, and the readers then return an empty list. saveLogs exports log lines through the
 * dispatcher, then offers to open the folder that contains them.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Azioni sui file di aiuto: manuale, release notes, licenze di terze parti e
 * salvataggio dei log.
 *
 * <p>In caso di fallimento viene mostrato un avviso e scritto il log. L'apertura
 * nativa del file e della cartella viene passata come argomento.</p>
 */
public final class HelpFiles {

	private static final String THIRD_PARTY_NOTICES_FILE = "THIRD-PARTY-NOTICES.txt";

	private HelpFiles() {
	}

	/**
	 * Apre il manuale nella lingua corrente nel lettore predefinito.
	 *
	 * @param fileOpener l'apertura nativa del file
	 */
	public static void openManual(Predicate<File> fileOpener) {
		openFile(getManualPath() + "index.html", "OPEN_MANUAL_FAILED", fileOpener);
	}

	/**
	 * Cartella del manuale nella lingua corrente; la lingua principale usa la
	 * cartella di base.
	 *
	 * @return il percorso relativo della cartella (con separatore finale)
	 */
	static String getManualPath() {
		// Example: a non-primary language with code "fr" gives "manual/fr/", so openManual opens
		// "manual/fr/index.html"; the primary language opens "manual/index.html".
		return AppLanguage.getCurrent().isPrimary() ? "manual/" : "manual/" + AppLanguage.getCurrent().getCode() + "/";
	}

	/**
	 * Legge le note del rilascio nella lingua corrente, vuota se non leggibili.
	 *
	 * @return le righe del file, oppure una lista vuota in caso di lettura impossibile
	 */
	public static List<String> readReleaseNotes() {
		return readLines(getReleaseNotesFileName(), "OPEN_RELEASE_NOTES_FAILED");
	}

	/**
	 * Nome del file delle note del rilascio nella lingua corrente; la lingua
	 * principale usa il file di base.
	 *
	 * @return il nome del file
	 */
	static String getReleaseNotesFileName() {
		// Example: code "fr" gives "RELEASE-NOTES-fr.txt"; if that file is missing, readLines
		// reports the failure rather than falling back to the base file.
		return AppLanguage.getCurrent().isPrimary() ? "RELEASE-NOTES.txt" : "RELEASE-NOTES-" + AppLanguage.getCurrent().getCode() + ".txt";
	}

	/**
	 * Legge le licenze di terze parti.
	 *
	 * @return le righe del file, oppure una lista vuota in caso di lettura impossibile
	 */
	public static List<String> readThirdPartyNotices() {
		return readLines(THIRD_PARTY_NOTICES_FILE, "OPEN_NOTICES_FAILED");
	}

	private static List<String> readLines(String resource, String errorKey) {
		File file = AppPaths.resolveInstallFile(resource);
		try {
			// Files.readAllLines decodes as UTF-8 and throws on malformed input, which ends in the
			// catch below.
			List<String> lines = Files.readAllLines(file.toPath());
			// A file with no lines or only blank lines counts as a failure: a warning is logged,
			// the error is shown and an empty list is returned.
			if (lines.stream().allMatch(String::isBlank)) {
				if (Log.isWarnEnabled()) {
					Log.warn("File vuoto: " + file.getAbsolutePath());
				}
			} else {
				return lines;
			}
		} catch (IOException e) {
			if (Log.isWarnEnabled()) {
				Log.warnWithCause("Impossibile leggere " + file.getAbsolutePath(), e);
			}
		}
		// Reached for both empty and unreadable files.
		UiHandler.getInstance().showErrorDetails(errorKey, Map.of("PATH", file.getAbsolutePath()));
		return List.of();
	}

	/**
	 * Apre il file nel lettore predefinito, eventualmente segnalando il fallimento.
	 *
	 * @param relativePath il percorso del file rispetto alla cartella di installazione
	 * @param errorKey la chiave dell'avviso in caso di fallimento
	 * @param fileOpener l'apertura nativa del file
	 */
	private static void openFile(String relativePath, String errorKey, Predicate<File> fileOpener) {
		File file = AppPaths.resolveInstallFile(relativePath);
		// isFile is checked first, so the opener is never called for a missing file or a
		// directory; a false result from the opener also counts as failure.
		if (!file.isFile() || !fileOpener.test(file)) {
			if (Log.isWarnEnabled()) {
				Log.warn("Impossibile aprire " + file.getAbsolutePath());
			}
			UiHandler.getInstance().showErrorDetails(errorKey, Map.of("PATH", file.getAbsolutePath()));
		}
	}

	/**
	 * Restituisce la cartella dei log, se esiste.
	 *
	 * @return la cartella, oppure {@code null} se non disponibile
	 */
	public static File getLogsFolder() {
		File desktopFolder = AppPaths.getDesktopDirectory();
		// Returns the folder from AppPaths.getDesktopDirectory only when it exists as a directory.
		return desktopFolder.isDirectory() ? desktopFolder : null;
	}

	/**
	 * Salva i log per l'assistenza e offre di aprire la cartella che li contiene.
	 *
	 * @param file il file di destinazione
	 * @param logs le righe da salvare
	 * @param browserLabel l'etichetta passata all'esportazione dei log
	 * @param supportEmail l'indirizzo dell'assistenza da mostrare all'utente
	 * @param folderOpener l'apertura nativa della cartella contenitore
	 */
	public static void saveLogs(File file, List<String> logs, String browserLabel,
		String supportEmail, Predicate<File> folderOpener) {
		try {
			// The export runs through dispatch under the dispatcher lock; an IOException ends the
			// method before the folder prompt.
			EventDispatcher.getInstance().dispatch(new ExportLogsTask(file, logs, browserLabel));
		} catch (IOException e) {
			if (Log.isWarnEnabled()) {
				Log.warnWithCause("Log per l'assistenza non salvati in " + file.getAbsolutePath(), e);
			}
			UiHandler.getInstance().showWarning("SAVE_LOGS_FAILED", Map.of("FILE", file.getAbsolutePath()));
			return;
		}
		//offre di aprire la cartella che contiene il file salvato
		if (UiHandler.getInstance().showChoice("SAVE_LOGS_DONE",
			Map.of("FILE", file.getAbsolutePath(), "EMAIL", supportEmail),
			0, true,
			new String[] { "BUTTON_SAVE_LOGS_OPEN_FOLDER", "DIALOG_OK" }) == 0) {
			// Index 0 is BUTTON_SAVE_LOGS_OPEN_FOLDER; the path is made absolute first so
			// getParentFile is not null for a bare file name.
			File folder = file.getAbsoluteFile().getParentFile();
			// A false result from the opener is logged and shown to the user with the folder path.
			if (!folderOpener.test(folder)) {
				if (Log.isWarnEnabled()) {
					Log.warn("Impossibile aprire la cartella " + folder.getAbsolutePath());
				}
				UiHandler.getInstance().showErrorDetails("SAVE_LOGS_OPEN_FOLDER_FAILED", Map.of("PATH", folder.getAbsolutePath()));
			}
		}
	}

}
