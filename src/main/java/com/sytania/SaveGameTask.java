/*
 * Error-aware event that deletes the shown game from the open file through AppSettings; a
 * GameFileException propagates out of execute.
 */
package com.sytania;

public final class SaveGameTask extends ErrorAwareEvent<Void, GameFileException> {

	@Inject
	private AppSettings service;

	public SaveGameTask() {}

	public Void saveGame() throws GameFileException {
		service.deleteShownGame();
		return null;
	}

	@Override
	public Void execute() throws GameFileException { return saveGame(); }
}
