/*
 * Carries out the user-facing change of the data folder. checkDataFolder rejects the current
 * folder or a folder inside it. changeDataFolder asks whether to move the data or reuse the
 * target, checks that the settings file is writable and that the active mode allows the change,
 * then moves the data through moveDataFolder inside a progress operation or only saves the new
 * path, and finally restarts. moveDataFolder saves the new path only after the move and moves the
 * data back if that save fails, while a DataFolderGuard is set on the old folder. showDialog
 * offers an immediate or deferred restart.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Azioni sulla cartella dei dati: verifica del bersaglio, cambio, spostamento e riavvio.
 *
 * <p>Nello spostamento i dati vengono trasferiti prima di salvare la nuova cartella nelle
 * impostazioni; se il salvataggio fallisce i dati vengono riportati nella cartella di
 * origine (vedere {@link #moveDataFolder}). Il cambio si conclude con il riavvio
 * dell'applicazione.</p>
 */
public final class DataFolderActions {

	/**
	 * Option key tested through the caller's predicate in isAdvancedFolderEnabled.
	 */
	private static final String ADVANCED_FOLDER_KEY = "SETTINGS_DATA_FOLDER_ADVANCED";

	private DataFolderActions() {
	}

	/**
	 * Indica se l'opzione avanzata della cartella dei dati e' attiva.
	 *
	 * @param isRowEnabled il controllo di stato per una chiave di opzione
	 * @return {@code true} se l'opzione avanzata e' attiva
	 */
	public static boolean isAdvancedFolderEnabled(Predicate<String> isRowEnabled) {
		return isRowEnabled.test(ADVANCED_FOLDER_KEY);
	}

	/**
	 * Verifica il bersaglio di un cambio cartella dei dati. Vedere
	 * {@link DataFolders#isInDataRoot(File, File)} per il controllo di contenimento.
	 *
	 * @param folder la cartella bersaglio scelta dall'utente
	 * @return un {@link AlertMessage} con messaggio diagnostico se la cartella e' quella
	 * corrente oppure dentro la directory dati; {@code null} se e' accettabile
	 */
	public static AlertMessage checkDataFolder(File folder) {
		File root = AppPaths.getDataDirectory();
		// Both paths are made absolute and normalized before comparison, so "data/./" and "data"
		// match; this compares paths only and does not resolve symbolic links.
		if (folder.getAbsoluteFile().toPath().normalize().equals(root.getAbsoluteFile().toPath().normalize())) {
			return new AlertMessage("SETTINGS_DATA_FOLDER_SAME", Map.of("FOLDER", folder.getAbsolutePath()));
		}
		// Checked after equality so the same folder gets the more specific SAME message.
		if (DataFolders.isInDataRoot(folder, root)) {
			return new AlertMessage("SETTINGS_DATA_FOLDER_INSIDE_DATA", Map.of("FOLDER", folder.getAbsolutePath()));
		}
		return null;
	}

	/**
	 * Mostra il dialog di riavvio (vedere {@link #showDialog(String, Map)}).
	 *
	 * @param message la chiave del messaggio del dialog
	 */
	public static void showDialog(String message) {
		showDialog(message, null);
	}

	/**
	 * Mostra il dialog di riavvio.
	 *
	 * <p>Il bottone {@code BUTTON_RESTART_NOW} riavvia via
	 * {@link UiHandler#restartApplication()}, se la modalita' attiva lo consente;
	 * {@code BUTTON_RESTART_LATER} chiude il dialog senza riavviare.</p>
	 *
	 * @param message la chiave del messaggio del dialog
	 * @param attributes i placeholder del messaggio
	 */
	public static void showDialog(String message, Map<String, String> attributes) {
		int res = UiHandler.getInstance().showChoice(
				message,
				attributes,
				new String[] { "BUTTON_RESTART_NOW", "BUTTON_RESTART_LATER" });
		// Only index 0, BUTTON_RESTART_NOW, goes on; any other result returns without restarting.
		if (res != 0) {
			return;
		}
		//il riavvio avviene solo se la modalita' attiva lo consente
		BaseComponent active = ModeManager.getActiveMode();
		// With no active mode the restart proceeds; with one, only if its isEnabled is true,
		// otherwise the dialog just closes.
		if (active == null || active.isEnabled()) {
			UiHandler.getInstance().restartApplication();
		}
	}

	/**
	 * Chiede all'utente se spostare i dati nella nuova cartella o usarla cosi' com'e',
	 * salva la scelta e riavvia l'applicazione.
	 *
	 * @param dataFolder il percorso della nuova cartella dei dati
	 */
	public static void changeDataFolder(String dataFolder) {
		File appFolder = AppPaths.getDataDirectory();
		// appFolder is the current data directory, targetFolder the target chosen by the user.
		File targetFolder = new File(dataFolder);
		Map<String, String> attrs = Map.of("FOLDER", targetFolder.getAbsolutePath());
		//se la cartella non e' vuota si puo' solo riutilizzare;
		//se invece e' vuota si puo' sia utilizzare che spostare i dati.
		int choice = UiHandler.getInstance().showChoice("DATA_FOLDER_CHANGE", attrs,
				2, false, new String[] { "BUTTON_DATA_FOLDER_MOVE", "BUTTON_DATA_FOLDER_USE", "DIALOG_CANCEL" });
		// A negative result or index 2 (DIALOG_CANCEL) abandons the change before anything is
		// checked.
		if (choice < 0 || choice == 2) {
			return;
		}
		// Index 0 is move; index 1 reuses the target folder as it is.
		boolean move = choice == 0;
		// Moving into a folder that already holds data files is refused with a warning; reusing
		// such a folder is allowed.
		if (move && DataFolders.hasDataFiles(targetFolder)) {
			UiHandler.getInstance().showWarning("DATA_FOLDER_NOT_EMPTY", attrs);
			return;
		}
		//verifica che il file delle impostazioni si possa scrivere prima di cambiare la cartella
		try {
			// Runs before any data is touched, so an unwritable settings file stops the change
			// with the data still in place; getBean throws unless exactly one PropertiesConfig
			// bean is registered.
			EventDispatcher.getInstance().getContext().getBean(PropertiesConfig.class).checkWritable();
		} catch (SaveRejectedException ex) {
			if (Log.isWarnEnabled()) {
				Log.warn("Cartella dei dati non cambiata: " + ex.getFile().getAbsolutePath() + " non si e' letto all'avvio");
			}
			UiHandler.getInstance().showWarning("SETTINGS_SAVE_REFUSED", SaveRejectedException.fileDetails(ex));
			return;
		}
		// The active-mode check comes after the dialogs, so a refusal here returns without any
		// message.
		BaseComponent active = ModeManager.getActiveMode();
		if (active != null && !active.isEnabled()) {
			//la modalita' attiva non consente il cambio
			return;
		}
		if (move) {
			//sposta i dati mostrando l'avanzamento; l'esito viene letto al termine dell'operazione
			boolean[] progress = { false };
			// progress[0] is read as soon as runOperation returns; if the operation has not
			// completed by then it is still false and no restart happens.
			UiHandler.getInstance().runOperation(new AbstractOperation(false, false) {
				@Override
				public OperationResult run(ProgressListener listener) {
					OperationResult res = moveDataFolder(appFolder, targetFolder, dataFolder);
					// A null result means the data were moved and the new path was saved.
					progress[0] = res == null;
					return res;
				}
			}.setLabel("DIALOG_DATA_FOLDER_MOVE_PROGRESS_TITLE"));
			// On failure the OperationResult returned by the operation carries the message for the
			// user, so this method only returns.
			if (!progress[0]) {
				return;
			}
		} else {
			//solo salva nel file di configurazione
			if (!saveSettingsTo(dataFolder)) {
				return;
			}
		}
		//avvisa e riavvia l'applicazione per usare la nuova cartella
		UiHandler.getInstance().showError("DATA_FOLDER_RESTART");
		UiHandler.getInstance().restartApplication();
	}

	/**
	 * Tenta di salvare nel file delle impostazioni la cartella dei dati <b>senza</b>
	 * eseguire alcun trasferimento fisico.
	 *
	 * @param dataFolder il percorso della nuova cartella dei dati da riutilizzare
	 * @return {@code true} se il salvataggio e' riuscito, {@code false} altrimenti
	 */
	private static boolean saveSettingsTo(String dataFolder) {
		try {
			// The save goes through dispatch, so it runs under the dispatcher lock and is
			// followed by model notifications; a refusal and a general I/O failure get different
			// messages.
			EventDispatcher.getInstance().dispatch(new SaveDataFolderTask(new File(dataFolder)));
			return true;
		} catch (SaveRejectedException ex) {
			if (Log.isWarnEnabled()) {
				Log.warn("Impostazioni non salvate: " + ex.getFile().getAbsolutePath() + " non si e' letto all'avvio");
			}
			UiHandler.getInstance().showWarning("SETTINGS_SAVE_REFUSED", SaveRejectedException.fileDetails(ex));
			return false;
		} catch (IOException e) {
			if (Log.isWarnEnabled()) {
				Log.warnWithCause("Salvataggio delle impostazioni non riuscito", e);
			}
			UiHandler.getInstance().showErrorDetails("SETTINGS_SAVE_FAILED", null);
			return false;
		}
	}

	/**
	 * Esegue lo spostamento vero e proprio della cartella dei dati, senza coinvolgere
	 * l'UI. Restituisce l'esito del trasferimento da mostrare al termine, oppure
	 * {@code null} se il trasferimento e' avvenuto correttamente.
	 *
	 * @param from la vecchia cartella dei dati
	 * @param to la nuova cartella dei dati
	 * @param dataFolder il percorso della nuova cartella dei dati da salvare nelle impostazioni
	 * @return il risultato da mostrare all'utente in caso di fallimento, altrimenti {@code null}
	 */
	static OperationResult moveDataFolder(File from, File to, String dataFolder) {
		// Attributes for the generic failures; the partial-move case builds its own map.
		Map<String, String> attrs = Map.of("FOLDER", to.getAbsolutePath());
		//attiva la guardia sui percorsi dentro la vecchia cartella dei dati
		DataFolderGuard.setGuard(from, path -> DataFolders.isInDataRoot(path, from));
		try {
			// A partial move reports the folders that failed, any other IOException a generic
			// error, and success goes on to save the setting.
			DataFolders.moveDataFolders(from, to);
		} catch (PartialMoveException ex) {
			DataFolderGuard.clearGuard();
			// Example: if folders "a" and "b" failed, FOLDERS becomes "a, b".
			return new OperationResult(OperationResult.Status.ERROR, "DATA_FOLDER_MOVE_PARTIAL", ex,
				Map.of("FOLDER", to.getAbsolutePath(), "FOLDERS", String.join(", ", ex.getFailedFolders())));
		} catch (IOException ex) {
			DataFolderGuard.clearGuard();
			return new OperationResult(OperationResult.Status.ERROR, "DATA_FOLDER_MOVE_EXCEPTION", ex, attrs);
		}
		try {
			// Saved only after the move succeeded, so the settings never name a folder whose move
			// failed.
			EventDispatcher.getInstance().dispatch(new SaveDataFolderTask(new File(dataFolder)));
			return null;
		} catch (IOException ex) {
			//salvataggio fallito: i dati tornano nella cartella di origine
			try {
				// The rollback uses the lenient move, from the new folder back to the old one.
				DataFolders.moveDataFoldersLenient(to, from);
			} catch (IOException e) {
				if (Log.isWarnEnabled()) {
					Log.warn("Cartella dei dati non salvata nel file delle impostazioni: " + ex);
				}
				DataFolderGuard.clearGuard();
				// If the rollback fails too, the user sees the rollback exception and the save
				// failure is only logged.
				return new OperationResult(OperationResult.Status.ERROR, "DATA_FOLDER_ROLLBACK_EXCEPTION", e, attrs);
			}
			DataFolderGuard.clearGuard();
			// After a successful rollback the message depends on whether the save was refused,
			// which adds file details, or failed otherwise.
			if (ex instanceof SaveRejectedException sre) {
				return new OperationResult(OperationResult.Status.ERROR, "SETTINGS_SAVE_REFUSED", ex, SaveRejectedException.fileDetails(sre));
			}
			return new OperationResult(OperationResult.Status.ERROR, "SETTINGS_SAVE_FAILED", ex, Map.of());
		}
	}

}
