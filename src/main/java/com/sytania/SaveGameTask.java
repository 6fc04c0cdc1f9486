/*
 * Error-aware event that saves the game through AppSettings; a GameFileException propagates out
 * of execute.
 */
package com.sytania;

public final class SaveGameTask extends ErrorAwareEvent<Void, GameFileException> {

	@Inject
	private AppSettings service;

	public SaveGameTask() {}

	public Void saveGame() throws GameFileException {
		service.saveGame();
		return null;
	}

	@Override
	public Void execute() throws GameFileException { return saveGame(); }
}
