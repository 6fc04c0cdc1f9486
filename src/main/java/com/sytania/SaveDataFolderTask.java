/*
 * Event task that stores the chosen folder's absolute path in the injected PropertiesConfig, under
 * AppConfig.getDataFolderKey(). execute just delegates to saveFolder, which returns null.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Salva nelle impostazioni la cartella dei dati indicata dall'utente.
 */
public final class SaveDataFolderTask extends ErrorAwareEvent<Void, IOException> {
	@Inject
	private PropertiesConfig settings;
	private final File folder;

	public SaveDataFolderTask(final File folder) {
		this.folder = folder;
	}

	public Void saveFolder() throws IOException {
		// Separatori sempre '/'
		final String path = this.folder.getAbsolutePath().replace('\\', '/');
		this.settings.setAll(Map.of(AppConfig.getInstance().getDataFolderKey(), path));
		return null;
	}

	@Override
	public Void execute() throws IOException {
		return saveFolder();
	}
}
