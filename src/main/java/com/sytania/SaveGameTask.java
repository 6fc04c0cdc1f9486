/*
 * Error-aware event that saves the game through MainController; a GameFileException propagates out
 * of execute.
 */
package com.sytania;

public final class SaveGameTask extends ErrorAwareEvent {

	@Inject
	private MainController service;

	public SaveGameTask() {}

	public Void saveGame() throws GameFileException {
		service.saveGame();
		return null;
	}

	@Override
	public Object execute() throws Exception { return saveGame(); }
}
